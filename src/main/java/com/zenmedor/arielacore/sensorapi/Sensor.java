/*
 * Base class for a device sensor published to Home Assistant over MQTT discovery, through the
 * mobile-app API, or both. The constructor reads the context, tracking name, and topic settings
 * once from an ISensorManager, and every publish or registration is delegated back to that
 * manager. A subclass registers itself, then calls updateSensor with attributes, icon and state.
 * updateSensor checks per update mode whether the sensor's class is enabled before sending.
 */
package com.zenmedor.arielacore.sensorapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Sensor {

    public enum UPDATE_MODE {
        MQTT,
        MOBILE_APP,
        UNKNOWN
    }

    public enum DEVICE_CLASS {
        // a sensor whose state is text: registered without a device class
        DEVICE_CLASS_NONE(null),
        DEVICE_CLASS_BATTERY("battery"),
        DEVICE_CLASS_HUMIDITY("humidity"),
        DEVICE_CLASS_ILLUMINANCE("illuminance"),
        DEVICE_CLASS_SIGNAL_STRENGTH("signal_strength"),
        DEVICE_CLASS_TEMPERATURE("temperature"),
        DEVICE_CLASS_TIMESTAMP("timestamp"),
        DEVICE_CLASS_PRESSURE("pressure"),
        DEVICE_CLASS_POWER("power");

        private final String mDeviceType;

        DEVICE_CLASS(String type) {
            mDeviceType = type;
        }

        public String getDeviceClass() {
            return mDeviceType;
        }
    }

    public enum SENSOR_TYPE {
        ATTR_SENSOR_TYPE_BINARY_SENSOR("binary_sensor"),
        ATTR_SENSOR_TYPE_SENSOR("sensor");

        private final String mSensorType;

        SENSOR_TYPE(String type) {
            mSensorType = type;
        }

        public String getSensorType() {
            return mSensorType;
        }
    }

    protected Context mContext;
    private static final String TAG = Utils.makeTAG(Sensor.class);

    private final SENSOR_TYPE mSensorType;
    private final DEVICE_CLASS mDeviceClass;
    private final String mSensorName;

    private final String mSensorID;
    private final String mSensorUOM;
    /**
     * Numeric class the manager uses to decide per update mode whether this sensor is enabled;
     * classes 13 and 14 also switch discovery to cameras.
     */
    private final int  mSensorClass;
    protected final ISensorManager mSensorManagerAPI;
    protected final String mDiscoveryTopic;
    protected final String mJSONAttributes;

    /**
     * The manager and its tracking name must be non-null, since the name is lowercased here. For
     * example, tracking name "Tab" and name "Battery" give the sensor name "tab Battery".
     */
    public Sensor(ISensorManager mSensorManagerAPI, DEVICE_CLASS deviceClass, String name, SENSOR_TYPE  type, String id, String uom, int sensorClass) {
        this.mSensorManagerAPI = mSensorManagerAPI;
        mDeviceClass = deviceClass;
        mSensorName = mSensorManagerAPI.getTrackingName().toLowerCase() + " " + name;
        mSensorType = type;
        mSensorID = id;
        mSensorUOM = uom;
        mSensorClass = sensorClass;

        mContext = mSensorManagerAPI.getContext();
        mJSONAttributes = mSensorManagerAPI.getJSONAttributesTopic();
        mDiscoveryTopic = mSensorManagerAPI.getMQTTDiscoveryTopic();
    }
    public abstract void cleanup();
    public void onMQTTTopicReceived(String topic, String message) { }
    public void onUpdateIntentReceived(Intent intent) { }

    protected void registerMQTTSensor(JSONArray attrs)  {
        // For example, tracking name "Tab", id "7" and discovery topic "ha" give extendedID
        // "android_tab7", a discovery path of "ha/sensor/android_tab7/config", and an attributes
        // path of "ha/sensor/android_tab7/attributes". updateSensor builds the same name, so the
        // two must change together.
        String extendedID = "android_" + mSensorManagerAPI.getTrackingName().toLowerCase() + mSensorID;
        String discoveryPath = mDiscoveryTopic + "/sensor/" + extendedID + "/config";
        String statePath = mDiscoveryTopic + "/sensor/" + extendedID + "/";
        String attributesPath  = statePath + "attributes";

        JSONObject discoveryJSON = new JSONObject();
        try {
            discoveryJSON.put("name", mSensorName);

            // sensor classes 13 and 14 are published as MQTT cameras
            if(mSensorClass == 14 || mSensorClass == 13) {
                discoveryJSON.put("topic", mDiscoveryTopic + "/camera/"+extendedID);
                discoveryPath = mDiscoveryTopic + "/camera/" + extendedID + "/config";
            }
            else {
                // The state is read from the same attributes message: Home Assistant applies the
                // template to extract its state field, so updates need a "state" key in their
                // JSON.
                discoveryJSON.put("state_topic", attributesPath);
                discoveryJSON.put("value_template", "{{ value_json.state }}");
                // The key name comes from the manager's getJSONAttributesTopic setting.
                discoveryJSON.put(mJSONAttributes, attributesPath);
            }

            if(mSensorClass == 14 || mSensorClass == 13) {
                Log.e(TAG, "registerMQTTSensor: discovery = " + discoveryJSON.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Publishing happens even after a JSONException, with whatever keys were put before it.
        publishMQTTData(discoveryPath, discoveryJSON);
    }

    protected void publishMQTTData(String discovery, JSONObject discoveryJSON) {
        mSensorManagerAPI.publishMQTTData(discovery, discoveryJSON);
    }

    protected void publishMQTTData(String discovery, byte[] data) {
        mSensorManagerAPI.publishMQTTData(discovery, data);
    }

    protected void registerMobileAPISensor(JSONObject attrs, DEVICE_CLASS deviceClass, String icon, String name, String state,
                                           SENSOR_TYPE type, String sensor_uid, String uom) {
        mSensorManagerAPI.registerMobileAPISensor(attrs, deviceClass, icon, name, state, type, sensor_uid, uom);
    }

    /**
     * Each mode is checked independently, so one call can publish to MQTT, update the mobile app,
     * both, or neither. The MQTT path sends the whole attrs object to the attributes topic that
     * registerMQTTSensor advertised.
     */
    protected void updateSensor(JSONObject attrs, String icon, String state) {
        if (mSensorManagerAPI.getSensorEnabled(mSensorClass, UPDATE_MODE.MQTT)) {
            String mqttSensorName = "android_" + mSensorManagerAPI.getTrackingName().toLowerCase() + mSensorID;
            publishMQTTData(mDiscoveryTopic + "/sensor/" + mqttSensorName + "/attributes", attrs);
        }
        if (mSensorManagerAPI.getSensorEnabled(mSensorClass, UPDATE_MODE.MOBILE_APP)) {
            updateMobileAppSensor(icon, state, attrs);
        }
    }

    protected void updateMobileAppSensor(String icon, String state, JSONObject attrs) {
        // The manager receives the sensor type and the raw id (not the "android_" name), so
        // mobile-app updates are keyed differently from MQTT topics.
        mSensorManagerAPI.updateMobileAppSensor(mContext, icon, state, attrs, mSensorType, mSensorID);
    }

    public String getSensorType() {
        return mSensorType.getSensorType();
    }

    public String getDeviceClass() {
        // Returns null for DEVICE_CLASS_NONE.
        return mDeviceClass.getDeviceClass();
    }

    public String getSensorName() {
        return mSensorName;
    }

    public String getSensorID() {
        return mSensorID;
    }

    public String getSensorUOM() {
        return mSensorUOM;
    }
}
