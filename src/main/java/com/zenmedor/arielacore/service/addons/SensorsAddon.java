/*
 * Keeps the active device sensors in a map keyed by sensor id and serves as their ISensorManager.
 * A websocket connection tries to enable every id from 1 to 31 through enableServiceSubAddon,
 * which builds a sensor from its SensorsManager registration when the settings allow it.
 * Disconnect and cleanup clean up every sensor and drop them all. Incoming intents and MQTT
 * messages are passed to each active sensor in id order. Sensors call back into this class to
 * register, update and publish through Utils and the state machine, and every access to the map
 * holds its lock.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.SensorsManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorsAddon extends AbstractAddon implements ISensorManager {

    private static final String TAG = Utils.makeTAG(SensorsAddon.class);

    public static final int SENSOR_DEFAULT = 0;
    public static final int SENSOR_BATTERY = 1;
    public static final int SENSOR_LIGHT = 2;
    public static final int SENSOR_STEP_COUNTER = 3;
    public static final int SENSOR_WIFI = 4;
    public static final int SENSOR_CALL_STATE = 5;
    public static final int SENSOR_AMBIENT_TEMP = 6;
    public static final int SENSOR_PRESSURE = 7;
    public static final int SENSOR_BLUETOOTH = 8;
    public static final int SENSOR_RELATIVE_HUMIDITY = 9;
    public static final int SENSOR_SCREEN = 10;
    public static final int SENSOR_APPS = 11;
    public static final int SENSOR_NFC = 12;
    public static final int SENSOR_FRONT_CAMERA = 13;
    public static final int SENSOR_BACK_CAMERA = 14;
    public static final int SENSOR_TTS = 15;
    public static final int SENSOR_NEXT_ALARM = 16;
    public static final int SENSOR_ARIELA_AVAILABILITY = 17;
    public static final int SENSOR_HFP_STATUS = 18;
    public static final int SENSOR_A2DP_STATUS = 19;
    public static final int SENSOR_WIFI_RTT = 20;
    public static final int SENSOR_NOTIFICATION_GRABBER = 21;
    public static final int SENSOR_WEAR_BATTERY = 22;
    public static final int SENSOR_HEART_RATE = 23;
    public static final int SENSOR_WEAR_HEART_RATE = 24;
    public static final int SENSOR_ACCELEROMETER = 25;
    public static final int SENSOR_PROXIMITY = 26;
    public static final int SENSOR_SPEECH_RECOGNIZER = 27;
    public static final int SENSOR_MOTION_DETECTOR = 28;
    public static final int SENSOR_MICROPHONE = 29;
    public static final int SENSOR_HEADSET = 30;
    public static final int SENSOR_CONNECTIVITY = 31;
    /**
     * Exclusive upper bound: every loop here runs from SENSOR_DEFAULT + 1 to 31, so an id at or
     * above this value is never enabled, notified or cleaned up by those loops.
     */
    public static final int SENSOR_LAST_SENSOR = 32;

    /**
     * Active sensors by id; a missing key means the sensor is off. Every access synchronizes on
     * the map itself.
     */
    private final Map<Integer, Sensor> mSensors;

    public SensorsAddon(ArielaStateMachine service) {
        super(service);
        mSensors = new LinkedHashMap<>();
    }

    @Override
    public void cleanup() {
        if(Utils.DEBUG) Log.d(TAG, "cleanup: called");
        clearSensors();
    }


    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public void onEntitiesAvailable() {

    }

    @Override
    public void onEntityUpdated(String data) {

    }

    @Override
    public void onWebsocketConnected() {
        if(Utils.DEBUG) Log.d(TAG, "onWebsocketConnected");
        initSensors();
    }

    @Override
    public void onWebsocketDisconnected() {
        if(Utils.DEBUG) Log.d(TAG, "onWebsocketDisconnected");
        clearSensors();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void initSensors() {
        // Ids that are already active make enableServiceSubAddon return false, so calling this
        // again keeps the existing instances.
        for (int x = SENSOR_DEFAULT + 1; x < SENSOR_LAST_SENSOR; x++) {
            enableServiceSubAddon(true, x);
        }
    }

    @Override
    public boolean enableServiceSubAddon(boolean enable, int subaddon) {
        synchronized (mSensors) {
            Sensor sensor = mSensors.get(subaddon);
            if (!enable) {
                if(sensor != null)
                    sensor.cleanup();
                mSensors.remove(subaddon);
                return true;
            }
            if (sensor != null) {
                Log.e(TAG, "enableSensor: addon = " + subaddon + " is already init");
                return false;
            }

            Log.e(TAG, "enableServiceSubAddon: subaddon = " + subaddon);
            ISensorRegistration registration = SensorsManager.getRegistrationById(subaddon);
            if (registration == null) {
                Log.e(TAG, "enableServiceSubAddon: null registration");
                return false;
            }

            if (!getSensorEnabled(subaddon, Sensor.UPDATE_MODE.UNKNOWN)) {
                return false;
            }
            mSensors.put(subaddon, registration.getInstance(this));
            return true;
        }
    }

    private void clearSensors() {
        synchronized (mSensors) {
            // Each active sensor's cleanup runs before the map is emptied, under the same lock
            // that enabling uses.
            for (int x = SENSOR_DEFAULT + 1; x < SENSOR_LAST_SENSOR; x++) {
                Sensor sensor = mSensors.get(x);
                if (sensor != null) {
                    sensor.cleanup();
                }
            }
            mSensors.clear();
        }
    }

    public void updateFromIntent(Intent intent) {
        synchronized (mSensors) {
            // Every active sensor receives the same intent, in ascending id order.
            for (int x = SENSOR_DEFAULT + 1; x < SENSOR_LAST_SENSOR; x++) {
                Sensor sensor = mSensors.get(x);
                if (sensor != null) {
                    sensor.onUpdateIntentReceived(intent);
                }
            }
        }
    }

    @Override
    public void onMQTTTopicReceived(String topic, String message) {
        synchronized (mSensors) {
            for (int x = SENSOR_DEFAULT + 1; x < SENSOR_LAST_SENSOR; x++) {
                Sensor sensor = mSensors.get(x);
                if (sensor != null) {
                    sensor.onMQTTTopicReceived(topic, message);
                }
            }
        }
    }

    @Override
    public void registerMobileAPISensor(JSONObject attributes, Sensor.DEVICE_CLASS device_class,
                                        String icon, String name, String state,
                                        Sensor.SENSOR_TYPE sensor_type, String unique_id,
                                        String unit_of_measurement) {
        Utils.registerMobileAPISensor(mService.getContext(), attributes, device_class.getDeviceClass(),
                icon, name, state, sensor_type.getSensorType(), unique_id, unit_of_measurement);
    }

    @Override
    public void registerMQTTSensor(JSONArray mqttAttributes) {
    }

    @Override
    public boolean publishMQTTData(String message, JSONObject json) {
        // true only means mService was present and the call was made; whether the publish itself
        // worked is not reported.
        if (mService != null) {
            mService.publishMQTTData(message, json);
            return true;
        }
        return false;
    }

    @Override
    public boolean publishMQTTData(String message, byte[] payload) {
        if (mService != null) {
            mService.publishMQTTData(message, payload);
            return true;
        }
        return false;
    }

    @Override
    public boolean updateMobileAppSensor(Context context, String icon, String state,
                                         JSONObject attributes, Sensor.SENSOR_TYPE sensor_type,
                                         String uniqueId) {
        // Always reports true, and passes Utils the caller's context rather than the service's.
        Utils.updateMobileAppSensor(context, icon, state, attributes, sensor_type, uniqueId);
        return true;
    }

    @Override
    public String getTrackingName() {
        return Utils.getTrackingName(mService.getContext());
    }

    @Override
    public boolean getSensorEnabled(int sensor, Sensor.UPDATE_MODE mode) {
        // Each mode checks its own settings list. UNKNOWN, which is used when enabling, needs the
        // main list plus at least one of the two transport lists; for example main on, mobile app
        // off and MQTT on gives true.
        switch (mode) {
            case MOBILE_APP:
                return Utils.isSensorEnabled(mService.getContext(),
                        "setting_active_mobile_app_sensors", sensor);
            case MQTT:
                return Utils.isSensorEnabled(mService.getContext(),
                        "setting_active_mqtt_sensors", sensor);
            case UNKNOWN:
                return Utils.isSensorEnabled(mService.getContext(),
                        "setting_active_main_sensors", sensor) &&
                        (Utils.isSensorEnabled(mService.getContext(),
                                "setting_active_mobile_app_sensors", sensor) ||
                        Utils.isSensorEnabled(mService.getContext(),
                                "setting_active_mqtt_sensors", sensor));
        }
        return false;
    }

    @Override
    public String getJSONAttributesTopic() {
        return Utils.getJSONAttributesTopic(mService.getContext());
    }

    @Override
    public String getMQTTDiscoveryTopic() {
        // Falls back to "homeassistant" when the discovery setting is unset.
        return Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_discovery", "homeassistant");
    }
}
