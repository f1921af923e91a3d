/*
 * Exercises BootReceiver, ArielaJobIntentService, ArielaJobService, ArielaQuickSettingsService and
 * ArielaPowerMenuService under Robolectric, with the test standing in for the system: it sends
 * broadcasts, runs enqueued work on a worker thread, starts a scheduled job, clicks the tile and
 * subscribes to controls. Results are read from the HassServerStub's service calls, webhook bodies
 * and states, from the shadow alarm, job and activity records, and from sensorUpdates, the refresh
 * broadcasts the app sends per entity. setUp resets ArielaHost, configures the stub and clears
 * JobIntentService's process-wide enqueuer map, so work enqueued in each test goes to that test's
 * JobScheduler.
 */
package com.zenmedor.ariela.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.controls.Control;
import android.service.controls.actions.BooleanAction;
import android.service.controls.actions.ControlAction;
import android.service.quicksettings.Tile;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.LocationResult;
import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.bottomcontrols.BottomControlsActivity;
import com.zenmedor.ariela.service.receivers.BootReceiver;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;

/**
 * BootReceiver, the job services, the quick settings tile and the power menu, each started as the
 * system starts it: a broadcast to the receiver, the job it enqueues or a scheduled job run by the
 * test in the system's place, a tile click, a controls subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemComponentsTest {

    private HassServerStub server;
    private Application app;
    /**
     * Filled from setUp onward with every sensor-update broadcast; sensorUpdate searches it by
     * extra_item_id.
     */
    private List<Intent> sensorUpdates;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        app = ArielaHost.app();
        ArielaHost.configure(app, server.getUrl(), ArielaHost.TOKEN, true);
        // Runs before any broadcast can enqueue work; otherwise the enqueue would go to the
        // JobScheduler kept from an earlier test, not this one.
        forgetJobEnqueuers();
        sensorUpdates = ArielaHost.receive("com.zenmedor.ariela.sensorupdate");
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void itemIntentTogglesAtServerAndRefreshesWidget() throws Exception {
        // An explicit intent to BootReceiver whose action is an entity id, with the same id as
        // extra_item_id, is an item tap; the receiver toggles the entity at the server.
        broadcast(new Intent(app, BootReceiver.class).setAction("switch.coffee_maker")
                .putExtra("extra_item_id", "switch.coffee_maker"));

        // The refresh broadcast follows the server call, so waiting for it also waits for the
        // toggle.
        assertTrue(ArielaHost.idleUntil(() -> sensorUpdate("switch.coffee_maker") != null, 10000));
        assertEquals("on", server.getState("switch.coffee_maker").getString("state"));
        JSONObject call = server.getServiceCalls().get(0);
        assertEquals("toggle", call.getString("service"));
        assertEquals("switch.coffee_maker", call.getJSONObject("service_data").getString("entity_id"));
        // The refresh carries the entity's name from the server in extra_item_name.
        assertEquals("Coffee Maker", sensorUpdate("switch.coffee_maker").getStringExtra("extra_item_name"));
    }

    @Test
    public void itemDomainsPickTheirServiceWithPasswordLogin() throws Exception {
        // Reconfigures with a password and false in place of the token, so the same taps run under
        // the password login.
        ArielaHost.configure(app, server.getUrl(), "stub-password", false);
        tap("script.good_night");
        tap("automation.lights_at_sunset");
        tap("sensor.outside_temperature");

        assertTrue(ArielaHost.idleUntil(() -> sensorUpdate("automation.lights_at_sunset") != null
                && sensorUpdate("script.good_night") != null, 10000));
        // script maps to turn_on and automation to trigger; the sensor gets neither a call nor a
        // refresh, so the two calls are the only ones.
        assertEquals(1, server.countServiceCalls("script", "turn_on"));
        assertEquals(1, server.countServiceCalls("automation", "trigger"));
        assertEquals(2, server.getServiceCalls().size());
        assertNull(sensorUpdate("sensor.outside_temperature"));
    }

    @Test
    public void bootOpensSplashWhenAsked() {
        // With this setting on, boot opens the splash screen and enqueues no job.
        Utils.setSharedBooleanValue(app, "settings_start_boot", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ArielaSplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void bootEnqueuesJobThatSchedulesServerUpdates() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With the setting off, boot starts no activity and enqueues exactly one job.
        broadcast(boot);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertJobEnqueued();

        // The boot intent itself is the enqueued work, and runJob hands it to onHandleWork as the
        // system would.
        runJob(boot);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BootReceiver.class.getName(), fired.getComponent().getClassName());
        // The alarm sends BootReceiver the zone.devicetracking action, so each server update is
        // started by the next alarm.
        assertEquals("zone.devicetracking", fired.getAction());
        // At least five minutes out, less 5000 ms of slack for the time that passes before this
        // check; scheduled at t and checked 2 s later, 298 s remain, above the 295 s floor.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() >= 5 * 60 * 1000 - 5000);
    }

    @Test
    public void packageUpdateOpensDashboardOnlyWhenAsked() {
        // Without settings_start_update, a package update starts no activity.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());

        Utils.setSharedBooleanValue(app, "settings_start_update", true);
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationUpdatePostsToWebhook() throws Exception {
        // Mobile-app tracking posts to the device's webhook, which needs the registration's mobile
        // app id.
        registerDevice();
        Utils.setSharedBooleanValue(app, "setting_device_tracker_mobile_app", true);

        // Accuracy 12 goes in as a float and must come out as the integer gps_accuracy 12.
        broadcast(locationUpdate(52.37, 4.89, 12));

        assertTrue(ArielaHost.idleUntil(() -> !server.getWebhookBodies("update_location").isEmpty(), 10000));
        JSONObject data = server.getWebhookBodies("update_location").get(0).getJSONObject("data");
        assertEquals(52.37, data.getJSONArray("gps").getDouble(0), 1e-6);
        assertEquals(4.89, data.getJSONArray("gps").getDouble(1), 1e-6);
        assertEquals(12, data.getInt("gps_accuracy"));
        // The webhook path enqueues no job.
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void locationUpdateSeenThroughJob() throws Exception {
        Utils.setSharedBooleanValue(app, "setting_device_tracker_see", true);
        Utils.setSharedValue(app, "setting_phone_name", "Test Phone");
        Intent update = locationUpdate(48.85, 2.35, 8);
        broadcast(update);
        // The see path defers to the job: nothing reaches the server until runJob.
        assertJobEnqueued();
        assertTrue(server.getWebhookCalls().isEmpty());

        runJob(update);

        // The phone name Test Phone must appear at the stub as the entity
        // device_tracker.test_phone.
        assertTrue(server.countServiceCalls("device_tracker", "see") > 0);
        JSONObject device = server.getState("device_tracker.test_phone");
        assertNotNull(device);
        assertEquals(48.85, device.getJSONObject("attributes").getDouble("latitude"), 1e-6);
        assertEquals(2.35, device.getJSONObject("attributes").getDouble("longitude"), 1e-6);
    }

    @Test
    public void scheduledJobServiceReportsPhoneAtHomeAndFinishes() throws Exception {
        Utils.setSharedBooleanValue(app, "setting_device_tracker_see", true);
        Utils.setSharedValue(app, "setting_phone_name", "Test Phone");
        // the phone is on its home Wi-Fi, whose zone coordinates an earlier run stored
        Utils.setSharedValue(app, "server_wifi_network_key", "HomeNet");
        Utils.setSharedValue(app, "VALUE_CONFIG_HOME_LAT", "52.09");
        Utils.setSharedValue(app, "VALUE_CONFIG_HOME_LONG", "5.12");
        // A connected Wi-Fi network made active below, so the service finds the phone on a Wi-Fi
        // connection.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info holds the network name in quotes, while the stored HomeNet has none, so
        // the two match only if the quotes are removed first.
        shadowOf(wifi).setExtraInfo("\"HomeNet\"");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // Not persisted, since a persisted job would need the boot-completed permission; id 7 is
        // the one the JobParameters below carry.
        assertEquals(JobScheduler.RESULT_SUCCESS, scheduler().schedule(
                new JobInfo.Builder(7, new ComponentName(app, ArielaJobService.class)).setPersisted(false).build()));

        // the system's part: it creates the declared service and starts the job at once, before the
        // network answers anything the service sent while it was created
        ServiceController<ArielaJobService> controller = Robolectric.buildService(ArielaJobService.class);
        ArielaJobService service = controller.get();
        boolean[] started = new boolean[1];
        new Handler(Looper.getMainLooper()).post(() -> started[0] = service.onStartJob(new JobParameters(null, null,
                7, new PersistableBundle(), Bundle.EMPTY, null, 0, false, false, false, null, null, null)));
        controller.create();
        // onStartJob returning true means the job goes on after the call returns, so its finish is
        // awaited below.
        assertTrue(started[0]);

        // Polls until jobFinished has been called; getIsRescheduleNeeded being false then shows
        // the job asked for no retry.
        assertTrue(ArielaHost.idleUntil(() -> shadowOf(service).getIsJobFinished(), 10000));
        JSONObject device = server.getState("device_tracker.test_phone");
        assertNotNull(device);
        // The reported position is the stored home coordinates, because the active network is the
        // home Wi-Fi.
        assertEquals(52.09, device.getJSONObject("attributes").getDouble("latitude"), 1e-6);
        assertEquals(5.12, device.getJSONObject("attributes").getDouble("longitude"), 1e-6);
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void tileShowsAppAndClickOpensQuickControls() {
        ArielaQuickSettingsService tile = Robolectric.buildService(ArielaQuickSettingsService.class).create().get();
        // onStartListening labels the tile with the app name and leaves it inactive.
        tile.onStartListening();
        assertEquals(app.getString(R.string.app_name), tile.getQsTile().getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // The click opens the quick controls screen, checked through the next started activity.
        tile.onClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BottomControlsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void powerMenuPublishesControlsAndAnswersActions() {
        ArielaPowerMenuService menu = Robolectric.buildService(ArielaPowerMenuService.class).create().get();
        List<String> ids = new ArrayList<>();
        boolean[] complete = new boolean[1];
        // Ten are requested, more than the two controls published, so the publisher can emit both
        // and then complete.
        menu.createPublisherForAllAvailable().subscribe(new Flow.Subscriber<Control>() {
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                subscription.request(10);
            }

            @Override
            public void onNext(Control control) {
                ids.add(control.getControlId());
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
                complete[0] = true;
            }
        });
        // Exactly these two ids, in this order, followed by onComplete.
        assertEquals(java.util.Arrays.asList("TEST_ID", "TEST_ID_2"), ids);
        assertTrue(complete[0]);

        // -1 is no ControlAction response code, so the assertion fails if the consumer is never
        // called.
        int[] response = {-1};
        // A BooleanAction on TEST_ID must be answered through the consumer with RESPONSE_OK.
        menu.performControlAction("TEST_ID", new BooleanAction("TEST_ID", true), r -> response[0] = r);
        assertEquals(ControlAction.RESPONSE_OK, response[0]);
    }

    /**
     * Builds the same item-tap intent as itemIntentTogglesAtServerAndRefreshesWidget for any
     * entity id.
     */
    private void tap(String entityId) {
        broadcast(new Intent(app, BootReceiver.class).setAction(entityId).putExtra("extra_item_id", entityId));
    }

    /** The device registration the service makes on its first connection. */
    private void registerDevice() {
        ArielaHost.hostService();
        assertTrue(ArielaHost.idleUntil(() -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty(), 10000));
        ArielaHost.stopService();
        server.clearRecords();
    }

    /** What the fused location provider broadcasts to the PendingIntent the tracker gave it. */
    private Intent locationUpdate(double latitude, double longitude, float accuracy) {
        // A location from the fused provider, wrapped below in a LocationResult under the key the
        // location library uses for its extra.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Sent to BootReceiver with the app's location-update action, as the tracker's
        // PendingIntent would deliver it.
        return new Intent(app, BootReceiver.class).setAction("com.zenmedor.arielacore.location.update")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location)));
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    private void assertJobEnqueued() {
        // Exactly one pending job, and it must belong to ArielaJobIntentService.
        List<JobInfo> jobs = scheduler().getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(ArielaJobIntentService.class.getName(), jobs.get(0).getService().getClassName());
    }

    /** The system's part: it starts the job service and hands it the enqueued work on a worker thread. */
    private void runJob(Intent work) {
        // The work runs on its own thread because JobIntentService handles work off the main
        // thread; up to 15000 ms are allowed for it to end.
        ArielaJobIntentService job = Robolectric.buildService(ArielaJobIntentService.class).create().get();
        Thread worker = new Thread(() -> job.onHandleWork(work));
        worker.start();
        assertTrue(ArielaHost.idleUntil(() -> !worker.isAlive(), 15000));
    }

    /**
     * JobIntentService keeps, for the whole process, the JobScheduler of the first context that
     * enqueued; each test has a new system, so that is dropped.
     */
    static void forgetJobEnqueuers() throws Exception {
        // A private static field, so reflection with setAccessible is the only way to reach it;
        // clearing the map makes the next enqueue pick up this test's scheduler.
        Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the caller's assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent sensorUpdate(String entityId) {
        // Returns the first refresh for the entity, or null if none was sent.
        for (Intent intent : sensorUpdates) {
            if (entityId.equals(intent.getStringExtra("extra_item_id"))) {
                return intent;
            }
        }
        return null;
    }
}
