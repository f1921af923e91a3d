/*
 * Reports battery charge, charging state, power source, health and related readings as a
 * battery-class sensor. The constructor optionally declares the MQTT attributes, then registers
 * BatteryStatusReceiver for ACTION_BATTERY_CHANGED on the context. Each broadcast is turned into a
 * JSON object whose state is the charge percentage and whose icon depends on level and charging,
 * and is sent via updateSensor. cleanup unregisters the receiver, tolerating a receiver that is
 * already unregistered.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatterySensor extends Sensor {

    private static final String TAG = Utils.makeTAG(BatterySensor.class);
    private static final String SENSOR_UOM = "%";
    private static final String SENSOR_NAME = "Battery Sensor";
    private static final String SENSOR_ID = "_battery";
    private static final String SENSOR_ICON = "mdi:battery";
    private static final int SENSOR_CLASS = 1;
    /**
     * Kept so cleanup can unregister the same receiver instance that the constructor registered.
     */
    private final BatteryStatusReceiver mReceiver;

    public BatterySensor(ISensorManager ISensorManager) {
        super(ISensorManager,
                DEVICE_CLASS.DEVICE_CLASS_BATTERY,
                SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, Sensor.UPDATE_MODE.MQTT)) {
            JSONArray sensorAttrs = new JSONArray();
            sensorAttrs.put("voltage")
                    .put("temperature")
                    .put("status")
                    .put("power")
                    .put("health")
                    .put("device_class")
                    .put("icon")
                    .put("charging_state")
                    .put("unit_of_measurement")
                    .put("technology");

            registerMQTTSensor(sensorAttrs);
        }
        mReceiver = new BatteryStatusReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registration and then on each change.
        mContext.registerReceiver(mReceiver, intentfilter);
    }

    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {
            @Override
            public boolean isAvailable(Context context) {
                return true;
            }

            @Override
            public Sensor getInstance(ISensorManager ISensorManager) {
                return new BatterySensor(ISensorManager);
            }

            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public void registerMobileApi(ISensorManager ISensorManager) {
                // Registers with an empty attribute object; values are filled in by the receiver's
                // first broadcast.
                JSONObject sensorObj = new JSONObject();

                ISensorManager.registerMobileAPISensor(sensorObj, DEVICE_CLASS.DEVICE_CLASS_BATTERY, SENSOR_ICON, SENSOR_NAME, "", SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM);
            }

            @Override
            public void updateSensorInformation(ISensorManager ISensorManager) {

            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                switch (updateMode) {
                    case MQTT:
                    case MOBILE_APP:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }
        };
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example when cleanup runs twice; the exception is logged instead
                // of propagating.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ie) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + ie.toString());
            }
        }
    }

    /**
     * Inner class so that onReceive can call the enclosing sensor's updateSensor with each parsed
     * broadcast.
     */
    private class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String intentAction = intent.getAction();
            if (Utils.DEBUG) Log.d(TAG, "onReceive intent = " + intentAction);
            if (Intent.ACTION_BATTERY_CHANGED.equals(intentAction)) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // Percentage example: level 45 and scale 50 give 45 / 50.0 * 100 = 90.0, which
                // Math.round keeps at 90 and which is stored as the float 90.0.
                float battery_level = Math.round(level / (float) scale * 100);
                JSONObject sensorObj = new JSONObject();

                try {
                    // Remains "unknown" for a missing status extra (-1) or any status not matched
                    // below.
                    String charging = "unknown";
                    switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            charging = "charging";
                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            charging = "discharging";
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            charging = "full";
                            break;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            charging = "not charging";
                            break;
                    }

                    // Remains "Unplugged" when the plugged extra is 0, missing, or a source not
                    // listed below.
                    String power = "Unplugged";
                    switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            power = "AC";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            power = "USB";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            power = "Wireless";
                            break;
                    }
                    // Remains empty when the health extra is missing or not one of the codes
                    // below.
                    String health = "";
                    switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            health = "cold";
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            health = "dead";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            health = "failure";
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            health = "good";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            health = "overheat";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            health = "over-voltage";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                            health = "unknown";
                            break;
                    }

                    // The charging icon set is used only for the exact state "charging"; full,
                    // discharging and not charging all use the plain level icon, with the level
                    // truncated to an int.
                    String mdi = charging.equals("charging") ? HassUtils.getBatteryMDICharging((int) battery_level) : HassUtils.getBatteryMDI((int) battery_level);
                    sensorObj.put("state", battery_level);
                    // The voltage extra is in millivolts; -1 mV means the extra was missing.
                    sensorObj.put("voltage", intent.getIntExtra("voltage", -1) + " mV");
                    // The temperature extra is in tenths of a degree Celsius, so 315 becomes
                    // "31.5" and a missing extra becomes "-0.1".
                    sensorObj.put("temperature", String.valueOf(intent.getIntExtra("temperature", -1) / 10F));
                    sensorObj.put("charging_state", charging);
                    sensorObj.put("power", power);
                    sensorObj.put("device_class", "battery");
                    sensorObj.put("unit_of_measurement", "%");
                    sensorObj.put("health", health);
                    // getStringExtra can return null, and JSONObject.put with a null value removes
                    // the key instead of storing it.
                    sensorObj.put("technology", intent.getStringExtra("technology"));
                    sensorObj.put("icon", mdi);
                    // The state text comes from the float, so a 90 percent charge is sent as
                    // "90.0".
                    updateSensor(sensorObj, mdi, String.valueOf(battery_level));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
