/*
 * Binds a thermostat card to a climate entity. The card's "entity" attribute is resolved to a
 * child entity, whose attributes fill the title, status, target and current temperatures, a seek
 * arc and a row of HVAC mode buttons. Dragging the arc sends a set_temperature request when the
 * touch ends, and tapping a mode button sends climate.set_hvac_mode. The child entity and the
 * minimum temperature live in fields that updateViews writes and that the arc listener, the more
 * button and the mode buttons read. Until updateViews or onEntityUpdated has run, those listeners
 * act on a null child and a minimum of 0.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LovelaceThermostatHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceThermostatHolder.class);
    private final View mView;
    private final TextView mName;
    private final SeekArc mSeekArk;
    private final TextView mCurrentValue;
    private final TextView mDesiredValue;
    private final TextView mStatusValue;
    private final RelativeLayout mMainContent;
    /**
     * Mode buttons are created once, in enum order and filtered by hvac_modes. The list stays
     * empty until the child entity lists at least one supported mode, so creation is retried on
     * every update until then.
     */
    private final ArrayList<ThermostatButton> mThermostatButtons = new ArrayList<>();

    public LovelaceThermostatHolder(View itemView) {
        super(itemView);
        mView = itemView;
        mMainContent = itemView.findViewById(R.id.mainContent);
        mName = itemView.findViewById(R.id.name);
        mSeekArk = itemView.findViewById(R.id.seekArc);
        mSeekArk.setTouchInSide(false);
        mSeekArk.setProgressColor(Utils.getThemeColor(mContext, R.attr.colorAccent));

        // seek arc progress is measured in tenths of a degree above the minimum temperature
        mSeekArk.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser && mDesiredValue != null) {
                    // Turns progress back into degrees for live display only. For example, min 7
                    // and progress 150 shows 7 + 15.0 = 22.0. Nothing is sent until the touch is
                    // released.
                    mDesiredValue.setText(String.format(Locale.getDefault(), "%1$.1f", (mMinTemp+((float)mSeekArk.getProgress())/10)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                Log.e(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                Log.e(TAG, "onStopTrackingTouch");
                // Sends the released position as the new target, such as "22.0" for min 7 and
                // progress 150. The minimum used is whatever the last updateViews read.
                send(new ToggleRequest(mChildEntity, "set_temperature", "temperature", String.valueOf(mMinTemp+(((float)mSeekArk.getProgress())/10)) ), null);
            }
        });

        mCurrentValue = itemView.findViewById(R.id.currentValue);
        mDesiredValue = itemView.findViewById(R.id.desiredValue);
        mStatusValue = itemView.findViewById(R.id.statusValue);

        ImageButton moreBtn = itemView.findViewById(R.id.moreBtn);
        if (moreBtn != null) {
            moreBtn.setOnClickListener(v -> {
                // The info dialog needs the resolved child entity, which is set only by
                // updateViews or onEntityUpdated.
                if (mChildEntity == null) {
                    return;
                }

                AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);
            });
        }
    }

    /**
     * Climate entity shown by this card, looked up from the card's "entity" attribute and replaced
     * whenever an update for that id arrives.
     */
    private Entity mChildEntity;
    private static final String SET_TEXT = "set_";
    private static final String HVAC_MODES = "hvac_modes";

    /**
     * Lower bound of the arc in degrees; arc progress 0 maps to this value.
     */
    private double mMinTemp = 0;

    /**
     * Default passed in for a missing current_temperature; getting it back makes the card show the
     * target temperature instead.
     */
    private static final int DUMMY_TEMP = 666;

    /**
     * Adds one button per supported mode in a fixed order: auto, off, heat_cool, heat, cool,
     * fan_only, dry. Modes absent from hvac_modes get no ThermostatButton, so their views are
     * neither made visible nor wired to a click.
     */
    private void initThermostatButtons(){
        if (canAddControlButton(THERMOSTAT_BUTTON.AUTO)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.AUTO));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.OFF)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.OFF));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT_COOL)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT_COOL));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.HEAT)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.HEAT));
        }
        if (canAddControlButton(THERMOSTAT_BUTTON.COOL)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.COOL));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.FAN_ONLY)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.FAN_ONLY));
        }

        if (canAddControlButton(THERMOSTAT_BUTTON.DRY)){
            mThermostatButtons.add(new ThermostatButton(THERMOSTAT_BUTTON.DRY));
        }
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");

        try {
            // The lookup runs only while nothing is cached. If it throws, the exception is logged
            // and the null check below leaves the card unrendered.
            if (mChildEntity == null){
                String child_id = entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(child_id);
            }
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString() );
        }
        if (mChildEntity == null){
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }

        if (mThermostatButtons.isEmpty()){
            initThermostatButtons();
        }

        //update title
        if (mName != null) {
            // A non-empty "name" on the card overrides the entity's friendly name.
            String name = entity.attributes.has("name")? entity.attributes.getString("name") : "";
            if (TextUtils.isEmpty(name)) name = mChildEntity.getFriendlyName();
            mName.setText(name);
        }

        if (mStatusValue != null){
            // Prefers operation_mode and falls back to hvac_action when it is empty.
            String operation_mode = mChildEntity.attributes.getString("operation_mode");
            if (TextUtils.isEmpty(operation_mode)){
                operation_mode =  mChildEntity.attributes.getString("hvac_action");
            }
            mStatusValue.setText(operation_mode);
        }

        // A missing target temperature reads as 0, which also sets the arc position below.
        double targetTemp = ((Number) mChildEntity.attributes.get("temperature", Integer.valueOf(0))).doubleValue();
        if (mDesiredValue != null) {
            mDesiredValue.setText(String.format(Locale.getDefault(), "%1$.1f", targetTemp));
        }

        double currentTemp = DUMMY_TEMP;
        try{
            currentTemp = ((Number) mChildEntity.attributes.get("current_temperature", Integer.valueOf(DUMMY_TEMP))).doubleValue();
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString() );
        }
        if (currentTemp == DUMMY_TEMP){
            currentTemp = targetTemp;
        }

        if (mCurrentValue != null) {
            // The unit comes from the entity when it has one, else from the stored
            // temperature-unit setting, else degrees Celsius.
            String value_type = !TextUtils.isEmpty(mChildEntity.attributes.getString("unit_of_measurement"))? mChildEntity.attributes.getString("unit_of_measurement") : Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C");

            mCurrentValue.setText(String.format(Locale.getDefault(), "%1$.1f %2$s", currentTemp, value_type));
        }

        double maxTemp = ((Number) mChildEntity.attributes.get("max_temp", Integer.valueOf(0))).doubleValue();
        mMinTemp = ((Number) mChildEntity.attributes.get("min_temp", Integer.valueOf(0))).doubleValue();

        if (mSeekArk != null) {
            // Range and position are scaled to tenths of a degree above the minimum. For example,
            // min 7, max 35 and target 21.5 give max 280 and progress 145. The int cast drops
            // anything finer than a tenth.
            mSeekArk.setMax((int)(10*maxTemp - 10*mMinTemp));
            mSeekArk.setProgress((int)(10*targetTemp - 10*mMinTemp));
        }


        //buttons
        for (int i=0; i<mThermostatButtons.size(); i++){
            // Each button re-reads the child state to pick its selected or unselected tint.
            mThermostatButtons.get(i).updateView();
        }

        // The background colour follows the entity's on state.
        if (mChildEntity.getOnState()) {
            mMainContent.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_layered_shapes_blue, null));
        }else{
            mMainContent.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_layered_shapes, null));
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity" );
            return;
        }
        if (entity_updated == null){
            Log.e(TAG, "onEntityUpdated: null entity_updated" );
            return;
        }
        // Ignores updates for any entity other than the card's child. A match replaces the cached
        // child and redraws the whole card.
        String child_id = entity.attributes.get("entity");
        if (TextUtils.equals(child_id, entity_updated.id)) {
            mChildEntity = entity_updated;
            if (entity_updated != null) {
                updateViews();
            }
        }
    }

    /**
     * True only when the child entity's hvac_modes list contains this mode's service value. A
     * missing list or an unresolved child means no button.
     */
    private boolean canAddControlButton(THERMOSTAT_BUTTON data){
        if (mChildEntity == null){
            return false;
        }

        List<String> list = mChildEntity.attributes.getList(HVAC_MODES, String.class);
        if (list != null){
            return list.contains(data.serviceData);
        }else{
            return false;
        }
    }

    /**
     * Each mode ties together a layout button id, an mdi icon name, and the hvac_mode value that
     * is both sent and compared with the entity state.
     */
    private enum THERMOSTAT_BUTTON{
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

        THERMOSTAT_BUTTON(int buttonId, String imageSource, String serviceData){
            this.buttonId = buttonId;
            this.imageSource = imageSource;
            this.serviceData = serviceData;
        }
    }

    private class ThermostatButton{
        private final ImageView mImageView;
        private final THERMOSTAT_BUTTON mData;

        ThermostatButton(THERMOSTAT_BUTTON data) {
            // A button is shown once it is created. A click sends this mode's value as the
            // entity's new hvac_mode.
            mImageView = mView.findViewById(data.buttonId);
            mData = data;

            mImageView.setVisibility(View.VISIBLE);
            mImageView.setOnClickListener(v -> {
                mClient.send(new SetHVACModeRequest(mChildEntity.id, mData.serviceData), null);
            });
        }

        private void updateView(){
            boolean isEntityEnabled = false;
            if (mChildEntity != null){
                // The button is highlighted when the entity's current state equals this mode's
                // value; for example, state "heat" selects the fire button.
                if (mData.serviceData.equals(mChildEntity.getCurrentState())){
                    isEntityEnabled = true;
                }
            }

            final boolean isSelected = isEntityEnabled;
            // Drops the four-character "mdi:" prefix, so "mdi:fire" becomes "fire".
            final String placeholderImageName = mData.imageSource.substring(4);
            String imageUrl = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, mData.imageSource);
            try {
                // The drawable arrives in a callback, and isSelected is copied into a final local
                // so the tint matches the state read here. A null drawable leaves the previous
                // icon and tint in place.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, placeholderImageName, imageUrl, drawable -> {
                    if (drawable != null) {
                        mImageView.setImageDrawable(null);
                        mImageView.setImageDrawable(drawable);

                        if (isSelected) {
                            mImageView.setColorFilter(getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
                        } else {
                            mImageView.setColorFilter(getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                        }
                    }
                });
            }catch (Exception e){
                Log.e(TAG, "updateView: exception = "+ e.toString());
            }
        }
    }

    /**
     * Service call climate.set_hvac_mode for one entity, carrying the chosen mode under the
     * hvac_mode key.
     */
    private static class SetHVACModeRequest extends ServiceRequest{

        SetHVACModeRequest(String entityId, String hvac_mode) {
            super("climate", "set_hvac_mode", entityId);
            data.put("hvac_mode", hvac_mode);
        }
    }
}
