/*
 * Covers the screen that maps home networks to zones, opened from settings in two modes: by Wi-Fi
 * name and by IP address. setUp stores an internal URL and a home network name and simulates
 * mobile data. It then starts the hosted service and polls until the client has loaded zone.work,
 * the zone the tests assign. Each test adds and removes rows through the UI and reads them back
 * through the adapter. It then switches the simulated network and checks which address
 * Utils.getServerURL returns.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupNetworks.*;
import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenmedor.ariela.ArielaSettingsActivity;
import com.zenmedor.ariela.HomeWifiChooseActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeNetworksTest {

    /**
     * The tests expect this address only on a network mapped to zone.home, and only with
     * setting_use_internal_ip_home_ap on.
     */
    private static final String INTERNAL = "http://192.168.1.5:8123";
    private HassServerStub server;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        Utils.setSharedValue(ArielaHost.app(), "ha_server_key", INTERNAL);
        Utils.setSharedValue(ArielaHost.app(), "server_wifi_network_key", "HomeNet");
        // Connected as from the dashboard, which the settings are opened from (on mobile data).
        onMobile();
        ArielaHost.hostService();
        ServiceClient client = ServiceClient.getInstance(ArielaHost.app());
        assertTrue(ArielaHost.idleUntil(() -> {
            // Whenever the auth state reads 0 the poll calls connectServer again, so the loop both
            // waits and retries for up to 15 s.
            if (client.getAuthState() == 0) {
                client.connectServer();
            }
            return client.getEntities().containsKey("zone.work");
        }, 15000));
        settings = ArielaHost.launch(ArielaSettingsActivity.class);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    /**
     * Taps the settings row with the given label and casts the activity it starts; both labels
     * open HomeWifiChooseActivity.
     */
    private HomeWifiChooseActivity open(int button) {
        assertTrue(find(settings.getWindow().getDecorView(), text(button)).performClick());
        return (HomeWifiChooseActivity) next(settings, 5000);
    }

    /** Adds a network through the add sheet: its name (kept as prefilled when null) and zone. */
    private static void add(HomeWifiChooseActivity activity, String name, String zone) {
        assertTrue(activity.findViewById(R.id.fab).performClick());
        // Runs pending main-thread tasks so the add sheet is showing before it is searched for.
        ArielaHost.idle(0);
        Dialog sheet = dialogWith(text(R.string.add_wifi_text), 5000);
        if (name != null) {
            ((TextView) sheet.findViewById(R.id.editWiFiName)).setText(name);
        }
        CoolSpinner zones = sheet.findViewById(R.id.zonesSpinner);
        SpinnerAdapter adapter = zones.getAdapter();
        // Selects the spinner entry equal to the zone id; if no entry matches, the spinner keeps
        // its current choice.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (zone.equals(adapter.getItem(i))) {
                zones.setSelection(i);
            }
        }
        ArielaHost.idle(0);
        tapDialogButton(text(R.string.create_text));
    }

    /**
     * Each row is built through the adapter rather than read from laid-out children, so rows off
     * screen are included. Every row becomes its name and zone joined by a space.
     */
    private static List<String> rows(HomeWifiChooseActivity activity) {
        ListView list = activity.findViewById(R.id.wifiList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.networkNameView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.zoneTextView)).getText());
        }
        return rows;
    }

    private static void remove(HomeWifiChooseActivity activity, int index) {
        ListView list = activity.findViewById(R.id.wifiList);
        // Clicks the remove button on a freshly built view for that index.
        list.getAdapter().getView(index, null, list).findViewById(R.id.removeBtn).performClick();
    }

    private static String url() {
        return Utils.getServerURL(ArielaHost.app());
    }

    @Test
    public void wifiNamesMappedToZonesPickTheAddress() throws Exception {
        HomeWifiChooseActivity activity = open(R.string.prefs_home_networks);
        // The home network stored in setUp appears first, mapped to zone.home.
        assertEquals(Arrays.asList("HomeNet zone.home"), rows(activity));
        // An empty name is refused with a toast and adds no row.
        add(activity, "", "zone.work");
        assertEquals(text(R.string.wifi_name_cannot_be_empty), lastToast());
        add(activity, "Attic", "zone.home");
        add(activity, "Flat", "zone.home");
        add(activity, "Office", "zone.work");
        assertEquals(Arrays.asList("HomeNet zone.home", "Attic zone.home", "Flat zone.home", "Office zone.work"),
                rows(activity));
        remove(activity, 1);
        assertEquals(Arrays.asList("HomeNet zone.home", "Flat zone.home", "Office zone.work"), rows(activity));
        // The stored JSON keeps the list's order: after Attic is removed, index 1 is Flat and
        // index 2 is Office.
        JSONArray stored = new JSONArray(Utils.getSharedStringValue(activity, "ha_home_zone_networks", ""));
        assertEquals("Flat", stored.getJSONObject(1).getString("wifi"));
        assertEquals("zone.work", stored.getJSONObject(2).getString("zone"));

        onWifi("Flat", "192.168.1.77");
        // On a zone.home Wi-Fi with the flag still off, the stub's URL stays in use.
        assertEquals(server.getUrl(), url());
        Utils.setSharedBooleanValue(activity, "setting_use_internal_ip_home_ap", true);
        assertEquals(INTERNAL, url());
        // Office maps to zone.work, so the internal address is not chosen even with the flag on.
        onWifi("Office", "192.168.1.77");
        assertEquals(server.getUrl(), url());
    }

    @Test
    public void addressesMappedToZonesPickTheAddress() throws Exception {
        onWifi("Guest", "192.168.1.77");
        HomeWifiChooseActivity activity = open(R.string.prefs_home_ip_networks);
        assertEquals(Arrays.asList("192.168.1.77 zone.home"), rows(activity));
        // A null name keeps the prefilled address, which is already listed, so no second row
        // appears.
        add(activity, null, "zone.work");
        assertEquals(Arrays.asList("192.168.1.77 zone.home"), rows(activity));
        add(activity, "10.0.0.9", "zone.work");
        assertEquals(Arrays.asList("192.168.1.77 zone.home", "10.0.0.9 zone.work"), rows(activity));

        Utils.setSharedBooleanValue(activity, "setting_use_internal_ip_home_ap", true);
        assertEquals(INTERNAL, url());
        onWifi("Guest", "10.0.0.9");
        assertEquals(server.getUrl(), url());
    }
}
