/*
 * Services a Sensor calls back into: its context, tracking name, and topic settings read at
 * construction, and per-class enable checks for each update mode. It also provides the two
 * delivery paths, publishing to MQTT topics and registering or updating mobile-app sensors.
 */
package com.zenmedor.arielacore.sensorapi.interfaces;

import android.content.Context;

import com.zenmedor.arielacore.sensorapi.Sensor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * external sensor manager interface
 */

public interface ISensorManager {

    Context getContext();
    void registerMobileAPISensor(JSONObject attributes, Sensor.DEVICE_CLASS deviceClass, String icon, String name, String state, Sensor.SENSOR_TYPE sensorType, String uniqueId, String uom);
    boolean updateMobileAppSensor(Context context, String icon, String state, JSONObject attributes, Sensor.SENSOR_TYPE sensorType, String sensorID);
    boolean publishMQTTData(String topic, JSONObject data);
    boolean publishMQTTData(String topic, byte[] data);
    String getTrackingName();
    void registerMQTTSensor(JSONArray attrs);
    String getJSONAttributesTopic();
    String getMQTTDiscoveryTopic();
    /**
     * Sensor.updateSensor asks this once per mode, passing its sensor class as the id.
     */
    boolean getSensorEnabled(int id, Sensor.UPDATE_MODE update_mode);
}
