/*
 * Drives the sensors addon end to end. Stored id lists switch sensors on in the main list and on a
 * reporting path. The test then feeds Android inputs (a sticky battery broadcast, Wi-Fi info, step
 * events, a server event, a broker message). It reads what reaches the stub server's MQTT record
 * or webhook log, TextToSpeech, or the started activities. MQTT output is looked up by topic under
 * TOPIC, with a /config and an /attributes topic for each sensor suffix.
 */
package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.SensorsManager;
import com.zenmedor.host.ArielaHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Addon 6: the phone sensors SensorsManager registers, switched on per sensor, over MQTT discovery
 * or the mobile_app webhook; and what arrives on their topics.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonsSensorsTest extends AddonsTestBase {
    /**
     * Prefix of every per-sensor topic; a suffix such as _battery, then /config or /attributes,
     * completes it.
     */
    private static final String TOPIC = "homeassistant/sensor/android_" + PHONE;

    /**
     * Turns MQTT on with client "0" and no broker address, so publishes land in
     * server.getMqttPublishes; callers set the main list themselves.
     */
    private void mqttThroughServer(int... ids) {
        Utils.setSharedBooleanValue(app, "setting_mqtt_enabled", true);
        Utils.setSharedValue(app, "setting_mqtt_client", "0");
        sensors("setting_active_mqtt_sensors", ids);
    }

    private void battery(int level) {
        // Sent sticky, so a receiver registered after this call still gets the last value. Scale
        // 100 makes the level a percentage, so 77 reads back as state 77, and USB plugging is
        // asserted back as power USB.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendStickyBroadcast(intent);
    }

    private JSONObject published(String topic) throws Exception {
        // Returns the payload of the first publish on the topic, parsed as JSON, or null when
        // there was none. Later publishes on the same topic are not looked at.
        for (JSONObject p : server.getMqttPublishes()) {
            if (topic.equals(p.getString("topic"))) {
                return new JSONObject(p.getString("payload"));
            }
        }
        return null;
    }

    @Test
    public void switchedOnSensorsPublishDiscoveryAndState() throws Exception {
        // bluetooth (8) is on in the main list only: no way to report, so no sensor
        sensors("setting_active_main_sensors", 1, 3, 4, 8, 17);
        mqttThroughServer(1, 3, 4, 17);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(steps);
        // Stores today as the reset day and 100 as the reading at reset: a later reading of 150
        // must then report 150 - 100 = 50 steps.
        Utils.setSharedValue(app, "SETTING_STEP_COUNTER_RESET_TIME", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        Utils.setSharedValue(app, "SETTING_STEP_COUNTER_RESET_VALUE", "100");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setRssi(-50);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        connect();
        battery(77);
        // The Wi-Fi state change prompts a report carrying the SSID and RSSI set on the WifiInfo
        // above.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        String[] ids = {"_battery", "_wifi", "_availability"};
        // Waits up to ten seconds for both topics of each of the three sensors. JSON errors are
        // rethrown unchecked because the supplier cannot throw checked exceptions.
        assertTrue(ArielaHost.idleUntil(() -> {
            try {
                for (String id : ids) {
                    if (published(TOPIC + id + "/config") == null || published(TOPIC + id + "/attributes") == null) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000));
        for (String id : ids) {
            // Each discovery config points its state_topic at the attributes topic, where the
            // state and the extra fields arrive together.
            assertEquals(TOPIC + id + "/attributes", published(TOPIC + id + "/config").getString("state_topic"));
        }
        assertEquals(77, published(TOPIC + "_battery/attributes").getInt("state"));
        assertEquals("USB", published(TOPIC + "_battery/attributes").getString("power"));
        JSONObject wifi = published(TOPIC + "_wifi/attributes");
        assertEquals("enabled", wifi.getString("state"));
        assertEquals("HomeNet", wifi.getString("ssid"));
        assertEquals(-50, wifi.getInt("rssi"));
        // The availability state is a local time to the minute, with no seconds and a four-digit
        // numeric offset.
        assertTrue(published(TOPIC + "_availability/attributes").getString("state").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d[+-]\\d{4}"));
        assertEquals(null, published(TOPIC + "_bluetooth/config"));

        // steps count from the reading stored earlier today
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{150}).setTimestamp(1).build());
        // optString is used here because getString's checked exception cannot be thrown inside the
        // lambda.
        assertTrue(ArielaHost.idleUntil(() -> server.getMqttPublishes().stream()
                .anyMatch(p -> (TOPIC + "_steps/attributes").equals(p.optString("topic"))), 5000));
        assertEquals(50, published(TOPIC + "_steps/attributes").getInt("state"));
    }

    @Test
    public void mobileAppSensorsUpdateThroughTheWebhook() throws Exception {
        // Here the sensor reports through the mobile_app webhook only; MQTT stays off, so nothing
        // may reach the MQTT record.
        sensors("setting_active_main_sensors", 1);
        sensors("setting_active_mobile_app_sensors", 1);
        connect();
        // the device registration of the connect gives the webhook
        assertTrue(ArielaHost.idleUntil(() ->
                !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty(), 5000));
        // Sent only after the webhook id is stored, so this level is the one expected in the first
        // update_sensor_states body.
        battery(64);
        assertTrue(ArielaHost.idleUntil(() -> !server.getWebhookBodies("update_sensor_states").isEmpty(), 5000));
        JSONObject data = server.getWebhookBodies("update_sensor_states").get(0).getJSONObject("data");
        assertEquals("mobile_app_" + PHONE + "_battery", data.getString("unique_id"));
        // The state arrives as a string with a decimal part: level 64 becomes "64.0".
        assertEquals("64.0", data.getString("state"));
        assertEquals("sensor", data.getString("type"));
        assertTrue(data.getString("icon").startsWith("mdi:battery"));
        assertTrue(server.getMqttPublishes().isEmpty());
    }

    @Test
    public void serverMqttPublishEventReachesTheTtsSensor() throws Exception {
        sensors("setting_active_main_sensors", 15);
        mqttThroughServer(15);
        connect();
        // A call_service event for mqtt.publish on the TTS sensor's topic. The addon takes it from
        // the server's event stream and speaks the payload, with no broker involved.
        JSONObject data = new JSONObject().put("domain", "mqtt").put("service", "publish")
                .put("service_data", new JSONObject()
                        .put("topic", "homeassistant/tts/android_" + PHONE + "_tts/tts")
                        .put("payload", "Dinner is ready"));
        server.fireEvent("call_service", data);
        // The last TextToSpeech instance is null until the addon creates one, hence the null check
        // before reading its spoken text.
        assertTrue(ArielaHost.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && "Dinner is ready".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()), 5000));
    }

    @Test
    public void brokerMessageOnStartAppTopicStartsTheApp() throws Exception {
        sensors("setting_active_main_sensors", 11);
        sensors("setting_active_mqtt_sensors", 11);
        Utils.setSharedBooleanValue(app, "setting_mqtt_enabled", true);
        // Client "1" with the external broker and its credentials, so the addon subscribes on the
        // real broker at BROKER.
        Utils.setSharedValue(app, "setting_mqtt_client", "1");
        Utils.setSharedValue(app, "setting_mqtt_external_address", BROKER);
        Utils.setSharedValue(app, "setting_mqtt_username", BROKER_USER);
        Utils.setSharedValue(app, "setting_mqtt_password", BROKER_PASSWORD);
        connect();
        // A second client on that broker plays the sender; the nanoTime suffix keeps its client id
        // apart from other runs.
        MqttClient phone = new MqttClient(BROKER, "AddonsSensorsTest-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(BROKER_USER);
        options.setPassword(BROKER_PASSWORD.toCharArray());
        phone.connect(options);
        Intent[] started = new Intent[1];
        try {
            // sent until the addon's client has subscribed
            assertTrue(ArielaHost.idleUntil(() -> {
                try {
                    // The message is QoS 0 and not retained, so one sent before the addon
                    // subscribes is lost. It is sent again on each pass, with a 200 ms idle for
                    // the app to act.
                    phone.publish(TOPIC + "_apps/startapp", app.getPackageName().getBytes(), 0, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                ArielaHost.idle(200);
                return (started[0] = shadowOf(app).getNextStartedActivity()) != null;
            }, 10000));
        } finally {
            // Disconnected and closed even when the wait fails, so the broker connection does not
            // outlive the test.
            phone.disconnect();
            phone.close();
        }
        assertEquals("com.zenmedor.ariela.ArielaSplashActivity", started[0].getComponent().getClassName());
        // the installed apps went out as the sensor's state
        JSONObject apps = published(TOPIC + "_apps/attributes");
        assertNotNull(apps);
        // apps_count must agree with the number of entries in apps_names.
        assertEquals(apps.getJSONArray("apps_names").length(), apps.getInt("apps_count"));
    }

    @Test
    public void everyRegisteredSensorStartsAndPublishesItsDiscovery() {
        // Ids run from 1 to SENSOR_LAST_SENSOR - 1; with SENSOR_LAST_SENSOR at 5, say, the array
        // would hold 1, 2, 3, 4.
        int[] all = new int[SensorsAddon.SENSOR_LAST_SENSOR - 1];
        for (int i = 0; i < all.length; i++) {
            all[i] = i + 1;
        }
        sensors("setting_active_main_sensors", all);
        mqttThroughServer(all);
        connect();
        // all but the TTS sensor, which only listens
        int expected = SensorsManager.getAvailableSensors().size() - 1;
        Set<String> configs = new HashSet<>();
        // Distinct config topics are gathered across passes. The wait ends once the expected count
        // is reached, and the assert below then catches any extra topic.
        assertTrue(ArielaHost.idleUntil(() -> {
            for (JSONObject p : server.getMqttPublishes()) {
                if (p.optString("topic").endsWith("/config")) {
                    configs.add(p.optString("topic"));
                }
            }
            return configs.size() >= expected;
        }, 5000));
        assertEquals(expected, configs.size());
    }
}
