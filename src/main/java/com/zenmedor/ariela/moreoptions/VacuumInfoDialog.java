/*
 * Extends the generic info dialog with vacuum controls. Each of six buttons sends a vacuum service
 * named by its constant and carries only the entity id. updateView first runs the base refresh,
 * then adds the battery level and a fan-speed spinner built from fan_speed_list. Because
 * updateView re-creates the adapter and listener each time it runs, the spinner always mirrors the
 * current list. Choosing a speed sends set_fan_speed with the chosen string.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

import java.util.List;

public class VacuumInfoDialog extends GenericInfoDialog {

    private static final String TAG = Utils.makeTAG(VacuumInfoDialog.class);

    public VacuumInfoDialog(Context context, Entity entity) {
        super(context, entity);
        // Buttons missing from the layout are skipped. Each present one sends its service with a
        // null listener, so failures go unnoticed.
        ImageButton btnStart = findViewById(R.id.vacuum_start);
        if (btnStart != null)
            btnStart.setOnClickListener(v -> mServiceClient.send(new VacuumControlRequest(mEntity, VACUUM_START), null));

        ImageButton btnPause = findViewById(R.id.vacuum_pause);
        if (btnPause != null)
            btnPause.setOnClickListener(v -> mServiceClient.send(new VacuumControlRequest(mEntity, VACUUM_PAUSE), null));

        ImageButton btnStop = findViewById(R.id.vacuum_stop);
        if (btnStop != null)
            btnStop.setOnClickListener(v -> mServiceClient.send(new VacuumControlRequest(mEntity, VACUUM_STOP), null));

        ImageButton btnClean = findViewById(R.id.vacuum_clean);
        if (btnClean != null)
            btnClean.setOnClickListener(v -> mServiceClient.send(new VacuumControlRequest(mEntity, VACUUM_CLEAN_SPOT), null));

        ImageButton btnFindMe = findViewById(R.id.vacuum_location);
        if (btnFindMe != null)
            btnFindMe.setOnClickListener(v -> mServiceClient.send(new VacuumControlRequest(mEntity, VACUUM_FIND_ME), null));

        ImageButton btnHome = findViewById(R.id.vacuum_home);
        if (btnHome != null)
            btnHome.setOnClickListener(v -> mServiceClient.send(new VacuumControlRequest(mEntity, VACUUM_HOME), null));

        // Called after the buttons are wired so the first display already includes battery and fan
        // speed.
        updateView();
    }

    @Override
    protected void updateView() {
        // The base class refreshes the shared parts first, then this adds the vacuum-specific
        // views.
        super.updateView();

        TextView batteryText = findViewById(R.id.batteryTextView);

        if (mEntity.attributes.has("battery_level")) {
            Object batteryLevel = mEntity.attributes.get("battery_level");
            if (null != batteryText) {
                // battery_level may arrive as a Double or as an integer. A Double 87.0 shows as
                // "87.0 %", and an integer 87 as "87 %". Without the attribute, the text is left
                // unchanged.
                if (batteryLevel instanceof Double)
                    batteryText.setText(mEntity.attributes.getDouble("battery_level") + " %");
                else
                    batteryText.setText(mEntity.attributes.getInt("battery_level") + " %");
            }
        }

        // Get the instance of CoolSpinner
        CoolSpinner spinner = findViewById(R.id.operationSpinner);
        if (mEntity.attributes.has("fan_speed_list")) {
            // A null list leaves the spinner untouched, neither filled nor hidden.
            List<String> options = mEntity.attributes.getList("fan_speed_list", String.class);
            if (options != null) {
                ArrayAdapter arrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_list_item, options);

                // set the adapter for the spinner
                if (spinner != null) {
                    spinner.setAdapter(arrayAdapter);
                }

                /* Retrieve current item. */
                try {
                    // Restores the current speed as a list index before the listener is attached.
                    // Errors reading fan_speed are logged and the selection is left as is.
                    if (mEntity.attributes.has("fan_speed") && spinner != null)
                        spinner.setSelection(options.indexOf(mEntity.attributes.getString("fan_speed")));
                } catch (Exception e) {
                    Log.e(TAG, "initVacuumControl: exception = " + e.toString());
                }

                // Handle the selection event
                if (spinner != null) {
                    // Each pick sends the string at that position in the same options list the
                    // adapter shows, so index and value stay in step.
                    spinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            /* Send the new value to the server **/
                            mServiceClient.send(new VacuumFanSpeedRequest(mEntity.id, options.get(position)), null);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            }
        } else {
            // Without fan_speed_list, the spinner is hidden rather than shown empty.
            if (spinner != null)
                spinner.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_info_dialog_vacuum;
    }


    /**
     * VACUUM_* values are sent directly as service names in the vacuum domain.
     */
    private static final String DOMAIN_VACUUM = "vacuum";
    private static final String ATTR_FAN_SPEED = "fan_speed";
    private static final String COMMAND_SERVICE_FAN_SPEED = "set_fan_speed";
    private static final String VACUUM_START = "start";
    private static final String VACUUM_PAUSE = "pause";
    private static final String VACUUM_STOP = "stop";
    private static final String VACUUM_CLEAN_SPOT = "clean_spot";
    private static final String VACUUM_FIND_ME = "locate";
    private static final String VACUUM_HOME = "return_to_base";

    /**
     * The control string is the service name itself, for example "locate" or "return_to_base".
     */
    private static class VacuumControlRequest extends ServiceRequest {
        VacuumControlRequest (Entity entity, String control) {
            super(DOMAIN_VACUUM, control,entity.id );
        }
    }

    /**
     * Sends the chosen fan_speed_list entry under fan_speed to set_fan_speed.
     */
    private static class VacuumFanSpeedRequest extends ServiceRequest {
        VacuumFanSpeedRequest(String entityId, String newFanSpeed) {
            super(DOMAIN_VACUUM, COMMAND_SERVICE_FAN_SPEED, entityId);
            data.put(ATTR_FAN_SPEED, newFanSpeed);
        }
    }
}
