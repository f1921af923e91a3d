/*
 * Reports the device's position and battery level to the server as a device tracker. Fixes arrive
 * from a fused-location callback on the main looper, or from a background PendingIntent broadcast
 * that is fed back through updateFromIntent. Battery level comes from a registered
 * ACTION_BATTERY_CHANGED receiver. Each source stores its values in the fields and calls
 * sendTrackingState, which applies the accuracy and distance settings and may substitute zone or
 * earlier tracker coordinates. It sends only when something changed, unless forced. Location
 * requests start at construction when authenticated and on websocket connect, and the callback
 * subscription is dropped on disconnect and cleanup.
 */
package com.zenmedor.arielacore.service.addons;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class HassDeviceTracker extends AbstractAddon {
    private static final String TAG = Utils.makeTAG(HassDeviceTracker.class);

    public final static String ACTION_LOCATION_UPDATE = "com.zenmedor.arielacore.location.update";

    /**
     * The latest fix and battery level, written by the location callback, updateFromIntent and the
     * battery receiver, and read by sendTrackingState.
     */
    private double mGPSLatitude;
    private double mGPSLongitude;
    private float mGPSAccuracy;
    private int mBatteryLevel;
    /**
     * Last values actually sent. A double here, compared with the int battery level.
     */
    private double mLastBatteryLevel;
    /**
     * -1 for both means nothing has been sent yet, which makes calculateGPSDistance skip the
     * distance filter.
     */
    private double mLastGPSLatitude = -1;
    private double mLastGPSLongitude = -1;
    private final FusedLocationProviderClient mFusedclient;

    /**
     * True while this instance has registered location requests, so that repeat enables remove the
     * earlier one first.
     */
    private boolean mLocationSubscribed;

    /**
     * When tracking is off, this also removes background updates still registered under the same
     * PendingIntent, then reports that the add-on should not be created.
     */
    public static boolean canCreate(Context context){
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }

        boolean isEnabled = Utils.isTrackingEnabled(context);
        if (!isEnabled) {
            // Disable the tracking immediately if it was previously enabled
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            if (client != null) {
                client.removeLocationUpdates(getPendingIntent(context));
            }
        }
        return  isEnabled;
    }

    /**
     * Foreground delivery stores the newest fix and sends without forcing, so unchanged values are
     * skipped.
     */
    private final LocationCallback mFusedLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location lastLocation = locationResult.getLastLocation();
            if (lastLocation != null) {
                mGPSLatitude = lastLocation.getLatitude();
                mGPSLongitude = lastLocation.getLongitude();
                mGPSAccuracy = lastLocation.getAccuracy();
                sendTrackingState(false);
            }
        }
    };

    /**
     * The fixed component, action, data and request code 0 make every call resolve to an equal
     * PendingIntent, so removeLocationUpdates can cancel a request made by an earlier call or
     * instance. FLAG_MUTABLE on Android 12 and later lets the location service add its result
     * extras.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, "com.zenmedor.ariela.service.receivers.BootReceiver"));
        intent.setAction(ACTION_LOCATION_UPDATE);
        intent.setData(Uri.withAppendedPath(Uri.parse("URI_SCHEME://widget/id/"), ACTION_LOCATION_UPDATE));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    public HassDeviceTracker(ArielaStateMachine service){
        super(service);

        // The battery level is read up front, so a report has a value before any broadcast is
        // handled.
        mBatteryLevel = Utils.getDeviceBattery(mService.getContext());
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mService.getContext().registerReceiver(mReceiver, ifilter);
        mFusedclient = LocationServices.getFusedLocationProviderClient(mService.getContext());

        // Enable the location updates on the main thread
        if (mService.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            // Runs only when already authenticated. Otherwise onWebsocketConnected starts the
            // updates later.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                enableLocationUpdates(true);
            });
        }
    }

    @Override
    public void cleanup() {

        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");

        if (mReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // so a repeated cleanup is logged instead of crashing.
                mService.getContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }

        enableLocationUpdates(false);
    }

    @Override
    public void onWebsocketConnected() {
        // Enable the location updates on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            enableLocationUpdates(true);
        });
    }

    @Override
    public void onWebsocketDisconnected() {
        enableLocationUpdates(false);
    }

    @Override
    public void onEntitiesAvailable() {
        // Entities now exist, so the zone and device_tracker lookups in sendTrackingState can find
        // their entities.
        sendTrackingState(false);
    }

    @Override
    public void onEntityUpdated(String entityID) {

    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    // Internal classes

    private BroadcastReceiver mReceiver = new BroadcastReceiver (){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.DEBUG) Log.d(TAG, "BatteryStatusReceiver intent = " + intent);

            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // level and scale are floats so that level / scale is not integer division. For
                // example, 45 / 50 = 0.9 gives 90, and missing extras give -1 / -1 and so 100.
                float level = intent.getIntExtra("level", -1);
                float scale = intent.getIntExtra("scale", -1);
                mBatteryLevel = Math.round(100 * (level / scale));
                sendTrackingState(false);
            }
        }
    };

    /**
     * Sends the current state through whichever channels are enabled. force bypasses only the
     * unchanged-value check, not the accuracy or distance filters.
     */
    private void sendTrackingState(boolean force){
        if (Utils.DEBUG) Log.d(TAG, "sendTrackingState: called");

        double latitude = mGPSLatitude;
        double longitude = mGPSLongitude;
        int accuracy = Math.round(mGPSAccuracy);
        int battery = mBatteryLevel;

        // Check the accuracy constraint
        int sharedAccuracy = Utils.getSharedIntValue(mService.getContext(), "setting_device_tracker_accuracy", 0);
        // A setting of 0 turns the filter off. Otherwise a fix whose rounded accuracy radius in
        // metres is at or above the limit is dropped: a limit of 50 rejects 50 and 80 but keeps
        // 49.
        if (sharedAccuracy != 0 && accuracy >= sharedAccuracy) {
            Log.e(TAG, "sendTrackingState: ignore update. Accuracy = " + accuracy +
                    " set accuracy = " + sharedAccuracy);
            return;
        }

        // Check the distance constraint
        int sharedDistance = Utils.getSharedIntValue(mService.getContext(), "setting_device_tracker_distance", 0);
        float gpsDistance = calculateGPSDistance(latitude, longitude);
        // The distance is measured from the last sent point and is -1 before the first send, so
        // the first update always passes. With a limit of 100, a 40 m move is dropped.
        if (sharedDistance != 0 && (gpsDistance != -1 && gpsDistance < sharedDistance)) {
            Log.e(TAG, "sendTrackingState: ignore update. distance = " + gpsDistance +
                    " set distance = " + sharedDistance + " new lat = " + latitude + " new Long = " + longitude +
                    " old lat = " + mLastGPSLatitude + " old long = " + mLastGPSLongitude);
            return;
        }

        // Check the zone detection
        boolean ignoreZones = Utils.getSharedBooleanValue(mService.getContext(), "setting_device_tracker_ignore_wifi", false);
        // An empty string means no zone. The Wi-Fi connection is tried first, then the IP, and
        // both are skipped when the ignore setting is on.
        String zoneDetected = "";
        if (!ignoreZones) {
            zoneDetected = Utils.getWifiConnectionZone(mService.getContext());
            if (TextUtils.isEmpty(zoneDetected)) zoneDetected = Utils.getWifiConnectionZoneByIP(mService.getContext());
        }

        if (Utils.DEBUG) Log.d(TAG, "sendTrackingState: zoneDetected = " + zoneDetected + " ignoreZones = " + ignoreZones);
        if (!TextUtils.isEmpty(zoneDetected)) {
            if (Utils.DEBUG) Log.d(TAG, "sendTrackingState: device is connected to assigned zone = " + zoneDetected);

            // Now we are connected to assigned zone. Get the entity
            Entity entity = mService.getEntityByID(zoneDetected);
            if (entity != null && entity.attributes != null &&
                    entity.attributes.has("latitude") && entity.attributes.has("longitude")) {
                double zoneLatitude = 0;
                double zoneLongitude = 0;
                try {
                    // A failed cast leaves a value at 0, which the nonzero check below treats as
                    // missing.
                    zoneLatitude = (double) entity.attributes.get("latitude");
                    zoneLongitude = (double) entity.attributes.get("longitude");
                } catch (Exception e) {
                    Log.e(TAG, "sendTrackingState: exception = " + e.toString());
                }
                // Use the home zone coordinates
                if (zoneLatitude != 0 && zoneLongitude != 0) {
                    if ("zone.home".equals(zoneDetected)) {
                        // Persist the values
                        Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(zoneLatitude));
                        Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(zoneLongitude));
                        latitude = zoneLatitude;
                        longitude = zoneLongitude;
                    }
                }
            } else {
                Log.e(TAG, "sendTrackingState: failed to retrieve home entity");
                // Without the entity, home coordinates come from the saved values, defaulting to
                // the current ones when nothing was stored.
                if ("zone.home".equals(zoneDetected)) {
                    String value = Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(latitude));
                    latitude = Double.parseDouble(value);
                    value = Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(longitude));
                    longitude = Double.parseDouble(value);
                }
            }
        }

        //If no coordinates for device tracker and mobile app, maybe the location update service disabled
        // In this case - let's get the previous coordinates from the latest device tracker update
        boolean deviceTrackerEnabled = Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_see", false);
        if (deviceTrackerEnabled && ((latitude == 0) || (longitude == 0))) {
            try {
                String trackingName = Utils.getTrackingName(mService.getContext());
                Entity entity = mService.getEntityByID("device_tracker" + "." + trackingName.toLowerCase());
                if (entity != null && entity.attributes != null &&
                        entity.attributes.has("latitude") && entity.attributes.has("longitude")) {
                    // Use the coordinates of the device tracker entity
                    latitude = (double) entity.attributes.get("latitude");
                    longitude = (double) entity.attributes.get("longitude");
                } else {
                    Log.e(TAG, "sendTrackingState: failed to retrieve device with id = " + trackingName);
                }
            } catch (Exception e) {
                Log.e(TAG, "sendTrackingState: exception = " + e.toString());
            }
        }

        String deviceId = Utils.getTrackingName(mService.getContext());

        if (Utils.DEBUG) Log.d(TAG, "sendTrackingState : device id = " + deviceId + " lat = " + latitude
                + " lon = " + longitude + " battery = " + battery + " accuracy = " + accuracy + " device Name = " + deviceId);

        // Rejects only when both are zero, unlike the either-is-zero test above.
        if ((latitude == 0) && (longitude == 0)) {
            Log.e(TAG, "sendTrackingState: failed to send device tracking request");
            return;
        }

        //Check if something was changed, otherwise avoid to send update
        if (!force && (mLastGPSLatitude == latitude) && (mLastGPSLongitude == longitude) && (mLastBatteryLevel == battery)) {
            Log.e(TAG, "sendTrackingState: no need to update anything");
            return;
        }

        // result ends true if the see request was sent or the mobile app channel is on, because
        // that branch sets it regardless. Only then are the sent values remembered for the change
        // and distance checks.
        boolean result = false;
        // Sending via the device tracking message
        if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_see", false)) {
            String trackingName = Utils.getTrackingName(mService.getContext());
            // deviceId and trackingName come from the same call, so the request carries the same
            // name in two fields.
            DeviceTrackerRequest request = new DeviceTrackerRequest(trackingName, latitude, longitude, accuracy, battery, "", deviceId);
            result = mService.send(request, null);
        } else {
            Log.e(TAG, "sendTrackingState: device tracker see not enabled");
        }

        // Sending via the mobile app
        if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_mobile_app", false)) {
            // update the mobile app location
            result = true;
            Utils.updateMobileAppLocation(getContext(), latitude, longitude, accuracy, battery);
        } else {
            Log.e(TAG, "sendTrackingState: device tracker mobile app not enabled");
        }

        if (Utils.DEBUG) Log.d(TAG, "sendTrackingState: sending device tracking request. Ret = " +  result);
        if (result) {
            mLastGPSLatitude = latitude;
            mLastGPSLongitude = longitude;
            mLastBatteryLevel = battery;
        }
    }

    /**
     * Returns the distance in metres from the last sent point to the new one, or -1 when nothing
     * has been sent yet.
     */
    private float calculateGPSDistance(double newlat, double newLong){
        if (mLastGPSLatitude == -1 && mLastGPSLongitude == -1) return -1;

        float res[] = new float[1];
        Location.distanceBetween(mLastGPSLatitude, mLastGPSLongitude, newlat, newLong, res);
        return res[0];
    }

    /**
     * Enabling checks the tracking setting and permissions, removes any earlier PendingIntent
     * request, and registers both the main-looper callback and the background PendingIntent.
     * Disabling removes the callback registration.
     */
    private void enableLocationUpdates(boolean enable) {
        if (enable) {
            if (!Utils.isTrackingEnabled(mService.getContext())) {
                Log.e(TAG, "startLocationUpdates: tracking not enabled");
                return;
            }

            // Needs fine location, the Android 10 location check and coarse location. If any one
            // is missing, the background request is cancelled and a send is still attempted with
            // stored or fallback coordinates.
            if (!Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, mService.getContext()) ||
                    (!Utils.hasAndroid10LocationPermission(mService.getContext()) ||
                            !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mService.getContext()))) {
                Log.e(TAG, "startLocationUpdates: location permission not allowed");
                if (mLocationSubscribed) {
                    mFusedclient.removeLocationUpdates(getPendingIntent(mService.getContext()));
                    mLocationSubscribed = false;
                }

                // Get the previous coordinates in any case
                sendTrackingState(false);

                return;
            } else {
                // Fails only if neither fine nor coarse location is granted, which the location
                // calls below require.
                if ((ActivityCompat.checkSelfPermission(mService.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(mService.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    Log.e(TAG, "startLocationUpdates: location permission not granted");
                    return;
                }

                // The earlier background request is removed before registering again.
                if (mLocationSubscribed) {
                    mFusedclient.removeLocationUpdates(getPendingIntent(mService.getContext()));
                    mLocationSubscribed = false;
                }

                int period = Utils.getTrackingPeriod(mService.getContext());
                LocationRequest request = new LocationRequest();
                // The interval comes from the tracking period setting, in milliseconds as
                // LocationRequest expects. The fastest interval caps delivery at one fix per
                // minute, even when the period is shorter.
                request.setInterval(period);
                // One min in any case
                request.setFastestInterval(60000);
                request.setPriority(Utils.getTrackingPriority(mService.getContext()));
                // Foreground fixes reach mFusedLocationCallback on the main thread. The
                // PendingIntent request below delivers to the broadcast receiver component.
                mFusedclient.requestLocationUpdates(request, mFusedLocationCallback, Looper.getMainLooper());

                // This is using the background updates
                mFusedclient.requestLocationUpdates(request, getPendingIntent(mService.getContext()));

                mLocationSubscribed = true;
            }
        } else {
            if (mLocationSubscribed) {
                if (mFusedclient != null) {
                    // Only the callback registration is removed here. The PendingIntent request is
                    // removed on the permission path and in canCreate.
                    mFusedclient.removeLocationUpdates(mFusedLocationCallback);
                }

                mLocationSubscribed = false;
            }
        }
    }

    /**
     * Entry point for background location broadcasts. It extracts the latest fix from a
     * fused-location intent, stores it and forces a send, so the unchanged-value check is skipped.
     * Intents without a result are only logged.
     */
    public void updateFromIntent(Intent intent) {

        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null) {
                Log.e(TAG, "updateFromIntent: failed to extract result from intent");
                return;
            }

            Location lastLocation = result.getLastLocation();
            if (lastLocation != null) {
                mGPSLatitude = lastLocation.getLatitude();
                mGPSLongitude = lastLocation.getLongitude();
                mGPSAccuracy = lastLocation.getAccuracy();

                if (Utils.DEBUG) Log.d(TAG, "updateFromIntent: sending new GPS coordinates");
                if (Utils.DEBUG) Log.d(TAG, "updateFromIntent : lat = " + mGPSLatitude + " lon = " + mGPSLongitude);
                sendTrackingState(true);

            } else {
                Log.e(TAG, "updateFromIntent: null location");
            }
        } else {
            Log.e(TAG, "updateFromIntent: no location in the intent");
        }
    }
}
