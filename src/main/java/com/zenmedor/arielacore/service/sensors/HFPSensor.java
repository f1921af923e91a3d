/*
 * Publishes the Bluetooth hands-free headset connection as a sensor. It reports the device name,
 * MAC address, connected state and time of the change, and adds the last known location when
 * location permissions allow. Two paths lead to the same reporting method. One is the headset
 * profile proxy: on connect it reports the first device that is already connected. The other is a
 * broadcast receiver that follows adapter power changes and headset connection changes. The proxy
 * is held in a field shared by both paths. cleanup must run once the sensor is dropped, so that
 * the proxy is closed and the receiver is unregistered.
 */
package com.zenmedor.arielacore.service.sensors;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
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

public class HFPSensor extends Sensor implements BluetoothProfile.ServiceListener {
    private static final String TAG = Utils.makeTAG(HFPSensor.class);

    private static final String SENSOR_ICON = "mdi:phone-bluetooth";
    private static final String SENSOR_NAME = "HFP Sensor";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ID = "_hfp";
    private static final int SENSOR_CLASS = 18;
    /**
     * Minute-precision timestamp for last_seen, with a numeric zone offset such as +0200 after the
     * hours and minutes.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private final ProfileStatusReceiver mReceiver;
    private final BluetoothAdapter mAdapter;
    private final FusedLocationProviderClient mFusedClient;
    /**
     * Holds the headset proxy once onServiceConnected delivers it. It is cleared on disconnect, on
     * close and when the adapter turns off. While it is non-null, getProfileProxy does nothing, so
     * only one proxy is ever requested.
     */
    private BluetoothHeadset mProfileSink;
    /**
     * Volatile so that the flag set by cleanup is seen by the proxy callback even if that callback
     * runs on another thread.
     */
    private volatile boolean mCleanedUp;

    public HFPSensor(ISensorManager sensorManager) {
        super(sensorManager, Sensor.DEVICE_CLASS.DEVICE_CLASS_NONE,
                SENSOR_NAME, Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        // The attribute names match the keys written by registerMobileApi and
        // sendDeviceInformation. They are registered only when this sensor class is enabled for
        // MQTT.
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT)){
            JSONArray array = new JSONArray();
            array.put("icon");
            array.put("last_device_name");
            array.put("last_device_mac");
            array.put("last_device_latitude");
            array.put("maps");
            array.put("state");
            array.put("last_seen");
            array.put("last_device_longitude");

            registerMQTTSensor(array);
        }

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mFusedClient = LocationServices.getFusedLocationProviderClient(mContext);

        // The proxy is requested now only if the adapter is already on. Otherwise the receiver
        // requests it when an ACTION_STATE_CHANGED broadcast reports STATE_ON.
        if (mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON){
            getProfileProxy();
        }

        mReceiver = new ProfileStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The receiver is registered after the proxy request, so a connection that exists at start
        // is reported through onServiceConnected, and later changes come through the receiver.
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Builds the descriptor the sensor manager uses to query metadata, check availability and
     * create instances. The descriptor asks for no runtime permissions, even though location is
     * added only when it is granted.
     */
    public static ISensorRegistration getSensorRegistration(){
        return new ISensorRegistration() {
            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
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
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManager) {
                //empty
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager) {
                return new HFPSensor(sensorManager);
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                switch (updateMode){
                    case MQTT: // for availability via mqtt
                    case MOBILE_APP: // for availability in mobile app api
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManagerAPI) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("icon", SENSOR_ICON);
                    jsonObject.put("last_device_name", "");
                    jsonObject.put("last_device_mac", "");
                    jsonObject.put("last_device_latitude", "");
                    jsonObject.put("maps", "");
                    jsonObject.put("state", String.valueOf(false));
                    jsonObject.put("last_seen", "");
                    jsonObject.put("last_device_longitude", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                sensorManagerAPI.registerMobileAPISensor(jsonObject,
                        Sensor.DEVICE_CLASS.DEVICE_CLASS_NONE,
                        SENSOR_ICON,
                        SENSOR_NAME,
                        "",
                        Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                        SENSOR_ID, SENSOR_UOM
                );
            }

            @Override
            public boolean isAvailable(Context context) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                return bluetoothAdapter != null;
            }
        };
    }

    @Override
    public void cleanup() {
        mCleanedUp = true;
        closeProfileProxy();

        if (mReceiver != null){
            try {
                mContext.unregisterReceiver(mReceiver);
            }catch (IllegalArgumentException e){
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * Returns at once for a null device. Otherwise it sends an update without coordinates straight
     * away. If both location permissions and the Android 10 check pass, and a last location
     * exists, the listener adds latitude, longitude and a maps link to the same JSON object and
     * sends a second update later.
     */
    private void sendDeviceInformation(BluetoothDevice bluetoothDevice, boolean state){
        if (bluetoothDevice == null){
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try{
            Calendar cal = Calendar.getInstance();
            String currentDate = DATE_FORMAT.format(cal.getTime());

            jsonObject.put("last_device_name", bluetoothDevice.getName());
            jsonObject.put("last_device_mac", bluetoothDevice.getAddress());
            jsonObject.put("state", state);
            jsonObject.put("last_seen", currentDate);
            jsonObject.put("icon", SENSOR_ICON);

            // All three checks must pass: fine location, coarse location and the Android 10
            // helper. If any one fails, the update carries no location keys at all.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED &&
                    Utils.hasAndroid10LocationPermission(mContext)){
                if (mFusedClient != null){
                    // The success listener runs after this method has returned, so the update on
                    // the last line of the method is always sent first. If getLastLocation yields
                    // null, no second update is sent.
                    mFusedClient.getLastLocation().addOnSuccessListener(location -> {
                        if (location != null){
                            try {
                                jsonObject.put("last_device_latitude", location.getLatitude());
                                jsonObject.put("last_device_longitude", location.getLongitude());
                                jsonObject.put("maps", "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude());
                                updateSensor(jsonObject, SENSOR_ICON, String.valueOf(state));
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

        // Sent whether or not location was added. When a JSON step throws, the keys already put
        // are still sent.
        updateSensor(jsonObject, SENSOR_ICON, String.valueOf(state));
    }

    /**
     * Asynchronous: the proxy arrives later through onServiceConnected with this object as
     * listener. Callers must make sure mAdapter is non-null.
     */
    private void getProfileProxy(){
        // If proxy is already initialized, just return
        if (mProfileSink != null) {
            Log.e(TAG, "getProfileProxy: proxy already init");
            return;
        }

        mAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
    }

    /**
     * Does nothing when no proxy is held. Clearing the field lets a later STATE_ON request a fresh
     * proxy.
     */
    private void closeProfileProxy(){
        if (mProfileSink != null && mAdapter != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mProfileSink);
            mProfileSink = null;
        }
    }

    @Override
    public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
        if (Utils.DEBUG) { Log.d(TAG, "onServiceConnected"); }

        if (mCleanedUp) {
            // A proxy that arrives after cleanup is closed at once rather than kept.
            if (mAdapter != null && bluetoothProfile != null) {
                mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothProfile);
            }
            return;
        }

        mProfileSink = (BluetoothHeadset) bluetoothProfile;

        if (mProfileSink != null){
            List<BluetoothDevice> devices = mProfileSink.getConnectedDevices();

            if (devices != null && !devices.isEmpty()){
                BluetoothDevice dev = devices.get(0);
                if (dev != null){
                    sendDeviceInformation(dev, true);
                    Log.e(TAG, "onServiceConnected: HFP device = " + dev.toString());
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

    @Override
    public void onServiceDisconnected(int i) {
        mProfileSink = null;
    }

    /**
     * Reacts to two broadcasts: adapter power changes, which open or close the proxy, and headset
     * connection changes, which are reported for the device carried in the intent.
     */
    private class ProfileStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            final String action = intent.getAction();

            if (Utils.DEBUG){
                Log.d(TAG, "onReceive intent = " + action);
            }

            switch (action){
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    if (Utils.DEBUG){
                        Log.d(TAG, "onReceive: ACTION_STATE_CHANGED: state = " + state);
                    }

                    // Only STATE_ON and STATE_OFF act; the turning-on and turning-off states fall
                    // through with no effect.
                    if (state == BluetoothAdapter.STATE_ON) {
                        getProfileProxy();
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        closeProfileProxy();
                    }

                    break;
                }

                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int state =
                            intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

                    if (Utils.DEBUG){
                        Log.d(TAG, "onReceive: profile state changed: state = " + state);
                    }

                    // Intermediate connecting and disconnecting states are skipped, so only
                    // settled states are reported. For example, STATE_CONNECTED sends state true
                    // and STATE_DISCONNECTED sends false.
                    if (device != null && (state == BluetoothHeadset.STATE_DISCONNECTED ||
                            state == BluetoothHeadset.STATE_CONNECTED)){
                        sendDeviceInformation(device, state == BluetoothHeadset.STATE_CONNECTED);
                    }

                    break;
            }
        }
    }
}
