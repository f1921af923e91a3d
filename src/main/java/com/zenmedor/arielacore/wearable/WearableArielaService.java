/*
 * Bridges Wearable Data Layer messages into the app and, on wear builds, reports watch data back
 * to the connected nodes. Incoming messages whose path starts with "/ariela_" are rebroadcast as
 * intents with action WEARABLE_MESSAGE_ACTION, with the path in the "message" extra and the
 * decoded payload in "data"; other paths go to the superclass. On wear builds, onCreate registers
 * this service as a heart-rate listener and onDestroy removes it. Each heart-rate reading is sent
 * as JSON, and a battery request is answered with a JSON battery snapshot. All outgoing traffic
 * goes through WearMessageHandler.sendMessage, one background thread per message.
 */
package com.zenmedor.arielacore.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WearableArielaService extends WearableListenerService implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(WearableArielaService.class);
    public static final String WEARABLE_MESSAGE_ACTION = "com.zenmedor.ariela.wearable.message";
    // held only by this app (signature level): below Android 13 the receivers ask it of the sender
    public static final String WEARABLE_MESSAGE_PERMISSION = "com.zenmedor.ariela.permission.WEARABLE_MESSAGE";

    /**
     * Set once in onCreate. It gates both sensor registration and the replies to battery and
     * heart-rate requests, so a non-wear build only rebroadcasts messages.
     */
    private boolean mWearBuild = false;
    private SensorManager mSensorManager;
    private Sensor mHeartRateSensor;

    @Override
    public void onCreate() {
        super.onCreate();
        mWearBuild = Utils.getWearBuild(this);
        if (Utils.DEBUG) Log.d(TAG, "onCreate: called(). Wear = " + mWearBuild);
        if (mWearBuild) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                int deviceSensorId = Sensor.TYPE_HEART_RATE;
                // TYPE_HEART_RATE exists from API 20 (KITKAT_WATCH); below that no sensor is
                // looked up and mHeartRateSensor stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    mHeartRateSensor = mSensorManager.getDefaultSensor(deviceSensorId);
                    if (mHeartRateSensor != null) {
                        if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + deviceSensorId);
                        // Readings arrive in onSensorChanged at the fastest rate the sensor
                        // offers, and each one starts a send; the listener stays registered until
                        // onDestroy.
                        boolean result = mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_FASTEST);
                        if (Utils.DEBUG) Log.d(TAG, "onCreate: heart rate registration = " + result);
                    } else {
                        Log.e(TAG, "onCreate: no sensor with Id = " + deviceSensorId);
                    }
                }
            } else {
                Log.e(TAG, "onCreate: null sensors manager");
            }
        }
    }

    @Override
    public void onDestroy() {
        if (Utils.DEBUG) Log.d(TAG, "onDestroy: called()");
        // Unregisters every sensor this listener holds; the null check covers non-wear builds and
        // a null SensorManager, where nothing was registered.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mHeartRateSensor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.e(TAG, "onMessageReceived: messageEvent = " + messageEvent.toString());
        // Only the app's own path prefix is handled here; the exact paths match the MSG_ constants
        // in WearMessageHandler.
        if (messageEvent.getPath().startsWith("/ariela_")) {
            // Decodes the payload with the platform default charset, the same one
            // WearMessageHandler uses when it encodes with getBytes().
            final String message = new String(messageEvent.getData());

            final String actionMessage = messageEvent.getPath();
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(WEARABLE_MESSAGE_ACTION);
            broadCastIntent.putExtra("message", messageEvent.getPath());
            broadCastIntent.putExtra("data", message);
            Log.e(TAG, "onMessageReceived: message = " + message);
            // The broadcast goes out before any reply, so receivers see every "/ariela_" message,
            // including requests such as MSG_GET_BATTERY_INFO.
            sendBroadcast(broadCastIntent);
            if (mWearBuild) {
                switch (actionMessage) {
                    case WearMessageHandler.MSG_GET_BATTERY_INFO: {
                        sendWearBatteryInfo();
                        break;
                    }
                    case WearMessageHandler.MSG_GET_HEART_RATE_INFO: {
                        sendHeartRateInfo();
                        break;
                    }
                }
            }
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    private void sendHeartRateInfo() {
        // Placeholder: only waits, nothing is sent from here
        try {
            // Runs on the thread that delivered the message and blocks it for 10 seconds; an
            // interrupt ends the wait early and is only logged.
            Thread.sleep(10000);
        } catch (InterruptedException interruptedException) {
            Log.e(TAG, "sendHeartRateInfo: exception = " + interruptedException.toString());
        }
    }

    /**
     * Reads the current battery state and sends it to every connected node as a JSON object under
     * MSG_SET_BATTERY_INFO. It returns without sending if no battery intent is available or if a
     * JSON put fails.
     */
    private void sendWearBatteryInfo() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing, so nothing needs to be unregistered.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, batteryFilter);
        if (batteryStatus == null) {
            Log.e(TAG, "sendWearBatteryInfo: null intent");
            return;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percentage is level over scale, rounded: level 45 with scale 50 gives 0.9 * 100 =
        // 90, stored as 90.0.
        float batteryPct = Math.round((level / (float) scale) * 100);
        JSONObject batteryInfo = new JSONObject();
        try {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            String batteryState = "unknown";
            // A status outside the four cases, including the -1 default for a missing extra,
            // leaves "unknown".
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING: {
                    batteryState = "charging";
                    break;
                }
                case BatteryManager.BATTERY_STATUS_DISCHARGING: {
                    batteryState = "discharging";
                    break;
                }
                case BatteryManager.BATTERY_STATUS_FULL: {
                    batteryState = "full";
                    break;
                }
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
                    batteryState = "not charging";
                    break;
                }
            }
            String batteryCharger = "Unplugged";
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Any plug value not listed, such as 0 when running on battery or the -1 default,
            // keeps "Unplugged".
            switch (chargePlug) {
                case BatteryManager.BATTERY_PLUGGED_AC: {
                    batteryCharger = "AC";
                    break;
                }
                case BatteryManager.BATTERY_PLUGGED_USB: {
                    batteryCharger = "USB";
                    break;
                }
                case BatteryManager.BATTERY_PLUGGED_WIRELESS: {
                    batteryCharger = "Wireless";
                    break;
                }
            }
            String batteryHealth = "unknown";
            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_UNKNOWN: {
                    break;
                }
                case BatteryManager.BATTERY_HEALTH_COLD: {
                    batteryHealth = "cold";
                    break;
                }
                case BatteryManager.BATTERY_HEALTH_DEAD: {
                    batteryHealth = "dead";
                    break;
                }
                case BatteryManager.BATTERY_HEALTH_GOOD: {
                    batteryHealth = "good";
                    break;
                }
                case BatteryManager.BATTERY_HEALTH_OVERHEAT: {
                    batteryHealth = "overheat";
                    break;
                }
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
                    batteryHealth = "over-voltage";
                    break;
                }
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: {
                    batteryHealth = "failure";
                    break;
                }
                // Unlike BATTERY_HEALTH_UNKNOWN, which keeps "unknown", an unlisted value or the
                // -1 default for a missing extra yields an empty string.
                default: {
                    batteryHealth = "";
                    break;
                }
            }

            // The icon helpers take the whole-number percentage, so 90.0 is passed as 90; only the
            // "charging" state picks the charging variant.
            String batteryIcon;
            if ("charging".equals(batteryState)) {
                batteryIcon = HassUtils.getBatteryMDICharging((int) (batteryPct));
            } else {
                batteryIcon = HassUtils.getBatteryMDI((int) (batteryPct));
            }
            // state holds the float percentage, while voltage is sent as a string with a " mV"
            // suffix.
            batteryInfo.put("state", batteryPct);
            batteryInfo.put("voltage", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + " mV");
            // The temperature extra is divided by ten, so 315 becomes the string "31.5".
            batteryInfo.put("temperature", String.valueOf(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f));
            batteryInfo.put("charging_state", batteryState);
            batteryInfo.put("power", batteryCharger);
            batteryInfo.put("device_class", "battery");
            batteryInfo.put("health", batteryHealth);
            batteryInfo.put("technology", batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            batteryInfo.put("icon", batteryIcon);
            // Sending starts a background thread and returns at once, so this call does not wait
            // for delivery.
            WearMessageHandler.sendMessage(this, WearMessageHandler.MSG_SET_BATTERY_INFO, batteryInfo.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Turns each reading into a JSON object and sends it to every connected node under
     * MSG_SET_HEART_RATE_INFO. Events without a sensor or without values send nothing, and
     * readings from other sensor types are built but not sent.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Log.e(TAG, "onSensorChanged: called");
        if (sensorEvent != null && sensorEvent.sensor != null) {
            Sensor sensor = sensorEvent.sensor;
            if (sensorEvent.values.length > 0) {
                // The first value is truncated to an int, so 72.8 becomes 72, and it is sent as a
                // string in "state".
                int value = (int) sensorEvent.values[0];
                Log.e(TAG, "onSensorChanged: value = " + value + " sensor = " + sensor.getType());
                JSONObject heartRateInfo = new JSONObject();
                try {
                    heartRateInfo.put("state", String.valueOf(value));
                    heartRateInfo.put("sensor_name", sensor.getName());
                    heartRateInfo.put("vendor", sensor.getVendor());
                    heartRateInfo.put("version", sensor.getVersion());
                    heartRateInfo.put("power", sensor.getPower() + " mA");
                    heartRateInfo.put("resolution", sensor.getResolution());
                    heartRateInfo.put("max_range", sensor.getMaximumRange());

                    // Only heart-rate events are sent, with a fixed heart icon; each one starts a
                    // new WearMessageHandler thread.
                    if (sensor.getType() == Sensor.TYPE_HEART_RATE) {
                        heartRateInfo.put("icon", "mdi:cards-heart");
                        WearMessageHandler.sendMessage(this, WearMessageHandler.MSG_SET_HEART_RATE_INFO, heartRateInfo.toString());
                    }

                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                Log.e(TAG, "onSensorChanged: don't have any value");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

}
