package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;

import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;
import com.zenmedor.arielacore.service.SensorsManager;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

/**
 * Builds the MQTT instructions shown for a phone sensor: the server configuration of an MQTT
 * sensor that reads the same topics the sensor publishes to, for servers that do not use MQTT
 * discovery, and the command topic of the sensors that listen for one.
 */
public final class MQTTSensorConfigInfo {

    private MQTTSensorConfigInfo() {
    }

    /**
     * Empty when the id has no sensor or the sensor has nothing on MQTT. The topics are built as
     * Sensor builds them: "android_" + lowercased tracking name + the sensor's id suffix, under the
     * discovery prefix.
     */
    public static String getSensorConfiguration(Context context, int sensorID) {
        ISensorRegistration registration = SensorsManager.getRegistrationById(sensorID);
        String suffix = getTopicSuffix(sensorID);
        if (registration == null || suffix == null) {
            return "";
        }
        String trackingName = Utils.getTrackingName(context).toLowerCase();
        String discoveryTopic = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");
        String objectId = "android_" + trackingName + suffix;
        String name = trackingName + " " + registration.getName().trim();

        StringBuilder builder = new StringBuilder();
        if (sensorID == SensorsAddon.SENSOR_TTS) {
            // The TTS sensor publishes no state: it speaks what arrives on its topic.
            appendCommand(builder, "To make the phone speak a text, publish the text to:",
                    discoveryTopic + "/tts/" + objectId + "/tts", "Hello");
            return builder.toString();
        }

        String stateTopic = discoveryTopic + "/sensor/" + objectId + "/attributes";
        builder.append("sensor:\n");
        builder.append("  - platform: mqtt\n");
        builder.append("    name: \"").append(name).append("\"\n");
        builder.append("    state_topic: \"").append(stateTopic).append("\"\n");
        builder.append("    value_template: \"{{ value_json.state }}\"\n");
        builder.append("    ").append(Utils.getJSONAttributesTopic(context))
                .append(": \"").append(stateTopic).append("\"\n");
        String uom = getUnitOfMeasurement(sensorID);
        if (!TextUtils.isEmpty(uom)) {
            builder.append("    unit_of_measurement: \"").append(uom).append("\"\n");
        }
        if (sensorID == SensorsAddon.SENSOR_APPS) {
            builder.append("\n");
            appendCommand(builder, "To start an app, publish its package name to:",
                    discoveryTopic + "/sensor/" + objectId + "/startapp", "com.example.app");
        }
        return builder.toString();
    }

    private static void appendCommand(StringBuilder builder, String text, String topic, String payload) {
        builder.append("# ").append(text).append("\n");
        builder.append("# ").append(topic).append("\n");
        builder.append("service: mqtt.publish\n");
        builder.append("data:\n");
        builder.append("  topic: \"").append(topic).append("\"\n");
        builder.append("  payload: \"").append(payload).append("\"\n");
    }

    /**
     * The SENSOR_ID of each sensor class in service/sensors, which its topics end with. Null for an
     * id with no sensor.
     */
    private static String getTopicSuffix(int sensorID) {
        switch (sensorID) {
            case SensorsAddon.SENSOR_BATTERY:
                return "_battery";
            case SensorsAddon.SENSOR_STEP_COUNTER:
                return "_steps";
            case SensorsAddon.SENSOR_WIFI:
                return "_wifi";
            case SensorsAddon.SENSOR_CALL_STATE:
                return "_callstate";
            case SensorsAddon.SENSOR_AMBIENT_TEMP:
                return "_ambienttemp";
            case SensorsAddon.SENSOR_PRESSURE:
                return "_pressure";
            case SensorsAddon.SENSOR_BLUETOOTH:
                return "_bluetooth";
            case SensorsAddon.SENSOR_RELATIVE_HUMIDITY:
                return "_humidity";
            case SensorsAddon.SENSOR_APPS:
                return "_apps";
            case SensorsAddon.SENSOR_TTS:
                return "_tts";
            case SensorsAddon.SENSOR_ARIELA_AVAILABILITY:
                return "_availability";
            case SensorsAddon.SENSOR_HFP_STATUS:
                return "_hfp";
            case SensorsAddon.SENSOR_A2DP_STATUS:
                return "_a2dp";
            case SensorsAddon.SENSOR_WEAR_BATTERY:
                return "_wear_battery";
            case SensorsAddon.SENSOR_HEART_RATE:
                return "_heart_rate";
            case SensorsAddon.SENSOR_WEAR_HEART_RATE:
                return "_wear_heart_rate";
            case SensorsAddon.SENSOR_ACCELEROMETER:
                return "_accelerometer";
            case SensorsAddon.SENSOR_PROXIMITY:
                return "_proximity";
            case SensorsAddon.SENSOR_SPEECH_RECOGNIZER:
                // the speech recognizer publishes under the same suffix as the TTS sensor
                return "_tts";
            case SensorsAddon.SENSOR_HEADSET:
                return "_headset";
            default:
                return null;
        }
    }

    /**
     * The SENSOR_UOM of each sensor class; empty where the sensor has none.
     */
    private static String getUnitOfMeasurement(int sensorID) {
        switch (sensorID) {
            case SensorsAddon.SENSOR_BATTERY:
            case SensorsAddon.SENSOR_WEAR_BATTERY:
            case SensorsAddon.SENSOR_RELATIVE_HUMIDITY:
                return "%";
            case SensorsAddon.SENSOR_STEP_COUNTER:
                return "steps";
            case SensorsAddon.SENSOR_AMBIENT_TEMP:
                return "°C";
            case SensorsAddon.SENSOR_PRESSURE:
                return "hPa";
            case SensorsAddon.SENSOR_HEART_RATE:
            case SensorsAddon.SENSOR_WEAR_HEART_RATE:
                return "bpm";
            case SensorsAddon.SENSOR_PROXIMITY:
                return "cm";
            default:
                return "";
        }
    }
}
