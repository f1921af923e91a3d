/*
 * Sets up Wi-Fi round-trip-time ranging against nearby access points that respond to IEEE
 * 802.11mc. The constructor caches the location permission, RTT feature and RTT availability. It
 * registers WifiScanReceiver for scan results and RTT state changes, then starts a scan if
 * isReady() passes. Each scan-results broadcast runs handleScanResults, which picks up to the
 * per-request peer limit of responders and starts ranging on the single-thread executor.
 * RttRangingResultCallback only logs the outcome; nothing in this file calls updateSensor.
 * cleanup() unregisters the receiver and shuts the executor down.
 */
package com.zenmedor.arielacore.service.sensors;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiRTTMQTTSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(WifiRTTMQTTSensor.class);

    private static final String SENSOR_NAME = "WiFi RTT Positioning Sensor";
    private static final int SENSOR_CLASS = 20;

    private static final String SENSOR_ID = "_wifi_rtt";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:bluetooth-audio";
    private final WifiManager mWifiManager;
    private final WifiRttManager mWifiRttManager;
    private final RttRangingResultCallback mRttRangingResultCallback;
    private final WifiScanReceiver mWifiScanReceiver;
    /**
     * Runs the ranging callbacks one at a time; set to null by cleanup().
     */
    private ExecutorService mExecutor = null;
    /**
     * Cached result of the last permission check; isReady() refreshes it, and handleScanResults
     * reads it.
     */
    private boolean mLocationPermissionApproved = false;
    private boolean mHasWifiRTT = false;
    /**
     * Set at construction and refreshed on every RTT state-change broadcast before isReady() is
     * consulted.
     */
    private boolean mWiFiRTTEnabled = false;

    public WifiRTTMQTTSensor(SensorsAddon parent) {
        super(parent, DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE, SENSOR_NAME, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        mExecutor = Executors.newSingleThreadExecutor();
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiRttManager = (WifiRttManager) mContext.getApplicationContext().getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        mRttRangingResultCallback = new RttRangingResultCallback();

        int permissionCoarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

        mLocationPermissionApproved = permissionCoarse == PackageManager.PERMISSION_GRANTED;
        mHasWifiRTT = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
        // Without a WifiRttManager the flag stays false, so isReady() always fails and no scan is
        // started from this class.
        if (mWifiRttManager != null) {
            mWiFiRTTEnabled = mWifiRttManager.isAvailable();
        } else {
            Log.e(TAG, "onCreate: null mWifiRttManager");
        }
        if (Utils.DEBUG)
            Log.d(TAG, "onCreate: has location = " + mLocationPermissionApproved + " hasRTT = " + mHasWifiRTT + " wifirttEnabled = " + mWiFiRTTEnabled);
        // Register for scan results and changes in state of RTT capabilities
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED);
        mWifiScanReceiver = new WifiScanReceiver();
        mContext.registerReceiver(mWifiScanReceiver, filter);
        // Only the first scan is started here; later scans start from RTT state changes.
        // Scan-result broadcasts from scans other apps start are also received.
        if (isReady()) {
            mWifiManager.startScan();
        }
    }

    @Override
    public void cleanup() {
        if (mWifiScanReceiver != null) {
            try {
                mContext.unregisterReceiver(mWifiScanReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }

        if (mExecutor != null) {
            // shutdown() stops the executor from accepting new tasks but lets already queued
            // callbacks finish.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    //checks that location is permitted and that RTT is supported and available
    private boolean isReady() {
        // return false if any condition is not satisfied:
        //     * Required Location permission is missing
        //     * Wi-Fi or RTT manager is missing
        //     * RTT is not available
        //     * Device has no RTT feature
        int permissionCoarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

        // Re-reading the permission on each call means a grant made after construction is noticed,
        // and the cached flag is kept current for handleScanResults.
        mLocationPermissionApproved = permissionCoarse == PackageManager.PERMISSION_GRANTED;
        return mLocationPermissionApproved && mWifiManager != null && mWifiRttManager != null && mWiFiRTTEnabled && mHasWifiRTT;
    }

    private List<ScanResult> find80211mcSupportedAccessPoints(
            List<ScanResult> originalList) {
        List<ScanResult> list = new ArrayList<>();
        // Scan order is kept, and the loop stops as soon as the list reaches getMaxPeers(). If
        // that limit were 10, a responder appearing after the tenth would be ignored.
        for (ScanResult scanResult : originalList) {
            if (scanResult.is80211mcResponder()) {
                list.add(scanResult);
            }
            if (list.size() >= RangingRequest.getMaxPeers()) { // limit to what can fit in a single request
                break;
            }
        }
        return list;
    }

    private void handleScanResults() {
        // getScanResults returns the latest cached results, whichever scan produced them.
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults == null) {
            Log.e(TAG, "handleScanResults: no results");
            return;
        }
        // This uses the cached flag from the last isReady() call rather than a fresh check.
        if (mLocationPermissionApproved) {
            // Select access points for ranging that support IEEE 802.11mc
            ArrayList<ScanResult> rttCapableAPList = new ArrayList<>(
                    find80211mcSupportedAccessPoints(scanResults));

            if (Utils.DEBUG)
                Log.d(TAG, "handleScanResults: rtt networks found = " + rttCapableAPList.size());

            // With no responders, no ranging request is built and the scan is only logged.
            if (rttCapableAPList.size() > 0) {
                RangingRequest.Builder builder = new RangingRequest.Builder();
                for (ScanResult scanResult : rttCapableAPList) {
                    builder.addAccessPoint(scanResult);
                }
                RangingRequest rangingRequest = builder.build();

                // The permission is checked again right before startRanging, which needs it. If it
                // has been revoked, ranging is silently skipped.
                if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "handleScanResults: starting ranging");
                    mWifiRttManager.startRanging(
                            rangingRequest, mExecutor, mRttRangingResultCallback);
                }
            } else {
                Log.e(TAG, "handleScanResults: no RTT capabable networks found");
            }
        } else {
            // No location permission
            Log.e(TAG, "handleScanResults: location is not approved");
        }
    }

    /**
     * BroadcastReceiver for handling Wi-Fi scan and Wi-Fi RTT state change intents.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String action = intent.getAction();
            if (Utils.DEBUG)
                Log.d(TAG, "onReceive: action = " + action);
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Scan results availability
                    handleScanResults();
                    break;
                // The availability flag is refreshed first so that the isReady() calls below see
                // the new RTT state.
                case WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED:
                    // Wi-Fi RTT state change
                    mWiFiRTTEnabled = mWifiRttManager.isAvailable();
                    if (Utils.DEBUG)
                        Log.d(TAG, "onReceive: RTT state changed. Ready = " + isReady());
                    // Each transition to available triggers a new scan, which in turn leads to a
                    // ranging attempt.
                    if (isReady()) {
                        // Only start scan if Wi-Fi RTT enabled
                        mWifiManager.startScan();
                    }
            }
        }
    }

    /**
     * Static, so it cannot reach the sensor instance; results never leave this callback.
     */
    private static class RttRangingResultCallback extends RangingResultCallback {
        @Override
        public void onRangingFailure(int code) {
            // The code is the failure reason passed in by the RTT service; it is only logged.
            Log.e(TAG, "onRangingFailure() code: " + code);

        }

        @Override
        public void onRangingResults(List<RangingResult> list) {
            // Results are logged only when Utils.DEBUG is set and are otherwise discarded.
            if (Utils.DEBUG)
                Log.d(TAG, "onRangingResults(): " + list);
        }
    }
}
