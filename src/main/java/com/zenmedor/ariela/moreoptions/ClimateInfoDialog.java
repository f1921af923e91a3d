/*
 * Builds the dialog for a climate entity. It shows current and target temperature, the HVAC
 * action, the last-changed time and the icon. Dragging an arc sends a new target temperature, and
 * one button per supported HVAC mode sends a mode change. updateView reads everything from the
 * entity's attributes and runs once at the end of the constructor. It also refreshes mMinTemp,
 * which the arc listener needs to turn progress back into degrees, and it repaints the mode
 * buttons, tinting each by whether the entity's state equals its mode.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.ason.Ason;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClimateInfoDialog extends AbstractInfoDialog {

    private static final String TAG = Utils.makeTAG(ClimateInfoDialog.class);
    private static final String HVAC_MODES = "hvac_modes";
    /**
     * Default used when current_temperature is missing or unreadable; when that default comes
     * back, the target temperature is shown as the current one instead.
     */
    private static final int DUMMY_TEMP = 666;
    private static final String SET_TEXT = "set_";

    /**
     * Holds only the modes listed in hvac_modes, in the order initThermostatButtons adds them; it
     * stays empty when none match, so each updateView tries to build it again.
     */
    private final ArrayList<ThermostatButton> mThermostatButtons = new ArrayList<>();
    private final TextView mCurrentValue;
    private final TextView mDesiredValue;
    private final TextView mStatusValue;
    private final ImageView mEntityLogo;
    private final TextView mNameTextView;
    private final TextView mEntityStateView;
    private final SeekArc mSeekArk;
    /**
     * Lower bound of the arc scale, refreshed by each updateView; arc progress counts tenths of a
     * degree above it.
     */
    private double mMinTemp = 0.;

    public ClimateInfoDialog(Context context, Entity entity) {
        super(context, entity);
        mEntityLogo = findViewById(R.id.itemLogo);
        mNameTextView = findViewById(R.id.entityNameView);
        mEntityStateView = findViewById(R.id.entityStateView);
        mSeekArk = findViewById(R.id.seekArc);
        if (mSeekArk != null) {
            mSeekArk.setTouchInSide(false);
            mSeekArk.setProgressColor(Utils.getThemeColor(mContext, R.attr.colorAccent));
            mSeekArk.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    // Only user drags change the label, so setProgress calls from updateView leave
                    // the attribute's target text alone; for example, min 7.0 and progress 145
                    // show 21.5.
                    if (fromUser && mDesiredValue != null) {
                        mDesiredValue.setText(String.format(Locale.getDefault(), "%1$.1f", mMinTemp + (mSeekArk.getProgress() / 10f)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {
                    Log.e(TAG, "onStartTrackingTouch");
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                    Log.e(TAG, "onStopTrackingTouch");
                    // The request goes out only when the drag ends, not on every progress step;
                    // for example, min 7.0 and progress 150 send set_temperature with temperature
                    // "22.0" and no callback.
                    final double targetTemp = mMinTemp + (mSeekArk.getProgress() / 10f);
                    mServiceClient.send(new ToggleRequest(entity, "set_temperature"
                            , "temperature", String.valueOf(targetTemp)), null);
                }
            });
        }
        // These lookups come after the listener is attached; the listener reads mDesiredValue only
        // during a drag, which cannot happen before the constructor returns.
        mCurrentValue = findViewById(R.id.currentValue);
        mDesiredValue = findViewById(R.id.desiredValue);
        mStatusValue = findViewById(R.id.statusValue);
        // Runs last so that every view field is assigned before updateView reads it.
        updateView();
    }

    @Override
    protected int getLayoutRes() {
        // Supplies the climate layout resource to the base dialog.
        return R.layout.layout_info_dialog_climate;
    }

    @Override
    protected void updateView() {
        mNameTextView.setText(mEntity.getFriendlyName());
        final String lastChanged = Utils.formatTimestamp(mContext, mEntity.last_changed);
        // Falls back to the raw state text when the timestamp formats to nothing.
        if (!TextUtils.isEmpty(lastChanged)) {
            mEntityStateView.setText(lastChanged);
        } else {
            mEntityStateView.setText(mEntity.getCurrentState());
        }
        if (mThermostatButtons.isEmpty()) {
            initThermostatButtons();
        }
        // Linkify turns links found in the formatted state into clickable spans, and
        // LinkMovementMethod makes those spans respond to taps.
        SpannableString spannable = new SpannableString(Utils.getEntityFormattedState(mEntity, mContext));
        Linkify.addLinks(spannable, Linkify.ALL);
        TextView statusTextView = findViewById(R.id.statusView);
        if (statusTextView != null) {
            statusTextView.setText(spannable);
            statusTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (mStatusValue != null) {
            // Prefers operation_mode and falls back to hvac_action when operation_mode is missing
            // or empty.
            String currentOperationMode = mEntity.attributes.getString("operation_mode");
            if (TextUtils.isEmpty(currentOperationMode)) {
                currentOperationMode = mEntity.attributes.getString("hvac_action");
            }
            mStatusValue.setText(currentOperationMode);
        }

        final Ason attr = mEntity.attributes;
        // A missing temperature attribute reads as 0.
        final double tempValue = ((Number) attr.get("temperature", 0)).doubleValue();
        if (mDesiredValue != null) {
            mDesiredValue.setText(String.format(Locale.getDefault(), "%1$.1f", tempValue));
        }

        double currentTemp;
        // Any failure reading current_temperature, such as a non-numeric value failing the cast,
        // is treated like a missing value.
        try {
            currentTemp = ((Number) mEntity.attributes.get("current_temperature", DUMMY_TEMP)).doubleValue();
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
            currentTemp = DUMMY_TEMP;
        }
        if (currentTemp == DUMMY_TEMP) {
            currentTemp = tempValue;
        }

        if (mCurrentValue != null) {
            String tempUnit = mEntity.attributes.getString("unit_of_measurement");
            // Without a unit attribute, the temperature-unit setting is used, with °C as its
            // default.
            if (TextUtils.isEmpty(tempUnit)) {
                tempUnit = Utils.getSharedStringValue(mContext,
                        "SETTING_KEY_UNIT_TEMPERATURE", "°C");
            }
            mCurrentValue.setText(String.format(Locale.getDefault(),
                    "%1$.1f %2$s", currentTemp, tempUnit));
        }

        double maxTemp = ((Number) attr.get("max_temp", 0)).doubleValue();
        mMinTemp = ((Number) attr.get("min_temp", 0)).doubleValue();
        if (mSeekArk != null) {
            // The arc works in tenths of a degree: min 7, max 35 and target 21.5 give max 280 and
            // progress 145; the int casts drop any fraction of a tenth.
            mSeekArk.setMax((int) (maxTemp * 10 - mMinTemp * 10));
            mSeekArk.setProgress((int) (tempValue * 10 - mMinTemp * 10));
        }

        // Repaints every mode button so the highlighted one follows the entity's latest state.
        for (int i = 0; i < mThermostatButtons.size(); i++) {
            mThermostatButtons.get(i).updateView();
        }

        try {
            // The icon arrives through a callback; a null drawable leaves the previous logo in
            // place.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                if (drawable == null) {
                    return;
                }
                if (mEntityLogo != null) {
                    mEntityLogo.setImageDrawable(drawable);
                    updateColor(mEntity, mEntityLogo);
                } else {
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }

    private void initThermostatButtons() {

        // Checks the modes in the order AUTO, OFF, HEAT_COOL, HEAT, COOL, FAN_ONLY, DRY;
        // constructing a button is what makes its view visible and clickable.
        if (canAddControlButton(THERMOSTAT_BUTTON.AUTO)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.AUTO));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.OFF)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.OFF));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT_COOL)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT_COOL));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.COOL)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.COOL));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.FAN_ONLY)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.FAN_ONLY));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.DRY)) {
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.DRY));
        }
    }

    /**
     * True only when the entity's hvac_modes list contains the button's mode string; a null entity
     * or a missing list gives false, so hvac_modes [off, heat] admits only OFF and HEAT.
     */
    private boolean canAddControlButton(THERMOSTAT_BUTTON button) {
        if (mEntity == null) {
            return false;
        }
        final List<String> hvacModes = mEntity.attributes.getList(HVAC_MODES, String.class);
        if (hvacModes != null) {
            return hvacModes.contains(button.serviceData);
        }
        return false;
    }

    @Override
    protected void onDialogDismissed() {
        
    }

    /**
     * Maps each HVAC mode to its button view id, an mdi: icon name, and the mode string that is
     * matched against hvac_modes and the entity state and sent with set_hvac_mode.
     */
    private enum THERMOSTAT_BUTTON {
        AUTO(R.id.btnAuto, "mdi:calendar-repeat", "auto"),
        HEAT_COOL(R.id.btnHeatCool, "mdi:autorenew", "heat_cool"),
        HEAT(R.id.btnHeat, "mdi:fire", "heat"),
        COOL(R.id.btnCool, "mdi:snowflake", "cool"),
        OFF(R.id.btnOff, "mdi:power", "off"),
        FAN_ONLY(R.id.btnFanOnly, "mdi:fan", "fan_only"),
        DRY(R.id.btnDry, "mdi:water-percent", "dry");

        public final int buttonId;
        public final String imageSource;
        public final String serviceData;

        THERMOSTAT_BUTTON(int id, String imageSource, String serviceData) {
            this.buttonId = id;
            this.imageSource = imageSource;
            this.serviceData = serviceData;
        }
    }

    /**
     * Calls the climate domain's set_hvac_mode service for one entity, with the chosen mode in the
     * hvac_mode data field.
     */
    private static class SetHVACModeRequest extends ServiceRequest {
        SetHVACModeRequest(String entityId, String hvac_mode) {
            super("climate", "set_hvac_mode", entityId);
            data.put("hvac_mode", hvac_mode);
        }
    }

    private class ThermostatButton {

        private final ImageView mImageView;
        private final THERMOSTAT_BUTTON mData;

        ThermostatButton(THERMOSTAT_BUTTON data) {
            mImageView = findViewById(data.buttonId);
            mData = data;
            // Only supported modes get here, so only their views are shown and wired; a click
            // sends the mode change with no callback, so the highlight moves only on a later
            // updateView.
            if (mImageView != null) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setOnClickListener(view -> mServiceClient.send(new SetHVACModeRequest(mEntity.id, mData.serviceData), null));
            }
        }

        private void updateView() {
            // Active when the entity's state equals this mode; for example, state heat highlights
            // the HEAT button.
            boolean active = false;
            if (mEntity != null) {
                active = mData.serviceData.equals(mEntity.getCurrentState());
            }
            // Drops the four-character mdi: prefix, so mdi:fire becomes fire, which is passed as
            // the domain argument.
            final String entityDomain = mData.imageSource.substring(4);
            final String entityIcon = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, mData.imageSource);
            try {
                // Copied into a final local because the lambda can capture only effectively final
                // variables.
                final boolean isActive = active;
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entityDomain, entityIcon,
                        drawable -> {
                            if (drawable != null) {
                                // Clears the old drawable first, then sets the new one and tints
                                // it with the on or off theme colour.
                                mImageView.setImageDrawable(null);
                                mImageView.setImageDrawable(drawable);
                                if (isActive) {
                                    mImageView.setColorFilter(
                                            Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
                                } else {
                                    mImageView.setColorFilter(
                                            Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "updateView: exception = " + e.toString());
            }
        }
    }
}
