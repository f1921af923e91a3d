/*
 * Shows a light entity's controls, keeping only those the entity advertises, and turns user input
 * into service requests. The constructor finds the color picker and effect spinner and links color
 * changes to toggle requests. It then calls updateView, which reads the supported_features bitmask
 * and other entity attributes to set up the color temperature slider, the effect list, the
 * brightness slider and the picker's visibility. The sliders send their value when the finger
 * lifts. Two private request classes build light turn_on calls that carry color_temp or effect.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.colorpicker.ColorPickerView;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.List;

public class LightInfoDialog extends GenericInfoDialog {

    private final ColorPickerView mColorPicker;
    private final CoolSpinner mEffectListSpinner;

    /**
     * Attribute key used twice: its presence alone enables the effects section, and its list fills
     * the spinner.
     */
    private static final String EFFECT_LIST = "effect_list";

    private static final String TAG = Utils.makeTAG(LightInfoDialog.class);

    public LightInfoDialog(Context context, Entity entity) {
        super(context, entity);
        mColorPicker = findViewById(R.id.color_picker_view);
        mEffectListSpinner = findViewById(R.id.spEffectsList);
        if (mColorPicker != null) {
            mColorPicker.addOnColorChangedListener(newColor -> {
                // If the dialog's switch shows the light as off, a turn-on request goes out before
                // the color request.
                if (mSwitchBtn != null && !mSwitchBtn.isChecked())
                    mServiceClient.send(new ToggleRequest(entity, true), null);
                // Alpha is dropped and each channel is 0 to 255, so 0xFF3366CC sends red 51, green
                // 102, blue 204.
                int colorRed = Color.red(newColor);
                int colorGreen = Color.green(newColor);
                int colorBlue = Color.blue(newColor);
                mServiceClient.send(new ToggleRequest(mEntity, colorRed, colorGreen, colorBlue), null);
            });
        }
        // Called only after both fields are assigned, because updateView reads mColorPicker and
        // mEffectListSpinner.
        updateView();
    }

    @Override
    protected void updateView() {
        super.updateView();
        LinearLayout brightnessLayout = findViewById(R.id.layout_brightness);
        LinearLayout effectsLayout = findViewById(R.id.effects_layout);
        LinearLayout colorTempLayout = findViewById(R.id.layout_color_temp);

        // Bit 1 is brightness, bit 2 is color temperature and bit 16 is color, so 19 (16+2+1)
        // enables all three. Effects do not use a bit; they depend only on the effect_list
        // attribute.
        int supportedFeatures = mEntity.attributes.getInt("supported_features");
        boolean supportBrightness = (supportedFeatures & 1) == 1;
        boolean supportColor = (supportedFeatures & 16) == 16;
        boolean supportColorTemp = (supportedFeatures & 2) == 2;
        boolean supportEffects = mEntity.attributes.has(EFFECT_LIST);

        if (supportColorTemp) {
            SeekBar seekBar = findViewById(R.id.color_temp_slider);
            // A SeekBar starts at 0, so the slider holds an offset from min_mireds. With min 153,
            // max 500 and color_temp 300, max becomes 347 and progress 147; sending adds 153 back.
            // If min_mireds can't be read, minTemp stays 0 and the slider keeps its earlier range.
            int minTemp = 0;
            try {
                minTemp = mEntity.attributes.getInt("min_mireds");
                if (seekBar != null) {
                    seekBar.setMax(mEntity.attributes.getInt("max_mireds") - minTemp);
                    seekBar.setProgress(mEntity.attributes.getInt("color_temp") - minTemp);
                }

            } catch (Exception e) {
                Log.e(TAG, "updateView: exception = " + e.toString());
            }
            if (seekBar != null) {
                // Copied into a local variable because the lambda can only capture an effectively
                // final value.
                int finalMinTemp = minTemp;
                // The request is sent only on release, not on every drag step. The SeekBar handles
                // ACTION_UP first so its progress is final; returning true stops it handling it
                // twice. Other events return false, so the thumb still follows the finger.
                seekBar.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        seekBar.onTouchEvent(event);
                        mServiceClient.send(new ColorTempRequest(mEntity.id, seekBar.getProgress() + finalMinTemp), null);
                        return true;
                    }
                    return false;
                });
            }
        } else {
            if (colorTempLayout != null) {
                colorTempLayout.setVisibility(View.GONE);
            }
        }
        if (supportEffects) {
            // The listener below captures this list, so a spinner position maps to the same index
            // here.
            List<String> options = mEntity.attributes.getList(EFFECT_LIST, String.class);
            if (options != null) {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        mContext, R.layout.spinner_list_item, options);
                if (mEffectListSpinner != null) {
                    mEffectListSpinner.setAdapter(dataAdapter);
                    mEffectListSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Each selection sends the effect name at the chosen position as a
                            // turn_on request.
                            mServiceClient.send(new LightEffectRequest(mEntity.id, options.get(position)), null);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            /* do nothing */
                        }
                    });
                }
            } else {
                Log.e(TAG, "updateView: failed to retrieve effects list");
            }
        } else {
            if (effectsLayout != null) {
                effectsLayout.setVisibility(View.GONE);
            }
        }
        if (supportBrightness) {
            SeekBar brightnessControl = findViewById(R.id.brightness_slider);
            if (brightnessControl != null) {
                try {
                    // Casting to Number accepts either an integer or a floating value; intValue
                    // truncates it. A non-numeric value throws, and the catch below logs it.
                    int brightness = ((Number) mEntity.attributes.get("brightness", 0)).intValue();
                    brightnessControl.setProgress(brightness);

                } catch (Exception e) {
                    Log.e(TAG, "initBrightnessControl: exception = " + e.toString());
                }
            }
            // Unlike the color temperature slider, this returns false, so the SeekBar still
            // handles every event itself. The listener runs before the SeekBar sees the release,
            // so getProgress gives the value from the last move.
            brightnessControl.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mServiceClient.send(new ToggleRequest(mEntity, brightnessControl.getProgress()), null);
                }
                return false;
            });
        } else {
            if (brightnessLayout != null) {
                brightnessLayout.setVisibility(View.GONE);
            }
        }
        if (mColorPicker != null) {
            // The picker appears only when bit 16 is set in supported_features.
            if (supportColor) {
                mColorPicker.setVisibility(View.VISIBLE);
            } else {
                mColorPicker.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.layout_info_dialog_light;
    }

    /**
     * Builds a light turn_on call for one entity. Its color_temp value is in the same units as the
     * min_mireds and max_mireds attributes the slider offsets are built from.
     */
    private static class ColorTempRequest extends ServiceRequest {
        ColorTempRequest(String entityId, int colorTemp) {
            super("light", "turn_on", entityId);
            data.put("color_temp", colorTemp);
        }
    }


    /**
     * Builds a light turn_on call whose effect value is one of the strings from the entity's
     * effect_list.
     */
    private static class LightEffectRequest extends ServiceRequest {
        LightEffectRequest(String entityId, String lightEffect) {
            super("light", "turn_on", entityId);
            data.put("effect", lightEffect);
        }
    }
}
