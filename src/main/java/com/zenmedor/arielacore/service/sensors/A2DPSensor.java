/*
 * Publishes the state of A2DP audio devices as a sensor: the last device's name and address,
 * whether it is connected, when it was seen and, with location permission, where the phone was. A
 * broadcast receiver registered in the constructor drives the work: adapter on and off open or
 * close the A2DP profile proxy, and connection changes report the device. When the proxy connects,
 * the first already-connected device is reported. The proxy reference and the cleanup flag are
 * shared between these callbacks; cleanup releases the proxy and receiver and flags the object, so
 * a proxy delivered later is closed rather than kept. The static registration tells the sensor
 * framework when the sensor is available and which attributes it starts with.
 */
package com.zenmedor.arielacore.service.sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A2DPSensor extends Sensor implements BluetoothProfile.ServiceListener {

    /**
     * Default adapter; null on devices without Bluetooth, in which case the constructor requests
     * no proxy.
     */
    private final BluetoothAdapter mAdapter;
    /**
     * A2DP proxy handed over by onServiceConnected; null until then and again after a disconnect,
     * adapter off or cleanup.
     */
    private BluetoothA2dp mProfileSink;
    /**
     * Written by cleanup and read in the proxy callback, which can arrive after cleanup; volatile
     * makes the write visible to whichever thread runs that callback.
     */
    private volatile boolean mCleanedUp;
    private final FusedLocationProviderClient mFusedClient;
    private final ProfileStatusReceiver mReceiver;
    private final static String SENSOR_UOM = "";

    public A2DPSensor(ISensorManager sensorManagerAPI) {
        super(sensorManagerAPI, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_NAME, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        // Attribute names for MQTT discovery are registered only when the sensor is enabled for
        // MQTT; they match the keys that sendDeviceInformation fills.
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT)) {
            JSONArray classAttributes = new JSONArray();
            classAttributes.put("icon").put("last_device_name").put("last_device_mac").put("last_device_latitude").put("maps").put("state").put("last_seen").put("last_device_longitude");
            registerMQTTSensor(classAttributes);
        }
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mFusedClient = LocationServices.getFusedLocationProviderClient(mContext);
        // If Bluetooth is off now, the proxy is requested later, when the receiver sees the
        // adapter turn on.
        if (mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON) {
            getProfileProxy();
        }
        mReceiver = new ProfileStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);

    }

    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {
            @Override
            public boolean isAvailable(Context context) {
                // Checks only that a Bluetooth adapter exists, not that it is on.
                return BluetoothAdapter.getDefaultAdapter() != null;
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManagerAPI) {
                return new A2DPSensor(sensorManagerAPI);
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE update_mode) {
                boolean ans = false;
                // True for mobile app and MQTT modes; any other mode reports the sensor
                // unavailable.
                switch (update_mode) {
                    case MOBILE_APP:
                    case MQTT:
                        ans = true;
                        break;
                    default:
                        break;
                }
                return ans;
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManagerAPI) {

            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManagerAPI) {
                JSONObject obj = new JSONObject();
                try {

                    // Seeds every attribute with an empty string and sets state to "false", so the
                    // sensor is registered as disconnected before any device is seen.
                    obj.put("icon", SENSOR_ICON).put("last_device_name", "").put("last_device_mac", "").put("last_device_latitude", "").put("maps", "").put("state", String.valueOf(false)).put("last_seen", "").put("last_device_longitude", "");
                    sensorManagerAPI.registerMobileAPISensor(obj, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_ICON, SENSOR_NAME, SENSOR_UOM, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM);
                } catch (JSONException e) {
                    Log.e(TAG, "registerMobileApi: exception = " + e.toString());
                }
            }
        };
    }


    @Override
    public void cleanup() {
        // The flag is set first, so a proxy callback that is still pending closes its proxy on
        // arrival instead of storing it.
        mCleanedUp = true;
        closeProfileProxy();
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private static final String SENSOR_ICON = "mdi:bluetooth-audio";
    private static final String SENSOR_NAME = "A2DP Sensor";
    private static final String TAG = Utils.makeTAG(A2DPSensor.class);
    private static final String SENSOR_ID = "_a2dp";
    private final static int SENSOR_CLASS = 19;

    /**
     * Builds one property object and publishes it at once. When location permissions and the fused
     * client are present, it also requests the last known location; if one arrives, coordinates
     * and a map link are added to the same object and it is published again, so one event can give
     * two updates. A null device publishes nothing.
     */
    private void sendDeviceInformation(BluetoothDevice device, boolean connected) {
        if (device == null) {
            return;
        }
        JSONObject prop = new JSONObject();
        try {
            Calendar c = Calendar.getInstance();
            // The shared format gives year-month-day, a literal T, hours and minutes and the zone
            // offset, without seconds.
            String lastSeen = DATE_FORMAT.format(c.getTime());
            prop.put("last_device_name", device.getName());
            prop.put("last_device_mac", device.getAddress());
            prop.put("state", connected);
            prop.put("last_seen", lastSeen);
            prop.put("icon", SENSOR_ICON);
            // Fine location, coarse location and the Android 10 check must all pass; otherwise
            // only the update without coordinates is sent.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && Utils.hasAndroid10LocationPermission(mContext)) {
                if (mFusedClient != null) {
                    mFusedClient.getLastLocation().addOnSuccessListener(location -> {
                        if (location != null) {
                            try {
                                prop.put("last_device_latitude", location.getLatitude());
                                prop.put("last_device_longitude", location.getLongitude());
                                prop.put("maps", "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude());
                                updateSensor(prop, SENSOR_ICON, String.valueOf(connected));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "sendDeviceInformation: fused client is null");
                }
            } else {
                Log.e(TAG, "sendDeviceInformation: location permission not granted");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without waiting for the location lookup, so this update carries no coordinates.
        updateSensor(prop, SENSOR_ICON, String.valueOf(connected));
    }


    @SuppressLint("MissingPermission")
    private void getProfileProxy() {
        // A proxy already held makes a second request unnecessary; a new request's result arrives
        // asynchronously in onServiceConnected.
        if (mProfileSink != null) {
            Log.e(TAG, "getProfileProxy: proxy already init");
            return;
        }
        mAdapter.getProfileProxy(mContext, this, BluetoothProfile.A2DP);
    }

    private void closeProfileProxy() {
        // With no proxy held there is nothing to release; otherwise the proxy is closed and
        // forgotten, so getProfileProxy can request a fresh one.
        if (mProfileSink == null) {
            return;
        }
        if (mAdapter == null) {
            return;
        }
        mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mProfileSink);
        mProfileSink = null;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        if (Utils.DEBUG) {
            Log.d(TAG, "onServiceConnected");
        }
        if (mCleanedUp) {
            // A proxy that arrives after cleanup is closed at once rather than kept.
            if (mAdapter != null && bluetoothProfile != null) {
                mAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
            }
            return;
        }
        mProfileSink = (BluetoothA2dp) bluetoothProfile;
        if (mProfileSink != null) {
            // Only the first connected device is reported; the others in the list wait for their
            // own connection broadcasts.
            List<BluetoothDevice> connected_a2dp = mProfileSink.getConnectedDevices();
            if (connected_a2dp != null && !connected_a2dp.isEmpty()) {
                BluetoothDevice sendTo = connected_a2dp.get(0);
                if (sendTo != null) {
                    sendDeviceInformation(sendTo, true);
                    Log.e(TAG, "onServiceConnected: HFP device = " + sendTo.toString());
                } else {
                    Log.e(TAG, "onServiceConnected: no HFP connected devices");
                }
            } else {
                Log.e(TAG, "onServiceConnected: no HFP connected devices");
            }
        } else {
            Log.e(TAG, "onServiceConnected: null service");
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onServiceDisconnected(int i) {
        // Dropping the reference lets the next adapter-on broadcast request a new proxy.
        mProfileSink = null;
    }

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    /**
     * Registered for both A2DP connection changes and adapter state changes; the adapter branch
     * keeps the proxy in step with Bluetooth power.
     */
    private class ProfileStatusReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String action = intent.getAction();
            if (Utils.DEBUG) {
                Log.d(TAG, "onReceive intent = " + action);
            }
            switch (action) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    BluetoothDevice currentlyConnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing state extra defaults to 0, which equals STATE_DISCONNECTED, so it
                    // is reported as a disconnect.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    if (Utils.DEBUG) {
                        Log.d(TAG, "onReceive: profile state changed: state = " + state);
                    }
                    // Intermediate states such as connecting or disconnecting are ignored; only
                    // the two end states are published, with state true for connected.
                    if (currentlyConnectedDevice != null && (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_CONNECTED)) {
                        sendDeviceInformation(currentlyConnectedDevice, state == BluetoothProfile.STATE_CONNECTED);
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The MIN_VALUE default matches neither STATE_ON nor STATE_OFF, so a missing
                    // extra changes nothing; the turning-on and turning-off states are ignored as
                    // well.
                    int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (Utils.DEBUG) {
                        Log.d(TAG, "onReceive: ACTION_STATE_CHANGED: state = " + adapterState);
                    }
                    if (adapterState == BluetoothAdapter.STATE_ON) {
                        getProfileProxy();
                    } else if (adapterState == BluetoothAdapter.STATE_OFF) {
                        closeProfileProxy();
                    }
                    break;
                default:
                    break;
            }
        }
    }


}
