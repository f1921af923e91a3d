/*
 * Shows a light control card configured by JSON held in the card's "card_options" attribute. It
 * has an on/off switch, a brightness slider, a colour-temperature slider, an RGB picker and an
 * effect spinner, each shown only when the light's supported_features bits or its effect_list
 * attribute allow it. The parsed options and the child entity are cached across updateViews calls,
 * and onEntityUpdated swaps in a newer child with the same id and redraws. User input becomes
 * service requests: ToggleRequest for the switch, colour and brightness, and the nested
 * ColorTempRequest and LightEffectRequest for light.turn_on with color_temp or effect data.
 */
package com.zenmedor.ariela.view.customcards;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.colorpicker.ColorPickerView;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightEntityCardHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LightEntityCardHolder.class);
    private static final String EFFECT_LIST = "effect_list";

    // Bits of the light's "supported_features" attribute
    private static final int SUPPORT_BRIGHTNESS = 1;
    private static final int SUPPORT_COLOR_TEMP = 2;
    /**
     * Example: supported_features 19 is 16 + 2 + 1, so RGB, colour temperature and brightness are
     * all shown.
     */
    private static final int SUPPORT_RGB_COLOR = 16;

    private final TextView mName;
    private final RelativeLayout mColorTempLayout;
    private final RelativeLayout mLayoutBrightness;

    private final SeekBar mBrightnessSlider;
    private final LinearLayout mEffectsLayout;
    private final ColorPickerView mColorPicker;
    private final SeekBar mColorTempSlider;
    private final ImageView mImageColorTemp;
    private final ImageView mImageBrightness;
    private final CoolSpinner mEffectListSpinner;
    private final SwitchMaterial mStateSwitch;
    private final View mView;

    private ArrayAdapter<String> mEffectsListAdapter;

    public LightEntityCardHolder(View v) {
        super(v);
        mView = v;

        mName = v.findViewById(R.id.name);
        mColorTempLayout = v.findViewById(R.id.layout_color_temp);
        mLayoutBrightness = v.findViewById(R.id.layout_brightness);
        mBrightnessSlider = v.findViewById(R.id.brightness_slider);
        mEffectsLayout = v.findViewById(R.id.effects_layout);
        mColorPicker = v.findViewById(R.id.colorPickerView);
        mColorTempSlider = v.findViewById(R.id.color_temp_slider);
        mImageColorTemp = v.findViewById(R.id.imageColorTemp);
        mImageBrightness = v.findViewById(R.id.imageBrightness);
        mEffectListSpinner = v.findViewById(R.id.spEffectsList);

        // Every colour change sends a request at once with the red, green and blue components;
        // alpha is dropped.
        mColorPicker.addOnColorChangedListener(color -> {
            if(mChildEntity==null){
                Log.e(TAG, "onColorChanged: null child entity");
                return;
            }

            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            mClient.send(new ToggleRequest(mChildEntity,r,g,b),null);

        });

        mStateSwitch = v.findViewById(R.id.state_switch);
        mStateSwitch.setOnClickListener(view -> {
            if(mChildEntity==null){
                Log.e(TAG, "onClick: null child entity");
                return;
            }
            // The listener runs after the click has flipped the switch, so isChecked is the state
            // the user asked for.
            send(new ToggleRequest(mChildEntity,mStateSwitch.isChecked()),null);
            vibrateUI();
        });

        // Brightness is sent only on release, not on every move. The listener runs before the
        // SeekBar sees the release, so the value read is the one set by the last move. Returning
        // false lets the SeekBar handle every event normally.
        mBrightnessSlider.setOnTouchListener((v1, event) -> {
            if(event.getAction()== MotionEvent.ACTION_UP){
                if(mChildEntity==null){
                    Log.e(TAG, "ACTION_UP: null child entity");
                    return false;
                }
                int br = mBrightnessSlider.getProgress();
                mClient.send(new ToggleRequest(mChildEntity,br),null);
            }
            return false;
        });

        mEffectListSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected effect is sent as a light.turn_on request using the child entity's
                // id.
                mClient.send(new LightEffectRequest(mChildEntity.id, mEffectsListAdapter.getItem(position)),null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Options parsed from "card_options"; set once and reused by later updateViews calls.
     */
    private JSONObject mJSONObject;

    @Override
    public void onEntityUpdated(Entity entity) {
        if(entity==null){
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if(mChildEntity==null){
            Log.e(TAG, "onEntityUpdated: null mEntity");
            return;
        }

        if(mChildEntity.id.equals(entity.id)){
            this.mChildEntity = entity;
            updateViews();
        }

    }

    private Entity mChildEntity;


    @Override
    protected void updateViews() {
        boolean hasRGB = false;
        boolean hasBrightness = false;
        boolean hasColorTemp = false;
        boolean hasEffectsList = false;

        JSONObject object = mJSONObject;


        // If parsing fails, the error is logged and the field stays null, so the next call tries
        // again.
        if(object==null){
            try {
                String json = entity.attributes.getString("card_options");
                object = new JSONObject(json);
                mJSONObject =  object;
            } catch (JSONException e) {
                Log.e(TAG, "updateViews: exception = "+e.toString() );
            }
        }

        if(object==null){
            Log.e(TAG, "updateViews: null object");
            return;
        }

        if(mChildEntity==null){
            // The child id comes from the options JSON, not from the card attributes. An empty id
            // leaves the child unresolved.
            String child = getJSONString(object,"entity","");
            if(!TextUtils.isEmpty(child)){
                mChildEntity = mClient.getEntityById(child);
            }
        }

        if(mChildEntity==null){
            Log.e(TAG, "updateViews: null child entity");
            return;
        }

        if(mName!=null){
            String namestr = getJSONString(mJSONObject,"header","");

            if(TextUtils.isEmpty(namestr)){
                namestr = mChildEntity.getFriendlyName();
            }

            mName.setText(namestr);
        }

        // The switch is checked only when the current state equals the on-state string.
        mStateSwitch.setChecked(mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true)));

        int supported_features = mChildEntity.attributes.getInt("supported_features");

        hasRGB = (supported_features & SUPPORT_RGB_COLOR)==SUPPORT_RGB_COLOR;
        hasBrightness = (supported_features & SUPPORT_BRIGHTNESS)==SUPPORT_BRIGHTNESS;
        hasColorTemp = (supported_features & SUPPORT_COLOR_TEMP)==SUPPORT_COLOR_TEMP;
        hasEffectsList = mChildEntity.attributes.has(EFFECT_LIST);

        if(hasEffectsList){
            List<String> list = mChildEntity.attributes.getList(EFFECT_LIST, String.class);
            if(list!=null){
                mEffectsLayout.setVisibility(View.VISIBLE);
                // The adapter is created once; later updates replace its contents in place so the
                // spinner keeps the same adapter.
                if(mEffectsListAdapter ==null){
                    mEffectsListAdapter = new ArrayAdapter<>(mContext,R.layout.spinner_list_item,list);
                    mEffectListSpinner.setAdapter(mEffectsListAdapter);

                } else {
                    mEffectsListAdapter.clear();
                    mEffectsListAdapter.addAll(list);
                    mEffectsListAdapter.notifyDataSetChanged();
                }
            } else {
                // A present but unreadable effect_list hides the section.
                Log.e(TAG, "updateView: failed to retrieve effects list");
                // These sections are hidden here and shown again on a later update that
                // supports them.
                mEffectsLayout.setVisibility(View.GONE);
            }
        } else {
            mEffectsLayout.setVisibility(View.GONE);
        }

        if (hasBrightness) {
            mLayoutBrightness.setVisibility(View.VISIBLE);
            try {
                // A missing brightness reads as 0. A non-numeric value throws, is logged, and
                // leaves the slider where it was.
                int val = ((Number) mChildEntity.attributes.get("brightness",0)).intValue();
                mBrightnessSlider.setProgress(val);
            } catch (Exception e) {
                Log.e(TAG, "initBrightnessControl: exception = " + e.toString());
            }

            String imgURL = getJSONString(mJSONObject,"brightness_icon","weather-sunny");

            loadImageView(imgURL,mImageBrightness);
        } else {
            mLayoutBrightness.setVisibility(View.GONE);
        }


        if (hasColorTemp) {
            mColorTempLayout.setVisibility(View.VISIBLE);
            // The slider works in offsets from min_mireds. Example: min 153, max 500 and colour
            // temperature 300 give a slider max of 347 and progress 147; on release, 153 + 147 =
            // 300 is sent back. If a read throws, the slider keeps its earlier range and progress.
            int min = 0, max, temp;

            try {
                min = mChildEntity.attributes.getInt("min_mireds");
                max = mChildEntity.attributes.getInt("max_mireds");
                temp = mChildEntity.attributes.getInt("color_temp");
                mColorTempSlider.setMax((max - min));
                mColorTempSlider.setProgress((temp - min));
            } catch (Exception e) {
                Log.e(TAG, "initBrightnessControl: exception = " + e.toString());
            }

            // An effectively final copy is needed for the lambda. The listener is replaced on
            // every update, so it always uses the latest min.
            int finalMin = min;
            mColorTempSlider.setOnTouchListener((v, event) -> {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    mColorTempSlider.onTouchEvent(event);
                    int us = finalMin + mColorTempSlider.getProgress();
                    mClient.send(new ColorTempRequest(mChildEntity.id,us),null);
                    // The SeekBar handles the release above before its progress is read; returning
                    // true stops it handling it twice. Other touch events pass through to it.
                    return true;
                }
                return false;
            });

            String imgURL = getJSONString(mJSONObject,"temperature_icon","thermometer");

            loadImageView(imgURL,mImageColorTemp);

        } else {
            mColorTempLayout.setVisibility(View.GONE);
        }

        mColorPicker.setVisibility(hasRGB ? View.VISIBLE : View.GONE);
    }

    /**
     * Ensures the "mdi:" prefix, so "weather-sunny" becomes "mdi:weather-sunny" and mdiImage
     * becomes "weather-sunny". The prefixed name is resolved to a link, and the drawable is loaded
     * asynchronously. The image is set and the colour refreshed only when a drawable arrives.
     */
    private void loadImageView(String imageURL, ImageView destination){

        String mdiImage;

        if(!imageURL.startsWith("mdi:")){
            imageURL = "mdi:"+imageURL;
        }
        mdiImage = imageURL.substring(4);
        imageURL = ImageUtils.getInstance(mContext).getMDIImageLink(mContext,imageURL);

        Log.e(TAG, "imageURL = "+imageURL );

        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mdiImage, imageURL, drawable -> {
                if (drawable != null) {
                    destination.setImageDrawable(drawable);
                    updateColor(mChildEntity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns def when the key is absent or its value cannot be read as a string.
     */
    private String getJSONString(JSONObject obj, String key, String def){
        if(!obj.has(key)) return def;
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            Log.e(TAG, "getJSONString: exception = "+e.toString() );
            return def;
        }
    }
    
    /**
     * light.turn_on request carrying a colour temperature in mireds, taken as min_mireds plus the
     * slider progress.
     */
    private static class ColorTempRequest extends ServiceRequest {

        ColorTempRequest(String entityID, int tempVal) {
            super("light", "turn_on", entityID);

            data.put("color_temp", tempVal);
        }

    }

    /**
     * light.turn_on request carrying one effect name taken from the entity's effect_list.
     */
    private static class LightEffectRequest extends ServiceRequest {

        LightEffectRequest(String entityID, String effect) {
            super("light", "turn_on", entityID);

            data.put("effect",effect);
        }

    }

}
