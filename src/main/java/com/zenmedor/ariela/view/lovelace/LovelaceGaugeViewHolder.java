/*
 * Renders a gauge card for one child entity: a title, a status text, and a PercentageChartView
 * progress placed between the card's "min" and "max". The first updateViews call resolves the
 * child through mClient from the card's "entity" attribute, and onEntityUpdated replaces it when
 * an update's id matches. Tapping the content opens the info dialog for whatever child is held at
 * click time. Attribute reads go through helpers that return "" or 0 instead of throwing, so a
 * malformed card config still renders.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ramijemli.percentagechartview.PercentageChartView;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;

public class LovelaceGaugeViewHolder extends LovelaceGroupViewHolder{
    private static final String TAG = Utils.makeTAG(LovelaceGaugeViewHolder.class);
    private static final String UNKNOWN_TEXT = "unknown";

    private final PercentageChartView mGauge;
    private final TextView mCardTitle;
    private final TextView mStatus;

    /**
     * Child entity shown by the gauge; it is shared by updateViews, onEntityUpdated and the click
     * listener.
     */
    private Entity mChildEntity;

    public LovelaceGaugeViewHolder(View itemView) {
        super(itemView);
        mGauge = itemView.findViewById(R.id.pcGauge);
        mCardTitle = itemView.findViewById(R.id.cardTitle);
        mStatus = itemView.findViewById(R.id.status);
        RelativeLayout content = itemView.findViewById(R.id.content);
        content.setOnClickListener(v -> {
            AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);
        });

    }

    /**
     * Returns a card attribute as a string, or "" when the read throws, so callers only need
     * TextUtils.isEmpty.
     */
    private String getEntityAttrib(String attrib){
        String value;
        try {
            value = entity.attributes.getString(attrib);
        } catch (Exception e){
            Log.e(TAG, "getEntityAttrib: exception = "+e.toString());
            value = "";
        }
        return value;
    }

    /**
     * A string value such as "40" is parsed directly, and a numeric value is read as an int. If
     * that throws, the string is parsed as a float and rounded, e.g. "12.7" gives 13. If that also
     * fails, the result is 0.
     */
    private int getIntAttribute(String key){
        int min;
        try {
            if(entity.attributes.get(key) instanceof String){
                min = Integer.parseInt(entity.attributes.getString(key));
            } else {
                min = entity.attributes.getInt(key);
            }
        } catch (Exception e){
            Log.e(TAG, "getIntAttribute: exception1 = "+e.toString());
            try {
                min = Math.round(Float.parseFloat(entity.attributes.getString(key)));
            } catch (Exception e2){
                Log.e(TAG, "getIntAttribute: exception2 = "+e2.toString());
                min = 0;
            }
        }
        return min;
    }

    @Override
    protected void updateViews() {
        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        try {
            // The child is looked up only once. On failure the exception is logged and the null
            // check below ends the call.
            if(mChildEntity == null){
                String childEntityId = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(childEntityId);
            }
        } catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString());
        }

        if(mChildEntity == null) {
            Log.e(TAG, "updateView() : null entity");
            return;
        }

        if(mCardTitle != null){
            String sName = getEntityAttrib("name");
            if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: name = "+sName);

            // An empty card name falls back to the child's friendly name; the title is hidden when
            // both are empty.
            if(TextUtils.isEmpty(sName) && mChildEntity != null){
                // Try to get name from child
                sName = mChildEntity.getFriendlyName();
            }

            if(TextUtils.isEmpty(sName)){
                mCardTitle.setVisibility(View.GONE);
            } else {
                mCardTitle.setText(sName);
                mCardTitle.setVisibility(View.VISIBLE);
            }

            Utils.validateTextViewScroll(mCardTitle);
        } else {
            Log.e(TAG, "updateViews: null name view");
        }

        /**
         * Status
         */
        if(mChildEntity != null && mStatus != null){
            // The unit comes from the card's attributes, not from the child's.
            String unit = getEntityAttrib("unit_of_measurement");

            // Without "min" and "max" the range defaults to 0..100.
            int min = 0;
            if (entity.attributes.has("min")){
                min = getIntAttribute("min");
            }

            int max = 100;
            if (entity.attributes.has("max")){
                max = getIntAttribute("max");
            }

            // A 0..1 range is treated as a fraction and scaled to percent
            int multiplier = 1;
            // Example: with min 0, max 1 and state "0.42", the multiplier becomes 100 and max 100,
            // so p = round(0.42*100) = 42 and the gauge shows 42 percent. Only the exact pair 0
            // and 1 triggers this.
            if(min == 0 && max == 1){
                multiplier = 100;
                max = 100;
            }

            String status = "";
            // An "unknown" state shows "-" and keeps p at 0. With a unit, the raw state is shown
            // with the unit appended; without one, the app's formatted state is shown.
            if(UNKNOWN_TEXT.equals(mChildEntity.getCurrentState())){
                status = "-";
            } else {
                if(!TextUtils.isEmpty(unit)){
                    status = mChildEntity.getCurrentState() + " " + unit;
                } else {
                    status = Utils.getEntityFormattedState(mChildEntity, mContext);
                }
            }

            mStatus.setText(status);

            // Progress Gauge
            int p = 0;
            if(!UNKNOWN_TEXT.equals(mChildEntity.getCurrentState())){
                try {
                    // Try parsing integer
                    p = Integer.parseInt(mChildEntity.getCurrentState())*multiplier;
                } catch (NumberFormatException e){
                    // Failed to parse integer, label not an integer
                    Log.e(TAG, "updateViews: exception1 = "+e.toString());
                    // A non-integer state such as "21.6" is multiplied by the range multiplier
                    // and then rounded (to 22). An unparsable state leaves p at 0.
                    try {
                        p = Math.round(Float.parseFloat(mChildEntity.getCurrentState())*multiplier);
                    } catch (Exception e2){
                        Log.e(TAG, "updateViews: exception2 = "+e2.toString());
                    }
                }
            }

            // The progress percentage is computed in floating point
            try {
                // Example: min 10, max 30 and p 20 give (20-10)*100/20 = 50. Because the division
                // is done in float, max equal to min yields an infinite or NaN value instead of an
                // ArithmeticException.
                mGauge.setProgress(((float)(p-min)*100)/(max-min), true);
            } catch (Exception e){
                Log.e(TAG, "updateViews: exception when setting progress. Ex = "+e.toString());
            }
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if(entity == null){
            Log.e(TAG, "onEntityUpdated: null entity" );
            return;
        }

        if(entity_updated == null){
            Log.e(TAG, "onEntityUpdated: null entity_updated" );
            return;
        }

        String childId = (String) entity.attributes.get("entity");
        // Only an update for the card's configured child replaces it and redraws the gauge.
        if(TextUtils.equals(childId, entity_updated.id)) {
            mChildEntity = entity_updated;
            if(mChildEntity != null){
                updateViews();
            }
        }
    }
}
