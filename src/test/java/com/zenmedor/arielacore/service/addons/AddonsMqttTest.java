/*
 * Robolectric tests of the MQTT addon against a real broker, reached with the Paho client.
 * mqttSettings writes the addon settings and enables sensor 1, whose publishes appear on the
 * battery topics, in the main and MQTT lists. battery() sends a sticky battery broadcast that
 * drives the publishes. States are observed either by a watcher subscribed on the broker or
 * through the stub's record of mqtt.publish calls, depending on the client setting. The last test
 * runs the service's credential check twice and collects both answers.
 */
package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addon 5: the MQTT addon, straight to mosquitto or through the server's mqtt.publish, and the
 * credential check of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonsMqttTest extends AddonsTestBase {
    /**
     * Battery sensor topic prefix; config is appended for the discovery topic and attributes for
     * the state topic.
     */
    private static final String BATTERY_TOPIC = "homeassistant/sensor/android_" + PHONE + "_battery/";

    private MqttClient watcher;
    /**
     * A concurrent map, because Paho runs the subscription callback on its own thread. It keeps
     * only the latest message per topic.
     */
    private final Map<String, MqttMessage> seen = new ConcurrentHashMap<>();

    @After
    public void closeWatcher() throws Exception {
        if (watcher != null) {
            // a retained state left on the broker would reach later runs
            watcher.publish(BATTERY_TOPIC + "attributes", new byte[0], 0, true);
            watcher.disconnect();
            // disconnect comes before close, since close needs a disconnected client.
            watcher.close();
        }
    }

    /**
     * client selects the path: 1 publishes from the built-in client to the broker and 0 goes
     * through the server, as the tests below show. unreachableBrokerFallsBackToTheServer replaces
     * the external address afterwards.
     */
    private void mqttSettings(String client, boolean retain) {
        Utils.setSharedBooleanValue(app, "setting_mqtt_enabled", true);
        Utils.setSharedValue(app, "setting_mqtt_client", client);
        Utils.setSharedBooleanValue(app, "setting_mqtt_retain", retain);
        Utils.setSharedValue(app, "setting_mqtt_local_address", BROKER);
        Utils.setSharedValue(app, "setting_mqtt_external_address", "tcp://192.0.2.1:1884");
        Utils.setSharedValue(app, "setting_mqtt_username", BROKER_USER);
        Utils.setSharedValue(app, "setting_mqtt_password", BROKER_PASSWORD);
        sensors("setting_active_main_sensors", 1);
        sensors("setting_active_mqtt_sensors", 1);
    }

    private MqttClient watch(String topic) throws Exception {
        // nanoTime makes the client id unique, since the broker would drop an older session that
        // shares an id.
        MqttClient c = new MqttClient(BROKER, "AddonsMqttTest-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(BROKER_USER);
        options.setPassword(BROKER_PASSWORD.toCharArray());
        c.connect(options);
        // Each message overwrites the previous one for its topic.
        c.subscribe(topic, (t, m) -> seen.put(t, m));
        return c;
    }

    private void battery(int level) {
        // Level on a scale of 100 with charging status. Sent sticky, so a receiver registered
        // later still gets the last value.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendStickyBroadcast(intent);
    }

    @Test
    public void builtInClientPublishesToTheBrokerAtTheLocalAddressWithRetain() throws Exception {
        // The phone is on the Wi-Fi network named as the server's home network.
        onHomeWifi("HomeNet");
        Utils.setSharedValue(app, "server_wifi_network_key", "HomeNet");
        mqttSettings("1", true);
        watcher = watch(BATTERY_TOPIC + "#");
        connect();
        // the battery sensor publishes each change; once the addon's client is on the broker the
        // state goes there
        int[] level = {40};
        // Each poll that finds no matching state raises the level by one and sends it again,
        // starting at 41. The check passes once a published state equals the last level sent.
        assertTrue(ArielaHost.idleUntil(() -> {
            MqttMessage m = seen.get(BATTERY_TOPIC + "attributes");
            if (m != null && new String(m.getPayload()).contains("\"state\":" + level[0])) {
                return true;
            }
            battery(++level[0]);
            ArielaHost.idle(200);
            return false;
        }, 10000));
        JSONObject state = new JSONObject(new String(seen.get(BATTERY_TOPIC + "attributes").getPayload()));
        // charging_state comes from the charging status in the broadcast.
        assertEquals("charging", state.getString("charging_state"));
        // kept by the broker: a new subscriber gets it as retained
        MqttClient late = watch(BATTERY_TOPIC + "attributes");
        seen.clear();
        assertTrue(ArielaHost.idleUntil(() -> seen.containsKey(BATTERY_TOPIC + "attributes"), 5000));
        // The broker kept the state, so the new subscriber receives it flagged as retained.
        assertTrue(seen.get(BATTERY_TOPIC + "attributes").isRetained());
        late.disconnect();
        late.close();
    }

    @Test
    public void clientZeroPublishesThroughTheServer() throws Exception {
        mqttSettings("0", false);
        connect();
        battery(50);
        // Through the server, the first mqtt.publish is the discovery config and the second is the
        // state.
        assertTrue(ArielaHost.idleUntil(() -> server.getMqttPublishes().size() >= 2, 10000));
        List<JSONObject> publishes = server.getMqttPublishes();
        JSONObject config = publishes.get(0);
        assertEquals(BATTERY_TOPIC + "config", config.getString("topic"));
        JSONObject discovery = new JSONObject(config.getString("payload"));
        assertEquals(BATTERY_TOPIC + "attributes", discovery.getString("state_topic"));
        assertEquals(BATTERY_TOPIC + "attributes", publishes.get(1).getString("topic"));
        assertEquals(50, new JSONObject(publishes.get(1).getString("payload")).getInt("state"));
        // retain is false because mqttSettings was called with false.
        assertFalse(publishes.get(1).getBoolean("retain"));
    }

    @Test
    public void unreachableBrokerFallsBackToTheServer() throws Exception {
        mqttSettings("1", false);
        int closed;
        // Opening and closing a server socket yields a port that nothing listens on.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        // The external address points at that closed port, yet the state must still reach the
        // server through mqtt.publish.
        Utils.setSharedValue(app, "setting_mqtt_external_address", "tcp://127.0.0.1:" + closed);
        connect();
        // Gives the failing broker connection time before the battery change is sent.
        ArielaHost.idle(1000);
        battery(33);
        assertTrue(ArielaHost.idleUntil(() -> server.getMqttPublishes().size() >= 2, 5000));
        JSONObject state = server.getMqttPublishes().get(1);
        assertEquals(BATTERY_TOPIC + "attributes", state.getString("topic"));
        assertEquals(33, new JSONObject(state.getString("payload")).getInt("state"));
    }

    @Test
    public void credentialCheckAnswersRightAndWrong() {
        ServiceClient client = connect();
        Boolean[] answers = new Boolean[2];
        // Two checks against the same broker, the second with a wrong password. Each answer goes
        // into its own slot.
        client.checkMQTTCredentials(BROKER, BROKER_USER, BROKER_PASSWORD, listener(answers, 0));
        client.checkMQTTCredentials(BROKER, BROKER_USER, "wrong", listener(answers, 1));
        assertTrue(ArielaHost.idleUntil(() -> answers[0] != null && answers[1] != null, 10000));
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }

    /**
     * Stores the answer in slot i of the array; null means no answer yet.
     */
    private static IMQTTSetupListener listener(Boolean[] answers, int i) {
        return new IMQTTSetupListener.Stub() {
            @Override
            public void onReceiveSetupInfo(boolean success) {
                answers[i] = success;
            }
        };
    }
}
