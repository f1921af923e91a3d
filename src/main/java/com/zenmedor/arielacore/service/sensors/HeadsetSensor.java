/*
 * Reports whether a wired headset is plugged in, as the state "plugged", "unplugged" or an empty
 * string. The constructor registers MQTT attributes when enabled, then registers a receiver for
 * the headset plug broadcast. Each broadcast is turned into a state string and pushed with
 * updateSensor. cleanup unregisters the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadsetSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(HeadsetSensor.class);

    private static final String SENSOR_ICON = "mdi:headphones";
    private static final String SENSOR_NAME = "Headset Sensor";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ID = "_headset";
    private static final int SENSOR_CLASS = 30;

    /**
     * Kept so that cleanup can unregister the same instance that the constructor registered.
     */
    private final HeadsetStatusReceiver mReceiver;

    public HeadsetSensor(ISensorManager sensorManager) {
        super(sensorManager, Sensor.DEVICE_CLASS.DEVICE_CLASS_NONE,
                SENSOR_NAME, Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT)){
            JSONArray array = new JSONArray();
            array.put("state");
            array.put("icon");

            registerMQTTSensor(array);
        }

        mReceiver = new HeadsetStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The headset plug broadcast is sticky, so registering for it normally delivers the last
        // known plug state at once, and the sensor gets an initial value without waiting for a
        // change.
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public static ISensorRegistration getSensorRegistration(){
        return new ISensorRegistration() {
            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManager) {
                //empty
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager) {
                return new HeadsetSensor(sensorManager);
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                switch (updateMode){
                    case MQTT: // for availability via mqtt
                    case MOBILE_APP: // for availability in mobile app api
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManagerAPI) {
                sensorManagerAPI.registerMobileAPISensor(new JSONObject(),
                        DEVICE_CLASS.DEVICE_CLASS_NONE,
                        SENSOR_ICON, SENSOR_NAME, "",
                        SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                        SENSOR_ID, SENSOR_UOM);
            }

            @Override
            public boolean isAvailable(Context context) {
                return true;
            }
        };
    }

    @Override
    public void cleanup() {
        if (mReceiver != null){
            try {
                mContext.unregisterReceiver(mReceiver);
            }catch (IllegalArgumentException e){
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class HeadsetStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            String action = intent.getAction();

            if (Utils.DEBUG){
                Log.d(TAG, "onReceive intent = " + action);
            }

            if (Intent.ACTION_HEADSET_PLUG.equals(action)){
                // The "state" extra is 0 for unplugged and 1 for plugged. -1 is used when the
                // extra is missing, which leads to the default branch.
                int state = intent.getIntExtra("state", -1);
                String newState;
                switch (state)
                {
                    case 0:
                        if (Utils.DEBUG)
                            Log.e(TAG, "Headset is unplugged");
                        newState = "unplugged";
                        break;
                    case 1:
                        if (Utils.DEBUG)
                            Log.e(TAG, "Headset is plugged");
                        newState = "plugged";
                        break;
                    // Any other value, including the -1 used for a missing extra, is still sent as
                    // an empty state rather than dropped.
                    default:
                        Log.e(TAG, "I have no idea what the headset state is");
                        newState = "";
                }

                // Built only for the plug action, and the same string goes to both the state
                // attribute and the reported state.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("state", newState);
                    jsonObject.put("icon", SENSOR_ICON);
                    updateSensor(jsonObject, SENSOR_ICON, newState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
