/*
 * Robolectric tests for the phone-sensor settings screen, reached through the drawer's settings on
 * a dashboard that ScreensFromStart starts against a fresh example server. Each test finds a
 * sensor's row by its text and flips the row's main switch and its mobile-app and MQTT boxes. The
 * results are checked in three places: shared preferences holding JSON arrays of active sensor
 * ids, the webhook bodies the server received, and the addons the running service holds under ids
 * 6 and 5, read by reflection. The tall screen qualifier lets the ListView lay out many rows as
 * children, because row searches only laid-out children.
 */
package com.zenmedor.ariela;

import static com.zenmedor.ariela.ScreensFromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Phone sensors (SensorsActivity), opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SensorsActivityTest {
    private HassServerStub server;
    /**
     * Set in setUp and used as the context for reading shared preferences.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        // Configures the host, starts the service, follows the splash and waits until entities
        // load.
        dashboard = dashboard(server);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    private View open(String sensor) {
        // Each call opens a new sensors screen through settings; rows appear only after layout, so
        // children are polled for up to 5 s.
        Activity screen = fromSettings(dashboard, R.string.prefs_sensors);
        ListView list = screen.findViewById(R.id.listviewSensors);
        assertTrue(ArielaHost.idleUntil(() -> list.getChildCount() > 0, 5000));
        View row = row(list, sensor);
        assertNotNull(sensor, row);
        return row;
    }

    @Test
    public void switchAndBoxesDriveTheSensorsAddon() throws Exception {
        Utils.setSharedBooleanValue(dashboard, "setting_mqtt_enabled", true);
        View row = open("Battery Sensor");
        CompoundButton main = row.findViewById(R.id.sensorSwitch);
        CheckBox mobileApp = row.findViewById(R.id.checkBoxMobileApp);
        CheckBox mqtt = row.findViewById(R.id.checkBoxMQTT);
        // The mobile-app box stays disabled until the main switch is on.
        assertFalse(mobileApp.isEnabled());

        main.setChecked(true);
        ArielaHost.idle(100);
        // Here the battery row maps to sensor id 1, stored as a JSON array of id strings.
        assertEquals("[\"1\"]", Utils.getSharedStringValue(dashboard, "setting_active_main_sensors", ""));
        assertTrue(mobileApp.isEnabled());
        // Switching a sensor on puts a SensorsAddon under id 6.
        assertTrue(addon(6) instanceof SensorsAddon);
        // without a way to send its state the sensor does not run yet
        assertFalse(sensors().containsKey(1));

        mobileApp.setChecked(true);
        // Ticking the mobile-app box sends a register_sensor webhook asynchronously, so the test
        // polls for it.
        assertTrue(ArielaHost.idleUntil(() -> !server.getWebhookBodies("register_sensor").isEmpty(), 5000));
        JSONObject registered = server.getWebhookBodies("register_sensor").get(0).getJSONObject("data");
        assertTrue(registered.toString(), registered.getString("unique_id").contains("battery"));
        assertEquals("[\"1\"]", Utils.getSharedStringValue(dashboard, "setting_active_mobile_app_sensors", ""));
        // Only now does the addon's sensor map get an entry for id 1.
        assertTrue(ArielaHost.idleUntil(() -> sensors().containsKey(1), 5000));

        mqtt.setChecked(true);
        // Ticking MQTT puts an MQTTAddon under id 5.
        assertTrue(ArielaHost.idleUntil(() -> addon(5) instanceof MQTTAddon, 5000));
        assertEquals("[\"1\"]", Utils.getSharedStringValue(dashboard, "setting_active_mqtt_sensors", ""));

        // both boxes off: the sensor goes off, and with it both addons
        mobileApp.setChecked(false);
        mqtt.setChecked(false);
        ArielaHost.idle(200);
        // Unticking both boxes also clears the main switch, so the stored main list becomes empty.
        assertFalse(main.isChecked());
        assertEquals("[]", Utils.getSharedStringValue(dashboard, "setting_active_main_sensors", ""));
        assertNull(addon(6));
        assertNull(addon(5));

        // with two sensors on, MQTT for one of them starts the MQTT addon
        main.setChecked(true);
        ((CompoundButton) row((ListView) row.getParent(), "Availability Sensor").findViewById(R.id.sensorSwitch)).setChecked(true);
        mqtt.setChecked(true);
        assertTrue(ArielaHost.idleUntil(() -> addon(5) instanceof MQTTAddon, 5000));

        // a sensor whose state is text registers with no numeric device class
        View wifi = row((ListView) row.getParent(), "WiFi Sensor");
        ((CompoundButton) wifi.findViewById(R.id.sensorSwitch)).setChecked(true);
        ((CompoundButton) wifi.findViewById(R.id.checkBoxMobileApp)).setChecked(true);
        // Exactly two bodies: the earlier battery registration and the WiFi one, with no second
        // battery registration.
        assertTrue(ArielaHost.idleUntil(() -> server.getWebhookBodies("register_sensor").size() == 2, 5000));
        JSONObject wifiSensor = server.getWebhookBodies("register_sensor").get(1).getJSONObject("data");
        // The WiFi registration's unique id ends with _wifi and it has no device_class key.
        assertTrue(wifiSensor.getString("unique_id").endsWith("_wifi"));
        assertFalse(wifiSensor.has("device_class"));
    }

    @Test
    public void sensorNeedingPermissionAsksForIt() {
        // Adds a heart-rate sensor to the shadow SensorManager before the screen opens; the test
        // then expects a row for it.
        SensorManager manager = (SensorManager) ArielaHost.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
        View row = open("Heart Rate Sensor");
        Activity screen = (Activity) row.getContext();
        ((CompoundButton) row.findViewById(R.id.sensorSwitch)).setChecked(true);
        // Switching it on requests BODY_SENSORS with request code 23 and stores nothing yet; the
        // empty default shows the key was never written.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(23, request.requestCode);
        assertEquals(Manifest.permission.BODY_SENSORS, request.requestedPermissions[0]);
        assertEquals("", Utils.getSharedStringValue(screen, "setting_active_main_sensors", ""));

        // A denial shows the permission toast and still stores nothing.
        screen.onRequestPermissionsResult(23, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.enable_body_sensors_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.getSharedStringValue(screen, "setting_active_main_sensors", ""));

        // The permission is granted in the shadow app, then the granted result is delivered, and
        // only then is the sensor stored.
        shadowOf(ArielaHost.app()).grantPermissions(Manifest.permission.BODY_SENSORS);
        screen.onRequestPermissionsResult(23, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[\"23\"]", Utils.getSharedStringValue(screen, "setting_active_main_sensors", ""));

        // a revoked permission does not keep the sensor from being switched off
        ArielaHost.idle(100);
        CompoundButton main = row.findViewById(R.id.sensorSwitch);
        assertTrue(main.isChecked());
        // The permission is denied again before switching off; the stored list must still become
        // empty.
        shadowOf(ArielaHost.app()).denyPermissions(Manifest.permission.BODY_SENSORS);
        main.setChecked(false);
        assertEquals("[]", Utils.getSharedStringValue(screen, "setting_active_main_sensors", ""));
    }

    @Test
    public void mqttInstructionsShowAndCopyTheConfiguration() {
        View row = open("Battery Sensor");
        Activity screen = (Activity) row.getContext();
        // The expected configuration is built directly for sensor id 1 and then compared with what
        // the dialog shows and copies.
        String config = MQTTSensorConfigInfo.getSensorConfiguration(screen, 1);
        assertFalse(config.isEmpty());
        // The MQTT more button opens the instructions; the screen shows the trimmed configuration,
        // while the clipboard must hold it untrimmed.
        row.findViewById(R.id.moreBtnMQTT).performClick();
        ArielaHost.idle(100);
        List<String> texts = ArielaHost.screenTexts(screen);
        assertTrue(texts.contains(screen.getString(R.string.instructions_text)));
        assertTrue(texts.contains(config.trim()));
        click(screen, screen.getString(R.string.copy_to_clipboard));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(config, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.instructions_copied_to_memory), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the private mSensors map of the addon under id 6; that addon must be held, since
     * Field.get on a null object throws NullPointerException for an instance field.
     */
    private static Map<?, ?> sensors() {
        try {
            Object addon = addon(6);
            Field field = SensorsAddon.class.getDeclaredField("mSensors");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(addon);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
