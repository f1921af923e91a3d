/*
 * Exercises three settings screens reached from the dashboard, each against the server stub with a
 * 411x1200 dp screen configuration. The MQTT test enters broker credentials twice and checks that
 * only a successful connection check saves them and registers the MQTT addon. The two list tests
 * use leaveOut to untick one entity and check the stored JSON exclusion list. They then confirm
 * the entity is missing from what a consumer receives: the sheet opened by the quick settings
 * tile, and the entity list sent to a connected watch.
 */
package com.zenmedor.ariela.fragments;

import static com.zenmedor.ariela.ScreensFromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.service.ArielaQuickSettingsService;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.wearable.WearableArielaService;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** From the settings screen: MQTT client setup (fragment 6), quick-launch (13) and watch (14) items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class MqttLaunchItemsTest {
    /**
     * Broker address typed into the form; the saved address is compared against it verbatim.
     */
    private static final String BROKER = "tcp://127.0.0.1:1884";
    private HassServerStub server;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        // Each test starts from a dashboard already connected to the stub, launched by the shared
        // ScreensFromStart helper.
        dashboard = dashboard(server);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void mqttSetupChecksCredentialsSavesAndEnablesAddon() {
        // the MQTT addon runs for the sensors sent over MQTT with the built-in client
        Utils.setSharedValue(dashboard, "setting_active_mqtt_sensors", "[\"1\"]");
        // Both preferences are set before the screen opens, since the addon assertions below run
        // against them.
        Utils.setSharedBooleanValue(dashboard, "setting_mqtt_enabled", true);
        Activity screen = fromSettings(dashboard, R.string.prefs_mqtt_broker);

        // The wrong password comes first: the failure must leave the address unsaved and addon(5)
        // still null.
        enter(screen, BROKER, "ariela", "wrong-password");
        awaitText(screen, screen.getString(R.string.mqtt_connection_failed));
        assertEquals("", Utils.getSharedStringValue(screen, "setting_mqtt_local_address", ""));
        assertNull(addon(5));
        // Dismisses the failure dialog so the second attempt starts from the form.
        click(screen, screen.getString(R.string.ok_text));

        enter(screen, BROKER, "ariela", "ariela-mqtt");
        awaitText(screen, screen.getString(R.string.mqtt_connection_succeeded));
        // All three fields are stored only after the check succeeds, and addon(5) then holds an
        // MQTTAddon.
        assertEquals(BROKER, Utils.getSharedStringValue(screen, "setting_mqtt_local_address", ""));
        assertEquals("ariela", Utils.getSharedStringValue(screen, "setting_mqtt_username", ""));
        assertEquals("ariela-mqtt", Utils.getSharedStringValue(screen, "setting_mqtt_password", ""));
        assertTrue(addon(5) instanceof MQTTAddon);
    }

    /**
     * Fills the three form fields, then taps the button found by its literal label, Check
     * connection.
     */
    private static void enter(Activity screen, String address, String user, String password) {
        ((EditText) screen.findViewById(R.id.localIpEntry)).setText(address);
        ((EditText) screen.findViewById(R.id.usernameEntry)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordEntry)).setText(password);
        click(screen, "Check connection");
    }

    @Test
    public void quickLaunchLeavesOutExcludedEntities() throws Exception {
        Activity screen = fromSettings(dashboard, R.string.prefs_quick_launch_items);
        // shown is the adapter count after the tap, which still includes the unticked entity.
        int shown = leaveOut(screen, "Coffee Maker");
        // The expected value is a JSON array holding just the excluded id, compared in its string
        // form.
        assertEquals(new JSONArray().put("switch.coffee_maker").toString(),
                Utils.getSharedStringValue(screen, "setting_app_quick_launch_items", ""));

        // the quick settings tile opens the sheet
        Robolectric.buildService(ArielaQuickSettingsService.class).create().get().onClick();
        Activity sheet = next(dashboard);
        RecyclerView grid = sheet.findViewById(R.id.rvEntities);
        assertTrue(ArielaHost.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0, 10000));
        // With N rows in the settings list, the sheet must hold N - 1 items.
        assertEquals(shown - 1, grid.getAdapter().getItemCount());
        List<String> texts = ArielaHost.screenTexts(sheet);
        assertTrue(texts.toString(), texts.contains("Kitchen"));
        assertTrue(texts.toString(), !texts.contains("Coffee Maker"));
    }

    @Test
    public void watchListLeavesOutExcludedEntities() throws Exception {
        Activity screen = fromSettings(dashboard, R.string.prefs_wear_launch_items);
        leaveOut(screen, "Coffee Maker");
        assertEquals(new JSONArray().put("switch.coffee_maker").toString(),
                Utils.getSharedStringValue(screen, "setting_app_android_wear_launch_items", ""));

        // the watch asks for the entities
        Node watch = () -> "watch-1";
        // The lambda returns watch-1, the node id the service's reply is checked against.
        Wearable.setConnectedNodes(Collections.singletonList(watch));
        WearableArielaService wear = Robolectric.buildService(WearableArielaService.class).create().get();
        // Simulates the watch's request with an empty payload; the reply is read from Wearable's
        // recorded sent messages.
        wear.onMessageReceived(new MessageEvent() {
            public String getPath() { return "/ariela_msg_get_entities"; }
            public byte[] getData() { return new byte[0]; }
        });
        assertTrue(ArielaHost.idleUntil(() -> !Wearable.getSentMessages().isEmpty(), 10000));
        Wearable.SentMessage sent = Wearable.getSentMessages().get(0);
        assertEquals("/ariela_msg_set_entities", sent.getPath());
        assertEquals("watch-1", sent.getNodeId());
        // The reply payload is UTF-8 JSON whose result array must hold every stub state except the
        // excluded switch.
        JSONArray result = new JSONObject(new String(sent.getData(), StandardCharsets.UTF_8)).getJSONArray("result");
        assertEquals(server.getStates().length() - 1, result.length());
        for (int i = 0; i < result.length(); i++) {
            assertTrue(!"switch.coffee_maker".equals(result.getJSONObject(i).getString("entity_id")));
        }
    }

    /** Taps the entity's row, which switches it off in the list; returns the number of rows. */
    private static int leaveOut(Activity screen, String name) {
        // Waits up to 5 s for the first rows before scanning the adapter.
        ListView list = screen.findViewById(R.id.list);
        assertTrue(ArielaHost.idleUntil(() -> list.getChildCount() > 0, 5000));
        // the rows are sorted by name; scroll to the row before tapping it
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by friendly name. The list is then scrolled to that row so row()
            // can find its laid-out view.
            if (name.equals(((com.zenmedor.arielacore.Entity) list.getAdapter().getItem(i)).getFriendlyName())) {
                list.setSelection(i);
                ArielaHost.idle(200);
            }
        }
        View row = row(list, name);
        assertNotNull(row);
        // The tap is made on the list_item_holder view inside the row, not on the row itself.
        row.findViewById(R.id.list_item_holder).performClick();
        ArielaHost.idle(100);
        // The count is read after the tap and still includes the unticked entity, which callers
        // rely on.
        return list.getAdapter().getCount();
    }
}
