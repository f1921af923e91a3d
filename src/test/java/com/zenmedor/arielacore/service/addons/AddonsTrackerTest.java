/*
 * Exercises the device tracker addon against the stub server. Tracking and see calls are switched
 * on before each test, and start stores the tracker type and connects. Fixes are injected by
 * handing the service the intent the fused location PendingIntent would deliver. Results are read
 * back from the server's device_tracker.see calls and update_location webhook bodies, with
 * coordinates compared to 1e-6 degrees.
 */
package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.gms.location.LocationResult;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.host.ArielaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

/**
 * Addon 1: the device tracker, by the fused location's updates (HassDeviceTracker) or by the Wi-Fi
 * network (HassDeviceTrackerWiFi).
 */
@RunWith(RobolectricTestRunner.class)
public class AddonsTrackerTest extends AddonsTestBase {
    /**
     * The test fix, apart from the home zone's point, so a replaced fix shows in the coordinates.
     */
    private static final double LAT = 52.3600;
    private static final double LON = 4.9000;

    private ArielaService service;

    /**
     * JUnit runs this after the base setup, which switched the tracker off; see calls stay on
     * unless a test turns them off again.
     */
    @Before
    public void tracker() {
        Utils.setSharedBooleanValue(app, "setting_device_tracker", true);
        Utils.setSharedBooleanValue(app, "setting_device_tracker_see", true);
    }

    /**
     * Type "0" is used for the location tracker and "1" for the Wi-Fi one; it is stored before the
     * service starts.
     */
    private void start(String type) {
        Utils.setSharedValue(app, "setting_tracker_type", type);
        service = ArielaHost.hostService();
        connect();
    }

    /** The intent the fused location's PendingIntent delivers, handed to the running service. */
    private void location(double lat, double lon, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Delivered straight to onStartCommand rather than through a PendingIntent, under the
        // extra key that Play services location results use. The 300 ms idle lets the service act
        // before the next fix.
        Intent intent = new Intent("com.zenmedor.arielacore.location.update");
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        service.onStartCommand(intent, 0, 1);
        ArielaHost.idle(300);
    }

    private List<JSONObject> sees() throws Exception {
        List<JSONObject> list = new java.util.ArrayList<>();
        for (JSONObject call : server.getServiceCalls()) {
            // Keeps only device_tracker.see calls, in the server's order, as their service_data.
            if ("device_tracker".equals(call.getString("domain")) && "see".equals(call.getString("service"))) {
                list.add(call.getJSONObject("service_data"));
            }
        }
        return list;
    }

    private static void assertGps(double lat, double lon, JSONArray gps) throws Exception {
        // A tolerance of 1e-6 degrees absorbs rounding of the coordinates on their way through
        // JSON.
        assertEquals(lat, gps.getDouble(0), 1e-6);
        assertEquals(lon, gps.getDouble(1), 1e-6);
    }

    @Test
    public void locationUpdateSendsSeeAndWebhook() throws Exception {
        Utils.setSharedBooleanValue(app, "setting_device_tracker_mobile_app", true);
        start("0");
        // The mobile_app id must be stored first, as the webhook the fix is sent to comes from
        // that registration.
        assertTrue(ArielaHost.idleUntil(() ->
                !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty(), 5000));
        location(LAT, LON, 12);
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") == 1
                && server.getWebhookBodies("update_location").size() == 1, 5000));
        JSONObject see = sees().get(0);
        assertEquals(PHONE, see.getString("dev_id"));
        assertGps(LAT, LON, see.getJSONArray("gps"));
        // An accuracy of 12 must pass unchanged through both paths.
        assertEquals(12, see.getInt("gps_accuracy"));
        JSONObject data = server.getWebhookBodies("update_location").get(0).getJSONObject("data");
        assertGps(LAT, LON, data.getJSONArray("gps"));
        assertEquals(12, data.getInt("gps_accuracy"));
    }

    @Test
    public void withSeeOffOnlyTheWebhookGoes() throws Exception {
        Utils.setSharedBooleanValue(app, "setting_device_tracker_see", false);
        Utils.setSharedBooleanValue(app, "setting_device_tracker_mobile_app", true);
        start("0");
        assertTrue(ArielaHost.idleUntil(() ->
                !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty(), 5000));
        location(LAT, LON, 12);
        assertTrue(ArielaHost.idleUntil(() -> server.getWebhookBodies("update_location").size() == 1, 5000));
        // The zero check comes after the wait for the webhook, so the fix has been processed by
        // then.
        assertEquals(0, server.countServiceCalls("device_tracker", "see"));
    }

    @Test
    public void fixAtOrAboveTheAccuracyLimitIsDropped() throws Exception {
        // With a limit of 30, the fixes at 30 and 45 are dropped and only 29 passes, so exactly
        // one see with accuracy 29 is expected.
        Utils.setSharedIntValue(app, "setting_device_tracker_accuracy", 30);
        start("0");
        location(LAT, LON, 30);
        location(LAT, LON, 45);
        location(LAT, LON, 29);
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") >= 1, 5000));
        // The extra idle after the first see lets any later see arrive, so the count below would
        // include it.
        ArielaHost.idle(300);
        List<JSONObject> sees = sees();
        assertEquals(1, sees.size());
        assertEquals(29, sees.get(0).getInt("gps_accuracy"));
    }

    @Test
    public void moveShorterThanTheMinimumDistanceIsDropped() throws Exception {
        // With a 100 m minimum, only the first fix and the one about 222 m away pass, giving two
        // sees in that order.
        Utils.setSharedIntValue(app, "setting_device_tracker_distance", 100);
        start("0");
        location(LAT, LON, 10);            // the first fix always goes
        location(LAT + 0.0005, LON, 10);   // about 56 m
        location(LAT + 0.0020, LON, 10);   // about 222 m from the first
        location(LAT + 0.0020, LON, 10);   // same place again: forced, but 0 m
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") >= 2, 5000));
        ArielaHost.idle(300);
        List<JSONObject> sees = sees();
        assertEquals(2, sees.size());
        assertGps(LAT, LON, sees.get(0).getJSONArray("gps"));
        assertGps(LAT + 0.0020, LON, sees.get(1).getJSONArray("gps"));
    }

    @Test
    public void onHomeWifiTheHomeZoneReplacesTheFix() throws Exception {
        onHomeWifi("HomeNet");
        // The home network SSID as setup stores it; with the phone on that SSID, every see is
        // expected at the home zone's point instead of LAT, LON.
        Utils.setSharedValue(app, "server_wifi_network_key", "HomeNet");
        start("0");
        location(LAT, LON, 10);
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") >= 1, 5000));
        ArielaHost.idle(300);
        for (JSONObject see : sees()) {
            // These asserted coordinates differ from the fix, which shows it was replaced.
            assertGps(52.3731, 4.8922, see.getJSONArray("gps"));
        }
        // with the Wi-Fi zones ignored the fix goes as it is
        Utils.setSharedBooleanValue(app, "setting_device_tracker_ignore_wifi", true);
        // Held in a local so the lambda below sees a fixed value. The switch takes effect at the
        // next fix without restarting the service.
        int before = sees().size();
        location(LAT, LON, 10);
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") > before, 5000));
        List<JSONObject> sees = sees();
        // Only the newest see is checked, as the earlier ones carry the home point.
        assertGps(LAT, LON, sees.get(sees.size() - 1).getJSONArray("gps"));
    }

    @Test
    public void wifiTrackerReportsTheZoneOfTheHomeSsid() throws Exception {
        onHomeWifi("HomeNet");
        Utils.setSharedValue(app, "server_wifi_network_key", "HomeNet");
        // No fix is injected: the Wi-Fi tracker reports from the network alone and tags the report
        // as a router source.
        start("1");
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") >= 1, 5000));
        JSONObject see = sees().get(0);
        assertGps(52.3731, 4.8922, see.getJSONArray("gps"));
        assertEquals("router", see.getString("source_type"));
    }

    @Test
    public void wifiTrackerReportsTheZoneOfAHomeIp() throws Exception {
        // The SSID is not the home one, so only the IP entry mapped to zone.home can place the
        // phone at home.
        onHomeWifi("Office");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.21"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // as HomeWifiChooseActivity stores it in IP mode
        Utils.setSharedValue(app, "ha_home_ip_zone_networks",
                "[{\"wifi\":\"192.168.7.21\",\"zone\":\"zone.home\"}]");
        start("1");
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("device_tracker", "see") >= 1, 5000));
        assertGps(52.3731, 4.8922, sees().get(0).getJSONArray("gps"));
    }
}
