/*
 * Publishes the Wi-Fi adapter's state and, while it is enabled, the current connection's details
 * as one sensor value with attributes. The constructor registers MQTT entities when that mode is
 * enabled for the sensor class. It then registers WiFiStatusReceiver, which rebuilds the full
 * attribute set on every Wi-Fi or network state broadcast and pushes it with updateSensor. The
 * static registration object tells the sensor manager how to create the sensor, which update modes
 * it supports and whether the device has Wi-Fi. It also registers the mobile API sensor with
 * placeholder attributes. cleanup() undoes the receiver registration and must run before the
 * sensor is dropped.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(WiFiSensor.class);
    private static final String SENSOR_NAME = "WiFi Sensor";
    private static final int SENSOR_CLASS = 4;
    private static final String SENSOR_ID = "_wifi";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:wifi";
    private final WiFiStatusReceiver mReceiver;

    public WiFiSensor(ISensorManager manager) {
        super(manager, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_NAME, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT)) {
            JSONArray entities = new JSONArray();
            // These names are the attribute keys the receiver puts into each update, apart from
            // "state", which is sent as the sensor's main value.
            entities.put("ssid").put("bssid").put("rssi").put("link_speed").put("ip").put("signal").put("icon").put("mac");
            registerMQTTSensor(entities);
        }
        // The receiver stays registered until cleanup(). It listens to WIFI_STATE_CHANGED_ACTION
        // and NETWORK_STATE_CHANGED_ACTION, so connecting to a network also sends an update.
        mReceiver = new WiFiStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private static String getIpAddress(WifiInfo wifiInfo) {
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (ip & 0xFF), ((ip >> 8) & 0xFF),
                ((ip >> 16) & 0xFF), ((ip >> 24) & 0xFF));
    }

    /**
     * The returned object describes the sensor without creating it; getInstance builds a new
     * WiFiSensor for the given manager.
     */
    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {

            @Override
            public Sensor getInstance(ISensorManager parent) {
                return new WiFiSensor(parent);
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                // Only the MQTT and MOBILE_APP modes are supported; every other mode reports the
                // sensor as unavailable.
                switch (updateMode) {
                    case MQTT:
                    case MOBILE_APP:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManager) {
                // Empty strings declare the same attribute keys the receiver later fills in; only
                // the icon gets its real value here. If put throws, the exception is printed and
                // the possibly partial object is still registered.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("state", "");
                    jsonObject.put("ssid", "").put("bssid", "").put("rssi", "").put("link_speed", "").put("ip", "").put("signal", "").put("icon", SENSOR_ICON).put("mac", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sensorManager.registerMobileAPISensor(jsonObject, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_ICON, SENSOR_NAME, SENSOR_UOM, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, "");
            }

            // Left empty; in this file, values reach the manager only through WiFiStatusReceiver.
            @Override
            public void updateSensorInformation(ISensorManager sensorManager) {

            }

            @Override
            public boolean isAvailable(Context context) {
                PackageManager pm = context.getPackageManager();
                // A null PackageManager is treated as no Wi-Fi, so the sensor is reported
                // unavailable.
                return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_WIFI);
            }
        };
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example on a second cleanup(); it is logged and not rethrown.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * Non-static so it can use the enclosing sensor's mContext and updateSensor.
     */
    private class WiFiStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            if (Utils.DEBUG)
                Log.d(TAG, "WiFiStatusReceiver intent = " + action);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    String switchState;
                    // These defaults are sent unchanged unless Wi-Fi is enabled and connection
                    // info is obtained, so a disabled adapter still reports every attribute, with
                    // 0 or "".
                    int ssid_rssi = 0, link = 0, signal = 0;
                    String ssid = "", bssid = "", ip = "", mac = "";

                    // EXTRA_WIFI_STATE is read with a default of -1. For a network-state broadcast
                    // the state is taken from WifiManager instead. If that service is null, the
                    // value stays -1 and maps to "unknown".
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                        WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wm != null)
                            wifiState = wm.getWifiState();
                    }

                    if (Utils.DEBUG)
                        Log.d(TAG, "onReceive: wifiState = " + wifiState);

                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLING:
                            switchState = "enabling";
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            switchState = "enabled";
                            break;
                        case WifiManager.WIFI_STATE_DISABLING:
                            switchState = "disabling";
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            switchState = "disabled";
                            break;
                        default:
                            switchState = "unknown";
                            break;
                    }
                    // Connection details are collected only in the enabled state; enabling,
                    // disabling, disabled and unknown keep the defaults.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        WifiInfo wInfo = null;
                        if (wifiManager != null) {
                            // Any exception from getConnectionInfo is logged and leaves wInfo
                            // null, so the update still goes out with default values instead of
                            // failing the broadcast.
                            try {
                                wInfo = wifiManager.getConnectionInfo();
                            } catch (Exception e) {
                                Log.e(TAG, "getConnectionInfoEx: e = " + e.toString());
                            }
                        }
                        if (wInfo != null) {
                            ssid = Utils.removeDoubleQuotes(wInfo.getSSID());
                            bssid = wInfo.getBSSID();
                            ssid_rssi = wInfo.getRssi();
                            link = wInfo.getLinkSpeed();
                            ip = getIpAddress(wInfo);
                            mac = wInfo.getMacAddress();
                            // calculateSignalLevel maps the RSSI into one of 5 buckets, so signal
                            // ranges from 0 to 4.
                            signal = WifiManager.calculateSignalLevel(wInfo.getRssi(), 5);
                        }
                    }
                    jsonObject.put("state", switchState);
                    jsonObject.put("ssid", ssid).put("bssid", bssid).put("rssi", ssid_rssi).put("link_speed", link).put("ip", ip).put("signal", signal).put("icon", SENSOR_ICON).put("mac", mac);

                    // The state string becomes the sensor's main value, and the JSON object
                    // carries the attributes.
                    updateSensor(jsonObject, SENSOR_ICON, switchState);

                } catch (JSONException e) {
                    // On a JSONException no update is sent for this broadcast.
                    e.printStackTrace();
                }
            }
        }
    }
}
