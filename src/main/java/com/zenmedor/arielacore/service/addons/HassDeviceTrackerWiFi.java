/*
 * Reports the device's position to the server based on the Wi-Fi zone it is connected to, not on
 * GPS, along with the battery percentage. A broadcast receiver registered in the constructor feeds
 * battery and connectivity changes into sendTrackingState, which also runs once entities become
 * available. The zone's coordinates come from the matching entity's latitude and longitude
 * attributes, and home coordinates are cached in shared preferences as a fallback for zone.home.
 * Depending on two settings, the result goes out as a device tracker request, a mobile app
 * location update, or both. cleanup must be called to unregister the receiver.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class HassDeviceTrackerWiFi extends AbstractAddon {

    private static final String TAG = Utils.makeTAG(HassDeviceTrackerWiFi.class);

    private static final String HOME_ENTITY = "zone.home";
    private static final String LATITUDE_STR = "latitude";
    private static final String LONGITUDE_STR = "longitude";

    /**
     * mBatteryLevel holds the latest battery percentage, seeded from Utils in the constructor and
     * then updated by the receiver; mLastBatteryLevel holds the percentage last reported and
     * starts at 0.
     */
    private int mBatteryLevel;
    private int mLastBatteryLevel;

    private final BatteryStatusReceiver mReceiver;

    public HassDeviceTrackerWiFi (ArielaStateMachine service) {
        super(service);
        this.mBatteryLevel = Utils.getDeviceBattery(mService.getContext());
        this.mReceiver = new BatteryStatusReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver stays registered until cleanup unregisters it, so it keeps calling
        // sendTrackingState for the addon's whole lifetime.
        mService.getContext().registerReceiver(this.mReceiver, iFilter);
    }

    /**
     * Refused on wear builds; otherwise the tracking setting alone decides whether the addon is
     * created.
     */
    public static boolean canCreate (Context context) {
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        return Utils.isTrackingEnabled(context);
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }
        if (this.mReceiver != null) {
            try {
                mService.getContext().unregisterReceiver(this.mReceiver);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    @Override
    public void onWebsocketConnected() {
    }

    @Override
    public void onWebsocketDisconnected() {
    }

    @Override
    public void onEntitiesAvailable() {
        // Forced, so the first report goes out even if the battery level matches the last reported
        // one.
        sendTrackingState(true);
    }

    @Override
    public void onEntityUpdated(String message) {
    }

    @Override
    public void onActionsExecuteFinished() {
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String intentName = intent.getAction();
            if (Utils.DEBUG) {
                Log.d(TAG, "BatteryStatusReceiver intent = " + intentName);
            }
            if (TextUtils.isEmpty(intentName)) {
                return;
            }
            switch (intentName) {
                case Intent.ACTION_BATTERY_CHANGED:
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Example: level 45 and scale 100 give 0.45, rounded to 45 percent. If both
                    // extras are missing, -1 / -1 gives 1.0, which becomes 100.
                    float percentage = level / (float) scale;
                    mBatteryLevel = Math.round(percentage * 100);
                    // Not forced: the report is sent only if the rounded percentage differs from
                    // mLastBatteryLevel.
                    sendTrackingState(false);
                    break;
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    // A connectivity change may change the Wi-Fi zone, so the report is forced
                    // whatever the battery level.
                    sendTrackingState(true);
                    break;
                default:
                    Log.e(TAG, "onReceive: unhandled action = " + intentName);
                    break;
            }
        }
    }

    private void sendTrackingState(boolean force) {
        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState: called");
        }
        String deviceName = Utils.getTrackingName(mService.getContext());
        double lat = 0.0;
        double lon = 0.0;
        int gpsSource = Math.round(100);
        int baterryLevel = mBatteryLevel;
        // The Wi-Fi zone lookup is tried first, and the IP-based lookup only when it returns an
        // empty zone; an empty zone after both reports 0,0.
        String zone = Utils.getWifiConnectionZone(mService.getContext());
        if (TextUtils.isEmpty(zone)) {
            zone = Utils.getWifiConnectionZoneByIP(mService.getContext());
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "isWifiHomeConnection: zoneDetected = " + zone);
        }
        if (!TextUtils.isEmpty(zone)) {
            if (Utils.DEBUG) {
                Log.d(TAG, "isWifiHomeConnection: device is connected to home wifi");
            }
            Entity entity = mService.getEntityByID(zone);
            // When the entity is missing or lacks either coordinate, the report uses 0,0, except
            // for zone.home, which reads the coordinates cached on an earlier success (default
            // "0.0").
            if (entity == null || entity.attributes == null || !entity.attributes.has(LATITUDE_STR) || !entity.attributes.has(LONGITUDE_STR)) {
                Log.e(TAG, "sendTrackingState: failed to retrieve zone = " + zone);
                lat = 0.0;
                lon = 0.0;
                if (HOME_ENTITY.equals(zone)) {
                    lat = Double.parseDouble(Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(0.0)));
                    lon = Double.parseDouble(Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(0.0)));
                }
            } else {
                try {
                    // The casts throw if an attribute holds something other than a Double, such as
                    // an Integer; the catch then falls back to 0,0.
                    lat = (Double) entity.attributes.get(LATITUDE_STR);
                    lon = (Double) entity.attributes.get(LONGITUDE_STR);
                } catch (Exception e) {
                    Log.e(TAG, "isWifiHomeConnection: exception = " + e.toString());
                    lat = 0;
                    lon = 0;
                }
                // only valid home zone coordinates are reported and cached
                if (lat != 0 && lon != 0 && HOME_ENTITY.equals(zone)) {
                    Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(lat));
                    Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(lon));
                } else {
                    lat = 0.0;
                    lon = 0.0;
                }
            }
        } else {
            lat = lon = 0.0;
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState : device id = " + deviceName + " lat = " + lat + " lon = " + lon + " battery = " + baterryLevel + " device Name = " + deviceName);
        }
        boolean executed = false;
        // Example: with last reported 80 and current 80, a non-forced call does nothing; a current
        // 79 sends and then stores 79.
        if (force || mLastBatteryLevel != baterryLevel) {
            if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_see", false)) {
                String trackerID = Utils.getTrackingName(mService.getContext());
                // executed takes the return value of send, but the mobile app branch below can
                // overwrite it with true.
                executed = mService.send(new DeviceTrackerRequest(trackerID, lat, lon, gpsSource, baterryLevel, "", deviceName, "router"), null);
            }
            else {
                Log.e(TAG, "sendTrackingState: device tracker see not enabled");
            }
            if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_mobile_app", false)) {
                executed = true;
                Utils.updateMobileAppLocation(getContext(), lat, lon, gpsSource, baterryLevel);
            }
            else {
                Log.e(TAG, "sendTrackingState: device tracker mobile app not enabled");
            }
            // The level is recorded only if at least one path ran. If send returns false and the
            // mobile app path is disabled, the same level is tried again on the next battery
            // broadcast.
            if (executed) {
                mLastBatteryLevel = baterryLevel;
            }
        } else {
            Log.e(TAG, "sendTrackingState: no need to update anything");
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState: sending device tracking request. Ret = " + executed);
        }
    }
}
