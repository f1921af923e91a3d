/*
 * Drives ArielaFirebaseService's onMessageReceived with RemoteMessages built from plain data
 * pairs, then checks what lands in the shadow NotificationManager, in shared preferences and in
 * the HassServerStub's records. Each test starts from ArielaHost.reset and an example stub server
 * configured with the token login, and tearDown stops both the hosted service and the stub. Tests
 * that need a webhook call registerDevice first: it hosts the service until a mobile app id is
 * stored, then clears the stub's records so only the push's own calls are counted. Button taps are
 * replayed by sending the PendingIntent saved on the shown notification, which reaches
 * FirebaseReceiver.
 */
package com.zenmedor.ariela.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.service.receivers.FirebaseReceiver;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * ArielaFirebaseService as the push service starts it (a RemoteMessage with the data the server's
 * notify platform sends), and FirebaseReceiver as a tap on a notification button starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Stub server whose URL and port the pushes build on; its recorded webhook bodies, calls and
     * fired events are what the assertions read.
     */
    private HassServerStub server;
    private Application app;
    /**
     * Built through buildService(...).create(), so the service's onCreate has run before any
     * onMessageReceived call.
     */
    private ArielaFirebaseService push;
    /**
     * Read through shadowOf, where notifications are found by the id that the push's tag carries.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Runs first, so state left by an earlier test is cleared before the new server and
        // settings are set.
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        app = ArielaHost.app();
        ArielaHost.configure(app, server.getUrl(), ArielaHost.TOKEN, true);
        push = Robolectric.buildService(ArielaFirebaseService.class).create().get();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // The service goes down before the stub, so its requests don't outlive the server.
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void playServicesPushReachesThePushService() {
        // Play services hands a push to the app as this broadcast; the push library passes it on
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Door").putExtra("body", "Front door opened"));
        // Gives the broadcast time to reach its receiver and for that receiver to start the
        // service.
        ArielaHost.idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The started intent need not name a component, so the class is found by resolving the
        // intent through the package manager.
        assertEquals(ArielaFirebaseService.class.getName(), app.getPackageManager()
                .resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void serverAddressMessageStoresExternalAddress() {
        // A push titled with the server-address key is a control message: its body is an address,
        // not text to show.
        push.onMessageReceived(message("title", "home_assistant_server_ip", "body", "203.0.113.7"));

        assertEquals("http://203.0.113.7:" + server.getPort(),
                Utils.getSharedStringValue(app, "ha_server_ip_address_external_key", ""));
        // Control messages post nothing.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationShowsWhatThePushCarries() throws Exception {
        // Tag 42 becomes the notification id, which is why every lookup below uses 42.
        push.onMessageReceived(message("title", "Door", "body", "Front door opened", "tag", "42",
                "color", "#ff0000", "url", "https://example.org/door",
                "image", server.getUrl() + "/local/camera.png",
                "actions", "[{\"title\":\"Silence\",\"action\":\"silence\"}]"));

        Notification shown = shadowOf(notifications).getNotification(42);
        assertNotNull(shown);
        assertEquals("Door", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front door opened", shown.extras.getString(Notification.EXTRA_TEXT));
        // The color string #ff0000 parses to Color.RED.
        assertEquals(Color.RED, shown.color);
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        // A url extra makes the content intent an ACTION_VIEW of that address.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/door", open.getDataString());
        assertEquals(1, shown.actions.length);
        assertEquals("Silence", shown.actions[0].title.toString());
        // Each button targets FirebaseReceiver with the action name and the notification id, so
        // the receiver can cancel the right notification.
        Intent button = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(FirebaseReceiver.class.getName(), button.getComponent().getClassName());
        assertEquals("silence", button.getStringExtra("action"));
        assertEquals(42, button.getIntExtra("id", 0));

        // A later push with the same tag and dismiss=true removes the notification instead of
        // posting one; it needs no title or body.
        push.onMessageReceived(message("tag", "42", "dismiss", "true"));
        assertNull(shadowOf(notifications).getNotification(42));
    }

    @Test
    public void forcedImageIsDownloadedBeforeTheNotification() {
        push.onMessageReceived(message("title", "Garden", "body", "Motion", "tag", "5", "force_image", "true",
                "image", server.getUrl() + "/local/camera.png"));

        // With force_image the picture is fetched before posting, so the notification appears
        // later; idleUntil polls for up to 10000 ms instead of checking at once.
        assertTrue(ArielaHost.idleUntil(() -> shadowOf(notifications).getNotification(5) != null, 10000));
        Notification shown = shadowOf(notifications).getNotification(5);
        assertEquals("Motion", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void streamSourceOpensCameraScreen() {
        push.onMessageReceived(message("title", "Doorbell", "body", "Someone rings", "tag", "7",
                "stream_source", "camera.front_door"));

        // stream_source replaces the URL view with an intent to BaseFragmentActivity that carries
        // the entity id.
        Intent open = shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(BaseFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(9, open.getIntExtra("extra_fragment_id", -1));
        assertEquals("camera.front_door", open.getStringExtra("extra_entity_id"));
    }

    @Test
    public void mobileAppPushesFollowTheirSetting() {
        // With this off, only the push whose notification_api is mobile_app is dropped; the
        // fcm-android one is still shown.
        Utils.setSharedBooleanValue(app, "setting_mobile_app_firebase_enable", false);
        push.onMessageReceived(message("title", "A", "body", "mobile app", "tag", "1", "notification_api", "mobile_app"));
        push.onMessageReceived(message("title", "B", "body", "other api", "tag", "2", "notification_api", "fcm-android"));
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));

        Utils.setSharedBooleanValue(app, "setting_mobile_app_firebase_enable", true);
        // The same tag 1, sent again with the setting on, now shows.
        push.onMessageReceived(message("title", "A", "body", "mobile app", "tag", "1", "notification_api", "mobile_app"));
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void batteryAndAlarmMessagesUpdateSensorsThroughWebhook() throws Exception {
        // Sensor updates go through the device's webhook, which needs the mobile app id that
        // registration stores.
        registerDevice();
        // Sticky, so the battery values stay there for the service to read later; level 64 of
        // scale 100 must come out as state "64".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Eight hours ahead, so the next-alarm sensor has a future time to report.
        long wake = System.currentTimeMillis() + 8 * 3600 * 1000L;
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(wake, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));

        // These bodies are commands, not text; each yields one update_sensor_states call in send
        // order, so index 0 is the battery and index 1 the alarm.
        push.onMessageReceived(message("body", "message_battery_sensor_update"));
        push.onMessageReceived(message("body", "message_alarm_sensor_update"));

        assertTrue(ArielaHost.idleUntil(() -> server.getWebhookBodies("update_sensor_states").size() == 2, 10000));
        List<JSONObject> updates = server.getWebhookBodies("update_sensor_states");
        JSONObject battery = updates.get(0).getJSONObject("data");
        assertTrue(battery.getString("unique_id").endsWith("_battery"));
        assertEquals("64", battery.getString("state"));
        assertEquals("charging", battery.getJSONObject("attributes").getString("charging_state"));
        assertEquals("USB", battery.getJSONObject("attributes").getString("power"));
        JSONObject alarm = updates.get(1).getJSONObject("data");
        assertTrue(alarm.getString("unique_id").endsWith("_nextalarm"));
        // The alarm state must read as yyyy-MM-ddTHH:mm followed by a four-digit zone offset such
        // as +0100.
        assertTrue(alarm.getString("state").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d[+-]\\d{4}"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void buttonTapCancelsAndFiresEventOnMobileApp() throws Exception {
        registerDevice();
        push.onMessageReceived(message("title", "Alarm", "body", "Smoke", "tag", "9", "notification_api", "mobile_app",
                "actions", "[{\"title\":\"Call\",\"action\":\"call_fire\"}]"));
        Notification shown = shadowOf(notifications).getNotification(9);

        // Sending the saved PendingIntent stands in for the tap; idling the main looper delivers
        // it to FirebaseReceiver.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(notifications).getNotification(9));
        // The cancel is checked at once, while the event is awaited because it reaches the server
        // asynchronously.
        assertTrue(ArielaHost.idleUntil(() -> !server.getFiredEvents().isEmpty(), 10000));
        JSONObject event = server.getFiredEvents().get(0);
        assertEquals("ariela_notification_clicked", event.getString("event_type"));
        assertEquals("call_fire", event.getJSONObject("data").getString("action"));
    }

    @Test
    public void buttonTapOnOldServerOnlyCancels() throws Exception {
        // A stored server version of 0.91.2 and an existing mobile app id, with no registerDevice;
        // the tap must then cancel but make no webhook call.
        Utils.setSharedValue(app, "SETTING_KEY_HA_VERSION", "0.91.2");
        Utils.setSharedValue(app, "setting_key_mobile_app_id", "0123456789abcdef");
        push.onMessageReceived(message("title", "Alarm", "body", "Smoke", "tag", "9", "notification_api", "mobile_app",
                "actions", "[{\"title\":\"Call\",\"action\":\"call_fire\"}]"));

        shadowOf(notifications).getNotification(9).actions[0].actionIntent.send();
        // A fixed idle, since the assertion is that nothing arrives, so there is no condition to
        // wait for.
        ArielaHost.idle(1000);

        assertNull(shadowOf(notifications).getNotification(9));
        assertTrue(server.getWebhookCalls().isEmpty());
    }

    /** The push as FirebaseMessagingService hands it over: the data pairs of the server's message. */
    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        // from and google.message_id fill the envelope that RemoteMessage keeps next to the data;
        // the nanoTime suffix makes each message id distinct.
        bundle.putString("from", "000000000000");
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        // pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The device registration the service makes on its first connection. */
    private void registerDevice() {
        // Hosting the service starts its first connection; the stored mobile app id is the sign
        // that registration finished.
        ArielaHost.hostService();
        assertTrue(ArielaHost.idleUntil(() -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty(), 10000));
        ArielaHost.stopService();
        // Drops the registration's own records, so later assertions on webhook bodies and events
        // see only the test's calls.
        server.clearRecords();
    }
}
