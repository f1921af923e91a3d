/*
 * Publishes the phone's Bluetooth adapter name, MAC, on/off state, paired devices and nearby
 * devices found by discovery as one sensor with a JSON attribute set. A broadcast receiver tracks
 * adapter state changes and found devices into a shared list. A main-looper handler clears that
 * list and restarts discovery every 60 seconds. Each found device and each state change rebuilds
 * the attributes and pushes them through updateSensor. The static registration object reports
 * availability and builds the initial mobile-app attributes without creating an instance.
 */
package com.zenmedor.arielacore.service.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(BluetoothSensor.class);
    private static final String SENSOR_ICON = "mdi:bluetooth";
    private static final String SENSOR_NAME = "Bluetooth Sensor";
    private static final String SENSOR_ID = "_bluetooth";
    /**
     * Class id used both for the base sensor and for the MQTT-enabled lookup in the constructor.
     */
    private static final int SENSOR_CLASS = 8;
    private static final int MSG_SCAN = 1;
    @SuppressWarnings("ConstantConditions")
    private static final String SENSOR_UOM = "";
    private final Handler mHandler;
    private final BluetoothAdapter mBTAdapter;
    private boolean mBluetoothEnabled;
    /**
     * Found devices since the last scan restart, unique by MAC address through BTDevice.equals;
     * cleared on each 60-second rescan and when Bluetooth turns off.
     */
    private final List<BTDevice> mDiscoveredDevices = new ArrayList<>();
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String address = device.getAddress();
                // Short.MIN_VALUE marks a broadcast that carried no signal strength.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (Utils.DEBUG) {
                    Log.d(TAG, "device = " + deviceName + " rssi  = " + rssi);
                }
                BTDevice btDevice = new BTDevice(deviceName, address, rssi);
                // contains compares by address only, so a device already listed keeps its first
                // RSSI until the list is cleared by the next rescan.
                if (!mDiscoveredDevices.contains(btDevice)) {
                    mDiscoveredDevices.add(btDevice);
                    updateBluetoothInformation();
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (Utils.DEBUG) {
                    Log.d(TAG, "onReceive: bluetooth state changed. New state = " + state);
                }
                switch (state) {
                    // Turning on restarts the rescan cycle from now: the pending scan is dropped
                    // and a new one is due in 60 000 ms.
                    case BluetoothAdapter.STATE_ON:
                        mBluetoothEnabled = true;
                        mHandler.removeMessages(MSG_SCAN);
                        Message m = mHandler.obtainMessage(MSG_SCAN);
                        mHandler.sendMessageDelayed(m, 60 * 1000);
                        break;
                    // Turning off empties the found list and stops the rescan cycle until the
                    // adapter is on again.
                    case BluetoothAdapter.STATE_OFF:
                        mBluetoothEnabled = false;
                        mDiscoveredDevices.clear();
                        mHandler.removeMessages(MSG_SCAN);
                        break;
                }

                // Runs for every state change, including intermediate ones, so the published state
                // follows mBluetoothEnabled, which only STATE_ON and STATE_OFF change.
                updateBluetoothInformation();
            }
        }
    };

    public BluetoothSensor(ISensorManager sensorManagerAPI) {
        super(sensorManagerAPI, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_NAME, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        boolean mqtt_enabled = mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT);
        if (mqtt_enabled) {
            JSONArray mqtt_attrs = new JSONArray();
            // These key names match those written by updateBluetoothInformation and
            // registerMobileApi.
            mqtt_attrs.put("name").put("mac").put("bonded_devices").put("icon").put("state").put("discovered_devices");
            registerMQTTSensor(mqtt_attrs);
        }

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothEnabled = mBTAdapter.isEnabled();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // The receiver stays registered until cleanup unregisters it.
        mContext.registerReceiver(mBluetoothReceiver, filter);

        // Publishes the current adapter data once at start-up, before any broadcast arrives.
        updateBluetoothInformation();
        if (!mBTAdapter.isDiscovering()) {
            mBTAdapter.startDiscovery();
        }
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each scan tick clears the found list, restarts discovery and schedules the next
                // tick 60 seconds later, so the cycle repeats until cleanup or Bluetooth off
                // removes MSG_SCAN.
                if (msg.what == MSG_SCAN) {
                    mDiscoveredDevices.clear();
                    mBTAdapter.startDiscovery();
                    mHandler.removeMessages(MSG_SCAN);
                    Message m = mHandler.obtainMessage(MSG_SCAN);
                    mHandler.sendMessageDelayed(m, 60 * 1000);
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };
        // Dropping any queued MSG_SCAN first keeps at most one tick pending.
        mHandler.removeMessages(MSG_SCAN);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SCAN), 60 * 1000);
    }

    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                boolean result = true;
                // Only MQTT and MOBILE_APP support this sensor; any other mode returns false.
                switch (updateMode) {
                    case MQTT:
                    case MOBILE_APP:
                        return true;
                    default:
                        result = false;
                        break;
                }

                return result;
            }

            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public boolean isAvailable(Context context) {
                return BluetoothAdapter.getDefaultAdapter() != null; // Bluetooth is available
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager) {
                return new BluetoothSensor(sensorManager);
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManager) {

            }

            @Override
            public void registerMobileApi(ISensorManager sensorManager) {
                JSONObject mobile_attrs = new JSONObject();
                try {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With no default adapter, name and mac are empty strings and state is false;
                    // the two device lists always start empty.
                    mobile_attrs.put("name", btAdapter != null ? btAdapter.getName() : "").put("mac", btAdapter != null ? btAdapter.getAddress() : "").put("bonded_devices", "").put("icon", SENSOR_ICON).put("state", btAdapter != null ? String.valueOf(btAdapter.isEnabled()) : false).put("discovered_devices", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sensorManager.registerMobileAPISensor(mobile_attrs, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_ICON, SENSOR_NAME, SENSOR_UOM, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, "");

            }

            @Override
            public String getDescription() {
                return null;
            }
        };
    }

    @Override
    public void cleanup() {
        // Cancelling MSG_SCAN stops the self-rescheduling scan loop.
        mHandler.removeMessages(MSG_SCAN);
        if (mBluetoothReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is logged and ignored.
                mContext.unregisterReceiver(mBluetoothReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * Builds the full attribute object from live adapter data plus mDiscoveredDevices, then sends
     * it with the enabled flag as the state string, "true" or "false". A JSONException is logged
     * and whatever was filled in so far is still sent.
     */
    private void updateBluetoothInformation() {
        JSONObject attrs = new JSONObject();
        try {
            attrs.put("state", String.valueOf(mBluetoothEnabled));
            attrs.put("name", mBTAdapter.getName());
            attrs.put("icon", SENSOR_ICON);
            attrs.put("mac", mBTAdapter.getAddress());
            JSONArray bondedDevices = new JSONArray();
            Set<BluetoothDevice> devSet = mBTAdapter.getBondedDevices();
            // getBondedDevices can return null, which yields an empty bonded_devices array.
            if (devSet != null && !devSet.isEmpty()) {
                for (BluetoothDevice dev : devSet) {
                    bondedDevices.put(new JSONObject().put("name", dev.getName()).put("mac", dev.getAddress()));
                }
            }
            attrs.put("bonded_devices", bondedDevices);
            JSONArray discoveredDevices = new JSONArray();
            for (BTDevice dev : mDiscoveredDevices) {
                JSONObject devObj = new JSONObject();
                devObj.put("name", dev.deviceName);
                devObj.put("mac", dev.address);
                devObj.put("rssi", dev.rssi);
                discoveredDevices.put(devObj);
            }
            attrs.put("discovered_devices", discoveredDevices);
        } catch (JSONException e) {
            Log.e(TAG, "updateBluetoothInformation: exception = " + e.toString());
        }
        updateSensor(attrs, SENSOR_ICON, String.valueOf(mBluetoothEnabled));
    }

    /**
     * Snapshot of one device from a found broadcast; equality looks only at the MAC address.
     */
    private static class BTDevice {
        private String address;
        private final int rssi;
        private String deviceName;

        BTDevice(String devName, String dev_address, int dev_rssi) {
            deviceName = devName;
            address = dev_address;
            rssi = dev_rssi;
            // Null or empty names and addresses become "" so equals can call address.equals
            // without a null check.
            if (TextUtils.isEmpty(devName)) {
                deviceName = "";
            }
            if (TextUtils.isEmpty(address)) {
                address = "";
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof BTDevice))
                return false;
            BTDevice o = (BTDevice) obj;

            return this.address.equals(o.address);
        }
    }
}
