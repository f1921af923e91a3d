/*
 * Reports the installed non-system applications over MQTT and launches an app when its package
 * name arrives on a dedicated start-app topic. When MQTT mode is enabled, the constructor declares
 * the attributes, builds the start-app topic from the discovery topic and the tracking name, and
 * sends the app list once from a background thread. onMQTTTopicReceived ignores every topic except
 * that one and posts the launch to the main looper. Only MQTT mode is offered; the mobile-API
 * hooks do nothing.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationsSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(ApplicationsSensor.class);
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_NAME = " Applications Sensor";
    private static final String SENSOR_ID = "_apps";
    private static final String SENSOR_ICON = "mdi:apps";
    private static final int SENSOR_CLASS = 11;
    /**
     * Stays empty unless MQTT mode is enabled in the constructor, and is the only topic
     * onMQTTTopicReceived acts on.
     */
    private String mStartAppTopic = "";

    public ApplicationsSensor(ISensorManager ISensorManager) {
        super(ISensorManager,
                DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE,
                SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, Sensor.UPDATE_MODE.MQTT)) {
            JSONArray sensorAttrs = new JSONArray();
            sensorAttrs.put("icon").put("apps_names").put("apps_count").put("apps_packages");
            registerMQTTSensor(sensorAttrs);
            // Example: a tracking name of "Tab" gives the entity id android_tab_apps, and the
            // topic becomes the discovery topic followed by /sensor/android_tab_apps/startapp.
            String appEntityId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_apps";
            mStartAppTopic = mDiscoveryTopic + "/sensor/" + appEntityId + "/startapp";

            // The list is sent once here, at construction; nothing in this class sends it again
            // later.
            sendInstalledApps();
        }
    }

    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {
            @Override
            public boolean isAvailable(Context context) {
                return true;
            }

            @Override
            public Sensor getInstance(ISensorManager ISensorManager) {
                return new ApplicationsSensor(ISensorManager);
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
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public void registerMobileApi(ISensorManager ISensorManager) {

            }

            @Override
            public void updateSensorInformation(ISensorManager ISensorManager) {

            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                // Offered only in MQTT mode, since launching apps depends on the MQTT start-app
                // topic.
                switch (updateMode) {
                    case MQTT:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }
        };
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the package's application flags; packages with the bit set
        // are left out of the report.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onMQTTTopicReceived(String topic, String data) {
        if (!mStartAppTopic.equals(topic)) {
            return;
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "onMessageArrived: app to start = " + data);
        }
        // The launch is posted to the main thread. Any exception, for example from an unknown
        // package name, is caught and logged there instead of reaching the Handler.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                PackageManager packageManager = mContext.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(data);
                // getLaunchIntentForPackage returns null for packages without a launchable
                // activity, in which case the message is silently ignored.
                if (intent != null) {
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e(TAG, "onMessageArrived: exception = " + e.toString());
            }
        });
    }

    private void sendInstalledApps() {
        // Enumerating packages and loading their labels is done on a new thread so the constructor
        // returns without waiting for it.
        new Thread(() -> {
            JSONObject sensorObj = new JSONObject();
            try {
                sensorObj.put("icon", SENSOR_ICON);
                JSONArray appsArray = new JSONArray();
                JSONArray packagesArray = new JSONArray();
                List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    if (isSystemPackage(packageInfo)) {
                        continue;
                    }
                    String appName = packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                    String packageName = packageInfo.applicationInfo.packageName;
                    if (Utils.DEBUG) {
                        Log.d(TAG, "sendInstalledApps: app = " + appName + " package = " + packageName);
                    }
                    // Names and package ids are appended in the same iteration, so index i in both
                    // arrays refers to the same app.
                    packagesArray.put(packageName);
                    appsArray.put(appName);
                }
                sensorObj.put("apps_names", appsArray);
                sensorObj.put("apps_packages", packagesArray);
                sensorObj.put("apps_count", appsArray.length());
                // The state is the number of reported apps as a string, for example "12";
                // apps_count holds the same number as an integer.
                updateSensor(sensorObj, SENSOR_ICON, String.valueOf(appsArray.length()));
            } catch (Exception e) {
                Log.e(TAG, "sendInstalledApps: exception = " + e.toString());
            }
        }).start();
    }
}
