/*
 * Fills a climate row from the bound entity's attributes each time updateViews runs, after the
 * base class has done its own update. The unit comes from the entity's unit_of_measurement, or
 * else from a shared setting that defaults to "°C". Each of the three text views is optional: if
 * the layout lacks its id, the field is null and that part is skipped.
 */
package com.zenmedor.ariela.view.viewholders;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;

import java.util.Locale;

/**
 * Row for a climate entity: the target temperature, the current temperature and the hvac mode
 * (with the running hvac_action when there is one). A tap opens the climate info dialog, a long
 * press the entity editor.
 */
public class ClimateViewHolder extends TextViewHolder {

    private static final String TAG = Utils.makeTAG(ClimateViewHolder.class);

    private final TextView mTargetValue;
    private final TextView mCurrentValue;
    private final TextView mModeValue;

    public ClimateViewHolder(View itemView) {
        super(itemView);
        mTargetValue = itemView.findViewById(R.id.value);
        mCurrentValue = itemView.findViewById(R.id.currentValue);
        mModeValue = itemView.findViewById(R.id.statusValue);

        RelativeLayout mainLayout = itemView.findViewById(R.id.content);
        // The listeners read entity when they fire, not at construction, so they follow whichever
        // entity is bound later. With no entity, a tap does nothing and a long press returns
        // false, so the press is not consumed.
        mainLayout.setOnClickListener(v -> {
            if (entity == null) {
                return;
            }
            AbstractInfoDialog.showInfoDialog(entity, mContext);
        });
        mainLayout.setOnLongClickListener(v -> {
            if (entity == null) {
                return false;
            }
            // The configuration is fetched asynchronously, and the editor opens only in the
            // callback. Returning true consumes the long press, so no click follows it.
            HassUtils.retrieveEntityConfiguration(mContext, entity.id,
                    jsonObject -> new EntityEditorDialog(mContext, entity, jsonObject).show());
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        String unit = entity.attributes.getString("unit_of_measurement");
        if (TextUtils.isEmpty(unit)) {
            unit = Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C");
        }

        if (mTargetValue != null) {
            try {
                // heat_cool keeps a range instead of a single target temperature.
                if (!entity.attributes.has("temperature")
                        && entity.attributes.has("target_temp_low")
                        && entity.attributes.has("target_temp_high")) {
                    // A non-numeric attribute makes the cast throw, which the catch below turns
                    // into the plain formatted state. For example, low 19 and high 23 give "19.0 -
                    // 23.0 °C", with the decimal separator of the default locale.
                    double low = ((Number) entity.attributes.get("target_temp_low", 0)).doubleValue();
                    double high = ((Number) entity.attributes.get("target_temp_high", 0)).doubleValue();
                    mTargetValue.setText(String.format(Locale.getDefault(), "%1$.1f - %2$.1f %3$s",
                            low, high, unit));
                } else {
                    mTargetValue.setText(Utils.getEntityFormattedState(entity, mContext));
                }
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
                mTargetValue.setText(Utils.getEntityFormattedState(entity, mContext));
            }
        }

        if (mCurrentValue != null) {
            // Hidden when the entity reports no reading.
            boolean hasCurrent = false;
            try {
                if (entity.attributes.has("current_temperature")) {
                    // If the cast fails, hasCurrent stays false and the view is hidden instead of
                    // showing a stale value.
                    double current = ((Number) entity.attributes.get("current_temperature", 0)).doubleValue();
                    mCurrentValue.setText(mContext.getResources().getString(
                            R.string.climate_current_temperature, current, unit));
                    hasCurrent = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
            mCurrentValue.setVisibility(hasCurrent ? View.VISIBLE : View.GONE);
        }

        if (mModeValue != null) {
            // The state of a climate entity is its hvac mode, e.g. "heat_cool" shown as
            // "heat cool"; a running action different from it follows, e.g. "heat (heating)".
            String mode = entity.getCurrentState().replace('_', ' ');
            String action = entity.attributes.getString("hvac_action");
            // The comparison uses the raw state, before underscores become spaces. State "off"
            // with action "off" shows just "off".
            if (!TextUtils.isEmpty(action) && !action.equals(entity.getCurrentState())) {
                mode = mode + " (" + action.replace('_', ' ') + ")";
            }
            mModeValue.setText(mode);
            // An entity with an empty state hides the mode view.
            mModeValue.setVisibility(TextUtils.isEmpty(mode) ? View.GONE : View.VISIBLE);
        }
    }
}
