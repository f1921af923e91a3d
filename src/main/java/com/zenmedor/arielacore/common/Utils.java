/*
 * Static helpers for an Android client of a home-automation server: persisted settings, network
 * and zone detection, server URL selection, webhook and history HTTP calls, MQTT credential tests,
 * widget broadcasts, and small device and string utilities. Every shared getter and setter goes
 * through one cached DBSettings handle for the active server. That server's name is read from a
 * common settings database, so closeCurrentDB must run after the active server changes for later
 * calls to reach the new database. Zone detection feeds getServerURL, whose result is the base for
 * the asynchronous OkHttp calls; those authenticate with the stored password as either a legacy
 * header or a bearer token. DEBUG is a process-wide flag that many methods read to decide whether
 * to log.
 */
package com.zenmedor.arielacore.common;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.R;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.RequestResult;
import com.zenmedor.arielacore.service.mqttclient.MqttAndroidClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Built with makeTAG, so it reads "HA_Utils".
     */
    private static final String TAG = makeTAG(Utils.class);

    private static final String TAG_BEGIN = "HA_";

    /**
     * Action of the widget update broadcast that sendWidgetUpdate builds; sendImplicitBroadcast
     * finds receivers by querying for intents with this action.
     */
    public final static String WIDGET_SENSOR_COMPONENT_UPDATE = "com.zenmedor.ariela.sensorupdate";

    // Indicates if debug is enabled or not
    public static boolean DEBUG = false;

    /**
     * These two keys live in CommonSettings.db rather than in a per-server database; getDBSettings
     * reads the active-server key to decide which database to open.
     */
    public static final String SETTING_COMMON_HA_SERVERS = "setting_common_ha_servers";
    public static final String SETTING_COMMON_ACTIVE_SERVER = "setting_common_ha_server";

    /**
     * Cached per-server settings handle shared by every get and set helper; it is created lazily
     * under the class lock and dropped by closeCurrentDB.
     */
    private static DBSettings sDBSettings = null;

    /**
     * Closes and forgets the cached handle so the next settings call reopens it and re-reads the
     * active server name. Without this call after switching servers, reads and writes keep going
     * to the previous server's database. It is synchronized on the class like getDBSettings, so a
     * handle can't be closed while another thread is creating one.
     */
    public static synchronized void closeCurrentDB() {
        if (sDBSettings != null) {
            try {
                sDBSettings.close();
            } catch (Exception e) {
                Log.e(TAG, "closeCurrentDB: exception = " + e.toString());
            }

            // Cleared even when close threw, so a handle that failed to close is never handed out
            // again.
            sDBSettings = null;
        }
    }

    /**
     * Prefixes the class's simple name with "HA_" and cuts the result to 23 characters. Example: a
     * 25-character class name gives a 28-character string, of which only the first 23 characters
     * are kept; "Utils" gives the 8-character "HA_Utils", which is left whole.
     */
    public static String makeTAG(Class clazz) {
        String output = TAG_BEGIN + clazz.getSimpleName();

        // Limit tag lengths to 23 characters
        if (output.length() > 23) output = output.substring(0, 23);

        return output;
    }

    /**
     * Opens CommonSettings.db just long enough to read the active server name, closes it, then
     * opens and caches a database named after that server. Later calls return the cached handle
     * without re-reading the name.
     */
    private static synchronized DBSettings getDBSettings(Context context) {
        if (sDBSettings == null) {
            DBSettings commonSettings = new DBSettings(context, "CommonSettings.db");
            // The name read here decides which database every shared value belongs to until
            // closeCurrentDB clears the cache.
            String server = commonSettings.getStringProperty(SETTING_COMMON_ACTIVE_SERVER, "");

            try {
                commonSettings.close();
            } catch (Exception e) {
                Log.e(TAG, "getDBSettings: exception = " + e.toString());
            }

            // Connect to the specific instance
            Log.d(TAG, "getDBSettings : active server = " + server);
            // The per-server database is keyed by the server name, so each configured server keeps
            // its own settings, including debug mode and the wear flag.
            sDBSettings = new DBSettings(context, server);
        }

        return sDBSettings;
    }

    /**
     * Updates the in-memory flag at once and persists it for the active server. isDebugModeEnabled
     * reads only the persisted value, so the two can differ after a server switch until something
     * copies the stored value back into DEBUG.
     */
    public static void enableDebugMode(Context context, boolean enable) {
        DEBUG = enable;
        setSharedBooleanValue(context, "setting_debug_mode", enable);
    }

    /**
     * A null context returns false without touching the database.
     */
    public static boolean isDebugModeEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isDebugModeEnabled: null context");
            return false;
        }

        return getSharedBooleanValue(context, "setting_debug_mode", false);
    }

    /**
     * Stored through the same per-server handle as every other shared value, so it is read from
     * whichever server is active.
     */
    public static boolean getWearBuild(Context context) {
        return getSharedBooleanValue(context, "WEAR_BUILD", false);
    }

    public static void setWearBuild(Context context, boolean wearBuild) {
        setSharedBooleanValue(context, "WEAR_BUILD", wearBuild);
    }

    /**
     * Writes one string for the active server. All shared getters and setters here follow the same
     * pattern: any exception, including one raised while opening the database, is logged and
     * swallowed, so callers never see a failure. Getters return the supplied default instead.
     */
    public static void setSharedValue(Context context, String stringKey, String stringValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null) {
                Log.e(TAG, "setSharedValue: null database handler");
                return;
            }

            dbSettings.setStringProperty(stringKey, stringValue);
        } catch (Exception e) {
            Log.e(TAG, "setSharedValue: exception = " + e.toString());
        }
    }

    /**
     * On any failure the caller's default comes back.
     */
    public static String getSharedStringValue(Context context, String stringKey, String defaultValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null) {
                Log.e(TAG, "getSharedStringValue: null database handler");
                return defaultValue;
            }

            return dbSettings.getStringProperty(stringKey, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedStringValue: exception = " + e.toString());

            return defaultValue;
        }
    }

    /**
     * Ints are stored as decimal strings. Example: setSharedIntValue(ctx, "k", 42) stores "42",
     * which parses back to 42. A stored "abc" makes parseInt throw; that is caught and
     * defaultValue is returned.
     */
    public static int getSharedIntValue(Context context, String stringKey, int defaultValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null) {
                Log.e(TAG, "getSharedIntValue: null database handler");
                return defaultValue;
            }

            // The default is passed as a string and parsed back, so the no-value case goes through
            // the same parse path as a stored value.
            return Integer.parseInt(dbSettings.getStringProperty(stringKey, String.valueOf(defaultValue)));
        } catch (Exception e) {
            Log.e(TAG, "getSharedIntValue: exception = " + e.toString());

            return defaultValue;
        }
    }

    /**
     * Booleans use DBSettings' own boolean accessors, so their stored form is defined by that
     * class rather than by the string helpers here.
     */
    public static boolean getSharedBooleanValue(Context context, String stringKey, boolean defaultValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null) {
                Log.e(TAG, "getSharedBooleanValue: null database handler");
                return defaultValue;
            }

            return dbSettings.getBooleanProperty(stringKey, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedBooleanValue: exception = " + e.toString());

            return defaultValue;
        }
    }

    /**
     * Counterpart of getSharedIntValue: the value is stored as String.valueOf(intValue), so -5
     * becomes "-5".
     */
    public static void setSharedIntValue(Context context, String stringKey, int intValue) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null) {
                Log.e(TAG, "setSharedIntValue: null database handler");
                return;
            }

            dbSettings.setStringProperty(stringKey, String.valueOf(intValue));
        } catch (Exception e) {
            Log.e(TAG, "setSharedIntValue: exception = " + e.toString());
        }
    }

    public static void setSharedBooleanValue(Context context, String stringKey, boolean value) {
        try {
            DBSettings dbSettings = getDBSettings(context);
            if (dbSettings == null) {
                Log.e(TAG, "setSharedBooleanValue: null database handler");
                return;
            }

            dbSettings.setBooleanProperty(stringKey, value);
        } catch (Exception e) {
            Log.e(TAG, "setSharedBooleanValue: exception = " + e.toString());
        }
    }

    /**
     * Strips one pair of enclosing double quotes, the form in which Android reports Wi-Fi SSIDs.
     * Example: "\"Home\"" gives Home. A string quoted at only one end is returned unchanged, and
     * null or empty input gives "".
     */
    public static String removeDoubleQuotes(String original) {
        if (TextUtils.isEmpty(original)) return "";

        String t = original;

        final int len = t.length();
        // The len > 1 test keeps a lone quote character from reaching substring(1, 0), which would
        // throw.
        if (len > 1 && t.charAt(0) == '"' && t.charAt(len - 1) == '"') {
            t = t.substring(1, len - 1);
        }

        return t;
    }

    // Sends the Intent explicitly to every receiver that matches it.
    public static void sendImplicitBroadcast(Context ctx, Intent i) {
        // Every receiver that resolves for the Intent gets its own explicit copy carrying a
        // component, because Android 8 and later no longer deliver most implicit broadcasts to
        // manifest-declared receivers. When nothing matches, nothing is sent, and any exception is
        // only logged.
        try {
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

            for (ResolveInfo resolveInfo : matches) {
                // A fresh copy for each receiver leaves the caller's Intent without a component.
                Intent explicit = new Intent(i);
                ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

                explicit.setComponent(cn);
                ctx.sendBroadcast(explicit);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendImplicitBroadcast: exception = " + e.toString());
        }
    }

    /**
     * Turns an entity state into display text: "not_home" becomes "Away" and "home" becomes
     * "Home". Any other state is followed by a space and the unit_of_measurement attribute when
     * one is present. Underscores then become spaces. Examples: state "21.5" with unit "°C" gives
     * "21.5 °C", and "heat_cool" gives "heat cool". A null entity or any exception gives "".
     */
    public static String getEntityFormattedState(Entity entityObj) {
        try {
            if (entityObj == null) {
                Log.e(TAG, "getFormattedState: null entity");
                return "";
            }

            String currentState = entityObj.getCurrentState();
            String state;
            // The matches are exact and case-sensitive, so "Home" or "HOME" falls through to the
            // generic branch.
            if ("not_home".equals(currentState)) {
                state = "Away";
            } else if ("home".equals(currentState)) {
                state = "Home";
            } else {
                String unit = entityObj.attributes.getString("unit_of_measurement");
                state = entityObj.getCurrentState().concat((unit != null) ? " " + unit : "");
            }

            return state.replace('_', ' ');
        } catch (Exception e) {
            Log.e(TAG, "getEntityFormattedState: exception = " + e.toString());
        }

        return "";
    }

    /**
     * Builds the widget update. Climate entities get three lines: the operation mode, the target
     * temperature to one decimal with its unit, and the current temperature formatted by a string
     * resource. Other types use getEntityFormattedState. Example: mode "heat", temperature 21, no
     * unit attribute and no stored unit gives "heat\n21.0 °C\n" followed by the resource text.
     */
    private static void sendWidgetUpdate(Context context, Entity entityObject, String imageName, String imageURL) {
        Intent newWidgetEntityUpdate = new Intent(WIDGET_SENSOR_COMPONENT_UPDATE);

        if (entityObject.type == EntityType.CLIMATE) {
            String unit;

            // The entity's own unit comes first. After it comes the stored temperature unit
            // setting, whose default is degrees Celsius.
            if (TextUtils.isEmpty(entityObject.attributes.getString("unit_of_measurement"))) {
                unit = getSharedStringValue(context, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C");
            } else {
                unit = entityObject.attributes.getString("unit_of_measurement");
            }

            String modeState = entityObject.attributes.getString("operation_mode") + "\n";
            // A missing temperature attribute reads as 0, so the line shows 0.0 instead of
            // failing. The default locale sets the decimal separator, giving "21,0" in a comma
            // locale.
            String targetTemperature = String.format(Locale.getDefault(), "%1$.1f %2$s", entityObject.attributes.<Number>get("temperature", 0).doubleValue(), unit) + "\n";
            modeState = modeState + targetTemperature + context.getResources().getString(R.string.climate_current_temperature, entityObject.attributes.<Number>get("current_temperature", 0).doubleValue(), unit);

            newWidgetEntityUpdate.putExtra("extra_item_value", modeState);
        } else {
            newWidgetEntityUpdate.putExtra("extra_item_value", Utils.getEntityFormattedState(entityObject));
        }

        newWidgetEntityUpdate.putExtra("extra_item_id", entityObject.id);
        newWidgetEntityUpdate.putExtra("extra_item_name", entityObject.getFriendlyName());
        newWidgetEntityUpdate.putExtra("extra_image_name", imageName);
        newWidgetEntityUpdate.putExtra("extra_image_url", imageURL);

        Utils.sendImplicitBroadcast(context, newWidgetEntityUpdate);
    }

    /**
     * The default icon is applied before the link lookup, because getEntityLink receives the same
     * entity object after that change. The broadcast is sent from its callback, so it goes out
     * only when that callback runs, possibly later on another thread. An exception from the lookup
     * is only logged.
     */
    public static void updateWidgetItem(final Context service, final Entity entity) {
        HassUtils.applyDefaultIcon(entity);

        try {
            ImageUtils.getInstance(service).getEntityLink(service, entity, (imageName, imageURL) -> sendWidgetUpdate(service, entity, imageName, imageURL));
        } catch (Exception e) {
            Log.e(TAG, "updateWidgetItem: exception = " + e.toString());
        }
    }

    /**
     * Defaults to false when the setting is unset, and returns false for a null context without
     * reading the database.
     */
    public static boolean isMQTTEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isMQTTEnabled: null context");
            return false;
        }

        return getSharedBooleanValue(context, "setting_mqtt_enabled", false);
    }

    public static boolean isAutoReconnectEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isAutoReconnectEnabled: null context");
            return false;
        }

        return getSharedBooleanValue(context, "settings_autoreconnect", false);
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing to future updates. The percentage is level divided by scale, times 100, rounded:
     * level 37 on scale 50 gives 74. A null context returns -1, and a missing intent returns 50.
     */
    public static int getDeviceBattery(Context context) {
        if (context == null) {
            Log.e(TAG, "getDeviceBattery: null context");
            return -1;
        }

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The application context is used, so the sticky query does not depend on the lifetime of
        // the caller's component.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, iFilter);

        if (batteryStatus == null) {
            Log.e(TAG, "getDeviceBattery: null intent");
            return 50;
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The float cast avoids integer division, which would give 0 for every level below the
        // scale.
        return Math.round((level / (float) scale) * 100);
    }

    /**
     * The stored choice, default "0", is parsed as an int. There is no catch, so a non-numeric
     * stored value throws NumberFormatException to the caller. A null context returns 5000.
     */
    public static int getTrackingMode(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingMode: null context");
            return 5000;
        }

        String mode = Utils.getSharedStringValue(context, "setting_tracker_type", "0");

        if (Utils.DEBUG) {
            Log.d(TAG, "getTrackingMode: current tracking mode = " + mode);
        }

        return Integer.parseInt(mode);
    }

    /**
     * Unknown values and the default "0" both map to the balanced priority, 102. A null context
     * returns 5000 rather than one of the mapped priorities.
     */
    public static int getTrackingPriority(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingPriority: null context");
            return 5000;
        }

        String priority = Utils.getSharedStringValue(context, "setting_tracker_priority", "0");

        // Location request priorities: 100 high accuracy, 102 balanced power, 105 no power
        switch (priority) {
            case "0":
            default:
                return 102;
            case "1":
                return 100;
            case "2":
                return 105;
        }
    }

    /**
     * Maps the stored choices "0" to "5" to milliseconds: 30 s, 1 min, 5 min, 15 min, 30 min and 1
     * h. The default "1" gives 60000, and a null context or any other value gives 5000.
     */
    public static int getTrackingPeriod(Context context) {
        if (context == null) {
            Log.e(TAG, "getTrackingPeriod: null context");
            return 5000;
        }

        String time = Utils.getSharedStringValue(context, "setting_tracker_time", "1");

        switch (time) {
            case "0":
                return 30000;

            case "1":
                return 60000;

            case "2":
                return 300000;

            case "3":
                return 900000;

            case "4":
                return 1800000;

            case "5":
                return 3600000;

            default:
                return 5000;
        }
    }

    /**
     * Resolves the device name used in sensor unique ids. The order is the stored name, then the
     * system Bluetooth name, then a name built from build fields. Spaces, plus signs, hyphens and
     * apostrophes become underscores, and one trailing underscore is dropped. Example: "Pixel
     * 7-Pro " becomes "Pixel_7_Pro_" and then "Pixel_7_Pro".
     */
    public static String getTrackingName(Context context) {
        String deviceName = Utils.getSharedStringValue(context, "setting_phone_name", "");
        boolean changed = false;

        // Try to first get the android phone name if available!
        if (TextUtils.isEmpty(deviceName)) {
            try {
                deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            } catch (Exception e) {
                Log.e(TAG, "getTrackingName: exception = " + e.toString());
            }

            // changed is set even when the Bluetooth lookup failed or returned nothing; the
            // fallback below then supplies the name, and it is stored either way.
            changed = true;
        }

        // Fallback
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "android" + "_" + Build.MANUFACTURER + "_" + Build.DEVICE + "_" + Build.VERSION.RELEASE;

            changed = true;
        }

        // Normalize the device name: replace spaces and separators with underscores
        if (!TextUtils.isEmpty(deviceName)) {
            deviceName = deviceName.replace(' ', '_').replace('+', '_').replace('-', '_').replace('\'', '_');
            // Only one trailing underscore is removed, so "a__" becomes "a_".
            if (deviceName.endsWith("_")) {
                deviceName = deviceName.substring(0, deviceName.length() - 1);
            }
        }

        // A derived name is written both to the default SharedPreferences and to the per-server
        // settings read at the top of this method, so later calls return it directly without
        // recomputing. A stored name is never rewritten, even though normalization may change the
        // value returned.
        if (changed) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("setting_phone_name", deviceName)
                    .apply();
            Utils.setSharedValue(context, "setting_phone_name", deviceName);
        }

        return deviceName;
    }

    /**
     * Tracking defaults to on when the setting is unset, unlike the MQTT and debug flags, but a
     * null context still gives false.
     */
    public static boolean isTrackingEnabled(Context context) {
        if (context == null) {
            Log.e(TAG, "isTrackingEnabled: null context");
            return false;
        }

        return getSharedBooleanValue(context, "setting_device_tracker", true);
    }

    /**
     * Background location became a separate runtime permission in API 29, so older versions count
     * as granted without any check.
     */
    public static boolean hasAndroid10LocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < 29) return true;

        return Utils.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, context);
    }

    /**
     * On API 23 and later, an app whose target SDK is below 23 is reported as granted without a
     * check. Otherwise checkSelfPermission decides. If the package lookup fails, the target stays
     * 0 and takes the same granted shortcut. A NoSuchMethodError is logged and leaves the result
     * true.
     */
    public static boolean hasPermission(String name, final Context context) {
        boolean has = true;

        try {
            int minSdk = 0;
            try {
                minSdk = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= 23) {
                int result = (minSdk < 23) ? PackageManager.PERMISSION_GRANTED : context.checkSelfPermission(name);

                has = result == PackageManager.PERMISSION_GRANTED;
            } else {
                int result = ActivityCompat.checkSelfPermission(context, name);

                has = result == PackageManager.PERMISSION_GRANTED;
            }
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "NoSuchMethodError: " + e.toString());
        }

        return has;
    }

    /**
     * Extracts the "result" field of a JSON message. It first deserializes into RequestResult; if
     * that throws or yields null, it reads "result" from the Ason object parsed up front. Null or
     * empty input returns null.
     */
    public static Object getObjectResultFromString(String message) {
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "getObjectResultFromString: null or empty string");
            return null;
        }

        // Parsed before the typed attempt so the fallback below can use it without parsing again.
        Ason jsonObject = new Ason(message);
        RequestResult resource = null;

        try {
            resource = Ason.deserialize(message, RequestResult.class);
        } catch (Exception e) {
            Log.e(TAG, "getObjectResultFromString: exception = " + e.toString());
        }

        if (resource == null) {
            Log.e(TAG, "onMessage: null request resource");

            if (DEBUG) Log.d(TAG, "onMessage: trying to retrieve JSON");

            return jsonObject.get("result");
        }

        return resource.result;
    }

    // Returns true if we detect more than home assistant 0.92 or higher
    public static boolean getMobileAPI(Context context) {
        // Parses the stored server version as major.minor and returns true when major is at least
        // 1 or minor is at least 92. Examples: "0.91" gives false, "0.92.2" gives true, and
        // "0.100" gives true because the parts are compared as numbers, not text. With no stored
        // version the default "0.80" gives false. An unparseable part throws inside the try and
        // gives false.
        try {
            String serverVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
            if (DEBUG) {
                Log.d(TAG, "getMobileAPI: server version = " + serverVersion);
            }

            String versions[] = serverVersion.split("\\.");
            if ((versions != null) && (versions.length >= 2)) {
                int major = Integer.parseInt(versions[0]);
                int minor = Integer.parseInt(versions[1]);

                if (DEBUG) {
                    Log.d(TAG, "getMobileAPI: server version = major = " + major + " minor = " + minor);
                }

                // Once major is at least 1, minor is ignored, so "1.0" counts as supported.
                return ((major >= 1) || (minor >= 92));
            }
        } catch (Exception e) {
            Log.e(TAG, "getMobileAPI: exception = " + e.toString());
        }

        return false;
    }

    /**
     * Reads the SSID from the sticky NETWORK_STATE_CHANGED broadcast without subscribing. The
     * value keeps any surrounding quotes, and callers strip them. A null context, no sticky intent
     * or no WifiInfo extra gives "".
     */
    public static String getWifiSSID(Context context) {
        String ssid = "";
        if (context == null) {
            return ssid;
        }

        Intent intent = context.registerReceiver(null, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        if (intent != null) {
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            if (wifiInfo != null) {
                String wifiSSID = wifiInfo.getSSID();
                if (wifiSSID != null) {
                    ssid = wifiSSID;
                }
            }
        }

        return ssid;
    }

    /**
     * Reads the list of SSID-to-zone mappings, stored as a JSON array of {"wifi","zone"} objects.
     * When the list is empty but a single home SSID is stored in server_wifi_network_key, that
     * SSID is saved as a one-entry list mapped to zone.home, so the next call reads the saved list
     * instead.
     */
    public static List<HomeWiFiNetwork> getHomeWifiNetworks(Context context) {
        List<HomeWiFiNetwork> homeWifiNetworks = new ArrayList<>();
        if (context == null) {
            Log.e(TAG, "getHomeWifiNetworks: null context");
            return homeWifiNetworks;
        }

        String networks = Utils.getSharedStringValue(context, "ha_home_zone_networks", "");
        if (TextUtils.isEmpty(networks)) {
            Log.e(TAG, "getHomeWifiNetworks: null or empty networks data");

            // Migration source: the older single home SSID setting, also read directly by
            // getWifiConnectionZone and getServerURL.
            String name = Utils.getSharedStringValue(context, "server_wifi_network_key", "");
            if (!TextUtils.isEmpty(name)) {
                JSONArray jsonNetworks = new JSONArray();
                JSONObject network = new JSONObject();
                try {
                    network.put("wifi", name);
                    network.put("zone", "zone.home");

                    jsonNetworks.put(network);

                    Utils.setSharedValue(context, "ha_home_zone_networks", jsonNetworks.toString());

                    homeWifiNetworks.add(new HomeWiFiNetwork(name, "zone.home"));
                } catch (JSONException e) {
                    Log.e(TAG, "getHomeWifiNetworks: exception = " + e.toString());
                }
            }

            return homeWifiNetworks;
        }

        try {
            // An entry missing "wifi" or "zone" throws and ends the loop, but the entries read
            // before it are kept and returned.
            JSONArray networkItems = new JSONArray(networks);

            for (int i = 0; i < networkItems.length(); i++) {
                JSONObject network = networkItems.getJSONObject(i);

                homeWifiNetworks.add(new HomeWiFiNetwork(network.getString("wifi"), network.getString("zone")));
            }
        } catch (Exception e) {
            Log.e(TAG, "getHomeWifiNetworks: exception = " + e.toString());
        }

        return homeWifiNetworks;
    }

    /**
     * Same layout as getHomeWifiNetworks, except that the "wifi" field holds an IPv4 address. With
     * nothing stored, the current Wi-Fi address is saved as zone.home, so the first call records
     * whatever network the device is on at that moment.
     */
    public static List<HomeWiFiNetwork> getHomeWifiIPNetworks(Context context) {
        List<HomeWiFiNetwork> homeWifiNetworks = new ArrayList<>();
        if (context == null) {
            Log.e(TAG, "getHomeWifiNetworks: null context");
            return homeWifiNetworks;
        }

        String networks = Utils.getSharedStringValue(context, "ha_home_ip_zone_networks", "");
        if (TextUtils.isEmpty(networks)) {
            Log.e(TAG, "getHomeWifiIPNetworks: null or empty networks data");

            // When Wi-Fi is off or the address can't be read, this is empty and nothing is stored,
            // so a later call tries again.
            String ipAddress = Utils.getCurrentWifiIPAddress(context);
            if (!TextUtils.isEmpty(ipAddress)) {
                JSONArray jsonNetworks = new JSONArray();
                JSONObject network = new JSONObject();
                try {
                    network.put("wifi", ipAddress);
                    network.put("zone", "zone.home");

                    jsonNetworks.put(network);

                    Utils.setSharedValue(context, "ha_home_ip_zone_networks", jsonNetworks.toString());

                    homeWifiNetworks.add(new HomeWiFiNetwork(ipAddress, "zone.home"));
                } catch (JSONException e) {
                    Log.e(TAG, "getHomeWifiIPNetworks: exception = " + e.toString());
                }
            }

            return homeWifiNetworks;
        }

        try {
            JSONArray networkItems = new JSONArray(networks);

            for (int i = 0; i < networkItems.length(); i++) {
                JSONObject network = networkItems.getJSONObject(i);

                homeWifiNetworks.add(new HomeWiFiNetwork(network.getString("wifi"), network.getString("zone")));
            }
        } catch (Exception e) {
            Log.e(TAG, "getHomeWifiIPNetworks: exception = " + e.toString());
        }

        return homeWifiNetworks;
    }

    /**
     * Formats WifiInfo's int address, which holds the first octet in its lowest byte. Example:
     * 0x0101A8C0 gives 192.168.1.1. It returns "" when Wi-Fi is disabled, the connection info is
     * null, the manager is null or an exception occurs.
     */
    public static String getCurrentWifiIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    // Wifi is enabled
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (wifiInfo != null) {
                        int ip = wifiInfo.getIpAddress();

                        // Each mask keeps one byte. For the top octet it also drops the sign bits
                        // that the arithmetic shift copies in when the int is negative, so 192
                        // never comes out as -64.
                        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    } else {
                        // Wifi connection information is not available
                        Log.e(TAG, "getCurrentWifiIPAddress: wifi not connected");
                    }
                } else {
                    Log.e(TAG, "getCurrentWifiIPAddress: wifi not enabled");
                }
            } else {
                Log.e(TAG, "getCurrentWifiIPAddress: null wifi manager");
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentWifiIPAddress: exception = " + e.toString());
        }

        return "";
    }

    /**
     * Serializes the list into the layout getHomeWifiNetworks reads and replaces the whole stored
     * value. An empty list stores "[]", which the getter parses as no entries instead of running
     * its migration.
     */
    public static void setHomeWifiNetworks(Context context, List<HomeWiFiNetwork> homeWifiNetworks) {
        if (context == null) {
            Log.e(TAG, "setHomeWifiNetworks: null context");
            return;
        }

        if (homeWifiNetworks == null) {
            Log.e(TAG, "setHomeWifiNetworks: null networks list");
            return;
        }

        try {
            JSONArray jsonNetworks = new JSONArray();
            for (int i = 0; i < homeWifiNetworks.size(); i++) {
                JSONObject network = new JSONObject();

                network.put("wifi", homeWifiNetworks.get(i).getWifiName());
                network.put("zone", homeWifiNetworks.get(i).getZoneName());

                jsonNetworks.put(network);
            }

            Utils.setSharedValue(context, "ha_home_zone_networks", jsonNetworks.toString());
        } catch (Exception e) {
            Log.e(TAG, "setHomeWifiNetworks: exception = " + e.toString());
        }
    }

    /**
     * Same layout for the IP list. Storing "[]" keeps getHomeWifiIPNetworks from recording the
     * current address again.
     */
    public static void setHomeWifiIPNetworks(Context context, List<HomeWiFiNetwork> homeWifiNetworks) {
        if (context == null) {
            Log.e(TAG, "setHomeWifiIPNetworks: null context");
            return;
        }

        if (homeWifiNetworks == null) {
            Log.e(TAG, "setHomeWifiIPNetworks: null networks list");
            return;
        }

        try {
            JSONArray jsonNetworks = new JSONArray();
            for (int i = 0; i < homeWifiNetworks.size(); i++) {
                JSONObject network = new JSONObject();

                network.put("wifi", homeWifiNetworks.get(i).getWifiName());
                network.put("zone", homeWifiNetworks.get(i).getZoneName());

                jsonNetworks.put(network);
            }

            Utils.setSharedValue(context, "ha_home_ip_zone_networks", jsonNetworks.toString());
        } catch (Exception e) {
            Log.e(TAG, "setHomeWifiIPNetworks: exception = " + e.toString());
        }
    }

    /**
     * Compares the current Wi-Fi IPv4 address with the wifi field of the entries returned by
     * getHomeWifiIPNetworks, as HomeWifiChooseActivity stores them in IP mode. With no list stored
     * it matches nothing (the getter would store the current address as zone.home). If there is no
     * address, the result is empty.
     */
    public static String getWifiConnectionZoneByIP(Context context) {
        String currentIP = getCurrentWifiIPAddress(context);
        if (TextUtils.isEmpty(currentIP)) {
            return "";
        }

        List<HomeWiFiNetwork> homeNetworks = TextUtils.isEmpty(getSharedStringValue(context, "ha_home_ip_zone_networks", ""))
                ? null : getHomeWifiIPNetworks(context);
        if ((homeNetworks != null) && !homeNetworks.isEmpty()) {
            for (HomeWiFiNetwork network : homeNetworks) {
                if (currentIP.equals(network.getWifiName())) {
                    return network.getZoneName();
                }
            }
        }

        return "";
    }

    // Returns the zone assigned to the currently connected wifi network, or an empty string
    public static String getWifiConnectionZone(Context context) {
        // The stored single home SSID is checked first and gives zone.home. Otherwise the current
        // SSID is looked up in the home network list, and the first matching entry's zone wins. A
        // non-Wi-Fi or missing active network gives "". A null context throws here, because there
        // is no null check.
        context = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return "";

        NetworkInfo info = null;
        try {
            info = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.e(TAG, "getWifiConnectionZone: exception = " + e.toString());
        }

        if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
            // The SSID is taken first from NetworkInfo's extra info, with quotes removed.
            String sn = Utils.removeDoubleQuotes(info.getExtraInfo());
            String name = Utils.getSharedStringValue(context, "server_wifi_network_key", "");

            if (DEBUG)
                Log.d(TAG, "getWifiConnectionZone: getExtraInfo = " + info.getExtraInfo() + " sn = " + name);

            // Fallback when extra info is empty; WifiInfo.getSSID can also return a quoted name,
            // which is stripped right after this block.
            if (TextUtils.isEmpty(sn)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (DEBUG)
                    Log.d(TAG, "getWifiConnectionZone: trying to get wifi name from wifi manager");

                if (wifiManager == null) {
                    Log.e(TAG, "getWifiConnectionZone: null wifi manager");
                } else {
                    WifiInfo wifiInfo = null;
                    try {
                        wifiInfo = wifiManager.getConnectionInfo();
                    } catch (Exception e) {
                        Log.e(TAG, "getWifiConnectionZone: exception = " + e.toString());
                    }
                    if (wifiInfo != null) {
                        sn = wifiInfo.getSSID();

                        if (DEBUG)
                            Log.d(TAG, "getWifiConnectionZone: wifi ssid from wifi info = " + sn);
                    } else {
                        Log.e(TAG, "getWifiConnectionZone: null wifiInfo");
                    }
                }
            }

            // Fix the SSID
            sn = Utils.removeDoubleQuotes(sn);

            if (name.equals(sn)) {
                // Connected to home wifi
                return "zone.home";
            }

            // getHomeWifiNetworks may save the migrated single SSID as a side effect of this
            // lookup.
            List<HomeWiFiNetwork> homeNetworks = getHomeWifiNetworks(context);
            if ((homeNetworks != null) && !homeNetworks.isEmpty()) {
                for (HomeWiFiNetwork network : homeNetworks) {
                    if (sn.equals(network.getWifiName())) {
                        return network.getZoneName();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Chooses the MQTT discovery key for JSON attributes: "json_attributes_topic" from 0.84 on, or
     * for any major of at least 1, and "json_attributes" otherwise. Examples: "0.83.1" gives
     * json_attributes and "0.84" gives json_attributes_topic. Unlike getMobileAPI there is no
     * catch, so a non-numeric part throws NumberFormatException to the caller.
     */
    public static String getJSONAttributesTopic(Context context) {
        String serverVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
        if (DEBUG) {
            Log.d(TAG, "getJSONAttributesTopic: server version = " + serverVersion);
        }

        String versions[] = serverVersion.split("\\.");

        // Regular case
        String TOPIC_JSON_ATT = "json_attributes";

        if ((versions != null) && (versions.length >= 2)) {
            // A version with a single part, such as "1", skips this block and keeps the older key.
            int major = Integer.parseInt(versions[0]);
            int minor = Integer.parseInt(versions[1]);

            if (DEBUG) {
                Log.d(TAG, "getJSONAttributesTopic: server version = major = " + major + " minor = " + minor);
            }

            if (major >= 1) {
                TOPIC_JSON_ATT = "json_attributes" + "_topic";
            } else if (minor >= 84) {
                TOPIC_JSON_ATT = "json_attributes" + "_topic";
            }
        } else {
            Log.e(TAG, "getJSONAttributesTopic: failed to extract version numbers");
        }

        return TOPIC_JSON_ATT;
    }

    /**
     * Picks the base URL for REST calls, checked in this order. First, with the VPN setting on and
     * an active VPN transport (API 23+), the internal, external and external-IP keys are tried in
     * that order. Next, with the home-AP setting on and a zone.home match by SSID or by IP, the
     * same order is used. Otherwise the current Wi-Fi network is compared with the stored home
     * SSID. Whatever path is taken, an empty result falls back to the external IP key, then (with
     * settings_use_internal_ip on) to the internal key.
     */
    public static String getServerURL(Context context) {
        // Check if the active network is a VPN
        if (Utils.getSharedBooleanValue(context, "settings_vpn_connection", false)) {
            if (DEBUG) {
                Log.d(TAG, "getServerURL: vpn mode enabled");
            }

            // getActiveNetwork needs API 23, so older versions skip the VPN step entirely. Any
            // exception here, including a null capabilities object, is logged and falls through to
            // the next step.
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);

                    // Only a VPN transport on the active network takes this branch; the setting
                    // alone only allows the check.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        String url = "";

                        url = Utils.getSharedStringValue(context, "ha_server_key", "");
                        if (TextUtils.isEmpty(url)) {
                            url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                        }
                        if (TextUtils.isEmpty(url)) {
                            url = Utils.getSharedStringValue(context, "ha_server_ip_address_external_key", "");
                        }

                        if (DEBUG) {
                            Log.d(TAG, "getServerURL: url = " + url);
                        }

                        return url;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getServerURL: exception = " + e.toString());
                }
            }
        }

        // Check if we are connected to home network
        if (Utils.getSharedBooleanValue(context, "setting_use_internal_ip_home_ap", false)) {
            // The SSID match comes first, and the IP match runs only when it finds no zone. Only
            // zone.home selects the internal order. Any other zone falls through to the Wi-Fi
            // comparison below.
            String connectionZone = getWifiConnectionZone(context);
            if (TextUtils.isEmpty(connectionZone)) {
                // Check ip
                connectionZone = getWifiConnectionZoneByIP(context);
            }

            if (!TextUtils.isEmpty(connectionZone)) {
                if ("zone.home".equals(connectionZone)) {
                    if (DEBUG) {
                        Log.d(TAG, "getServerURL: connected to home AP and AP setting enabled");
                    }

                    String url = "";

                    url = Utils.getSharedStringValue(context, "ha_server_key", "");
                    if (TextUtils.isEmpty(url)) {
                        url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                    }
                    if (TextUtils.isEmpty(url)) {
                        url = Utils.getSharedStringValue(context, "ha_server_ip_address_external_key", "");
                    }

                    if (DEBUG) {
                        Log.d(TAG, "getServerURL: final URL = " + url);
                    }

                    if (TextUtils.isEmpty(url) && Utils.getSharedBooleanValue(context, "settings_use_internal_ip", true)) {
                        return Utils.getSharedStringValue(context, "ha_server_external_key", "");
                    }

                    return url;
                }
            }
        }

        // Third step. Above API 26 the SSID is compared using NetworkInfo, WifiManager and the
        // sticky Wi-Fi broadcast. At 26 and below only NetworkInfo's extra info is compared.
        String url = "";

        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Example: stored home SSID "Home", an external key set, and the device on Wi-Fi "Home".
        // dn equals sn, so the internal key replaces the external one. On Wi-Fi "Cafe" neither dn
        // nor the broadcast SSID equals "Home", so the external key stays.
        if (Build.VERSION.SDK_INT > 26) {
            if (cm != null) {
                NetworkInfo info = null;
                try {
                    info = cm.getActiveNetworkInfo();
                } catch (Exception e) {
                    Log.d(TAG, "getServerURL: exception = " + e.toString());
                }

                if (info != null) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // url starts as the external key. It is overwritten with the internal key
                        // on an SSID match, or when no external key is stored.
                        String sn = Utils.removeDoubleQuotes(Utils.getSharedStringValue(context, "server_wifi_network_key", ""));

                        url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                        String dn = Utils.removeDoubleQuotes(info.getExtraInfo());

                        if (DEBUG)
                            Log.d(TAG, "getServerURL: ConnectivityManager network = " + dn);

                        if (TextUtils.isEmpty(dn)) {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            if (DEBUG)
                                Log.d(TAG, "getServerURL: trying to get wifi name from wifi manager");

                            if (wifiManager == null) {
                                Log.e(TAG, "getServerURL: null wifi manager");
                            } else {
                                WifiInfo wifiInfo = null;
                                try {
                                    wifiInfo = wifiManager.getConnectionInfo();
                                } catch (Exception e) {
                                    Log.e(TAG, "getServerURL: getConnectionInfo exception = " + e.toString());
                                }
                                if (wifiInfo != null) {
                                    dn = wifiInfo.getSSID();

                                    if (DEBUG)
                                        Log.d(TAG, "getServerURL: wifi ssid from wifi info = " + dn);

                                    // With neither a home SSID nor an external key stored, the
                                    // current network is taken as home, so the comparison below
                                    // matches and the internal key is chosen.
                                    if (TextUtils.isEmpty(sn) && TextUtils.isEmpty(url)) {
                                        Log.e(TAG, "getServerURL: O the network was not set, using the current connection");
                                        sn = dn;
                                    }
                                } else {
                                    Log.e(TAG, "getServerURL: null wifiInfo");
                                }
                            }
                        }

                        Log.e(TAG, "getServerURL: getExtraInfo = " + dn + " sn = " + sn + " external = " + url);

                        // The network name is unknown but an external key exists, so the external
                        // key is kept without any comparison.
                        if (TextUtils.isEmpty(dn) && !TextUtils.isEmpty(url)) {
                            // Use the external URL
                        } else {
                            try {
                                Log.e(TAG, "getServerURL: sn = " + sn + " dn = " + dn);
                                // Home is detected when the stored SSID equals either the
                                // connectivity SSID or the one in the sticky Wi-Fi broadcast, with
                                // all three compared after removing quotes.
                                if (!removeDoubleQuotes(sn).equals(removeDoubleQuotes(dn)) && !removeDoubleQuotes(sn).equals(removeDoubleQuotes(getWifiSSID(context)))) {
                                    // Using external URL
                                    if (TextUtils.isEmpty(url)) {
                                        url = Utils.getSharedStringValue(context, "ha_server_key", "");
                                    }
                                } else {
                                    url = Utils.getSharedStringValue(context, "ha_server_key", "");

                                    Log.e(TAG, "getServerURL: url = " + url);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getServerURL: exception = " + e.toString());

                                // Use the ssid instead
                                url = sn;
                            }
                        }
                    } else {
                        // Mobile data and other non-Wi-Fi transports use the external key.
                        url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                    }
                } else {
                    Log.e(TAG, "getServerURL: null connection info");
                }
            } else {
                Log.e(TAG, "getServerURL: null ConnectivityManager");

                // Without a ConnectivityManager the external key is preferred, then the internal
                // one.
                url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                if (TextUtils.isEmpty(url)) {
                    url = Utils.getSharedStringValue(context, "ha_server_key", "");
                }
            }

            if (DEBUG)
                Log.d(TAG, "getServerURL : final URL = " + url);
        } else if (cm != null) {
            // In this branch an unset home SSID is replaced by the current network's own name, so
            // the comparison always matches and the internal key is chosen.
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    String sn = Utils.getSharedStringValue(context, "server_wifi_network_key", "");
                    if (TextUtils.isEmpty(sn)) {
                        Log.e(TAG, "getServerURL: the network was not set, using the current connection");
                        sn = info.getExtraInfo();
                    }

                    sn = Utils.removeDoubleQuotes(sn);

                    if (DEBUG)
                        Log.d(TAG, "getServerURL: getExtraInfo = " + info.getExtraInfo() + " sn = " + sn);

                    String dn = Utils.removeDoubleQuotes(info.getExtraInfo());
                    if (dn.equals(sn)) {
                        // Using internal URL
                        url = Utils.getSharedStringValue(context, "ha_server_key", "");
                    } else {
                        // Using external URL
                        url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                    }
                } else {
                    url = Utils.getSharedStringValue(context, "ha_server_external_key", "");
                }
            } else {
                Log.e(TAG, "getServerURL: no network info");
            }
        }

        // Reached only by paths that did not return earlier, so the VPN and home-AP branches never
        // get these fallbacks.
        if (TextUtils.isEmpty(url)) {
            url = Utils.getSharedStringValue(context, "ha_server_ip_address_external_key", "");
        }

        // settings_use_internal_ip defaults to true, so an unset flag still allows the internal
        // key as a last resort.
        if (TextUtils.isEmpty(url) && Utils.getSharedBooleanValue(context, "settings_use_internal_ip", true)) {
            return Utils.getSharedStringValue(context, "ha_server_key", "");
        }

        return url;
    }

    /**
     * Chooses between the local and external MQTT broker addresses using the same SSID logic as
     * the Wi-Fi step of getServerURL. There is no VPN step, no home-AP step and no final fallback,
     * so an empty string can be returned. A null context throws at the first getApplicationContext
     * call.
     */
    public static String getMQTTServerURL(Context context) {
        String url = "";

        // Above API 26 the SSID may come from WifiManager or the sticky broadcast. At 26 and below
        // only extra info is used.
        if (Build.VERSION.SDK_INT > 26) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (info != null) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        String sn = Utils.removeDoubleQuotes(Utils.getSharedStringValue(context, "server_wifi_network_key", ""));

                        url = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                        String dn = Utils.removeDoubleQuotes(info.getExtraInfo());

                        if (TextUtils.isEmpty(dn)) {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            if (DEBUG)
                                Log.d(TAG, "getMQTTServerURL: trying to get wifi name from wifi manager");

                            if (wifiManager == null) {
                                Log.e(TAG, "getMQTTServerURL: null wifi manager");
                            } else {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    dn = wifiInfo.getSSID();

                                    if (DEBUG)
                                        Log.d(TAG, "getMQTTServerURL: wifi ssid from wifi info = " + dn);

                                    if (TextUtils.isEmpty(sn) && TextUtils.isEmpty(url)) {
                                        Log.e(TAG, "getMQTTServerURL: the network was not set, using the current connection");
                                        sn = dn;
                                    }
                                } else {
                                    Log.e(TAG, "getMQTTServerURL: null wifiInfo");
                                }
                            }
                        }

                        if (DEBUG)
                            Log.e(TAG, "getMQTTServerURL: getExtraInfo = " + dn + " sn = " + sn + " external = " + url);

                        // With the network name unknown and an external address stored, the
                        // external address is kept.
                        if (TextUtils.isEmpty(dn) && !TextUtils.isEmpty(url)) {
                            // Use the external URL
                        } else {
                            try {
                                // On a match the local address replaces the external one. With no
                                // match, the local address is used only when no external address
                                // is stored.
                                if (sn.equals(removeDoubleQuotes(dn)) || sn.equals(removeDoubleQuotes(getWifiSSID(context)))) {
                                    url = Utils.getSharedStringValue(context, "setting_mqtt_local_address", "");
                                } else {
                                    if (TextUtils.isEmpty(url)) {
                                        url = Utils.getSharedStringValue(context, "setting_mqtt_local_address", "");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getMQTTServerURL: exception = " + e.toString());

                                // Use the ssid instead
                                url = sn;
                            }
                        }
                    } else {
                        url = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                    }
                }
            }

            if (DEBUG)
                Log.d(TAG, "getMQTTServerURL : final URL = " + url);
            return url;
        } else {
            // As in getServerURL, an unset home SSID is replaced by the current one here, so the
            // local address is chosen whenever the device is on Wi-Fi.
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (info != null) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        String sn = Utils.getSharedStringValue(context, "server_wifi_network_key", "");
                        if (TextUtils.isEmpty(sn)) {
                            Log.e(TAG, "getMQTTServerURL: the network was not set, using the current connection");
                            sn = info.getExtraInfo();
                        }

                        sn = Utils.removeDoubleQuotes(sn);

                        if (DEBUG)
                            Log.d(TAG, "getMQTTServerURL: getExtraInfo = " + info.getExtraInfo() + " sn = " + sn);

                        String dn = Utils.removeDoubleQuotes(info.getExtraInfo());
                        if (dn.equals(sn)) {
                            // Using internal URL
                            url = Utils.getSharedStringValue(context, "setting_mqtt_local_address", "");
                        } else {
                            // Using external URL
                            url = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                        }
                    } else {
                        url = Utils.getSharedStringValue(context, "setting_mqtt_external_address", "");
                    }
                }
            }

            return url;
        }
    }

    /**
     * Schedules the device-tracking broadcast to a receiver that is named by a class-name string.
     */
    public static void scheduleServerUpdates(Context context) {
        if (context == null) {
            Log.e(TAG, "scheduleServerUpdates: null context");
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            Log.e(TAG, "scheduleServerUpdates: null alarm manager");
            return;
        }

        // The tracking period is raised to at least 300000 ms, so the 30 s and 1 min settings
        // still wait five minutes.
        int period = Math.max(Utils.getTrackingPeriod(context), 60 * 5 * 1000);

        Intent intent = new Intent();
        // ComponentName(context, className) uses the caller's package, so the named class must
        // belong to the same application package.
        intent.setComponent(new ComponentName(context, "com.zenmedor.ariela.service.receivers.BootReceiver"));
        intent.setAction("zone.devicetracking");
        intent.putExtra("extra_item_id", "zone.devicetracking");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent.
        // Setting an alarm with it replaces the previous alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // On API 23 and later this is a one-shot exact alarm allowed during Doze, so updates
        // continue only if this method is called again. Older versions set a repeating alarm whose
        // first run is now.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, pendingIntent);
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period, pendingIntent);
        }
    }

    /**
     * Parses a zone-less timestamp in the default time zone, moves it back the given number of
     * calendar days and formats it the same way. Calendar arithmetic handles month and year
     * rollover. A string that doesn't match the pattern throws ParseException to the caller.
     */
    private static String subtractDate(String dateString, int daysToSubstract) throws ParseException {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date d = sdf.parse(dateString);
        cal.setTime(d);
        // Negated so a positive count moves the date back.
        cal.add(Calendar.DAY_OF_MONTH, -daysToSubstract);

        return sdf.format(cal.getTime());
    }

    /**
     * Requests the past day's history for one entity. The first inner array of the JSON response
     * goes to the callback on OkHttp's background thread. With no resolvable server URL, no
     * request is made. On failure only a log line is written, and the callback is not called.
     */
    public static void retrieveEntityHistory(Context context, Entity entity, IEntityHistoryCallback historyCallback) {
        try {
            JSONObject data = new JSONObject();
            String url = getServerURL(context);
            if (TextUtils.isEmpty(url)) {
                Log.e(TAG, "retrieveEntityHistory: null or empty URL");
                return;
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            String currentDate = df.format(new Date());
            // The start time is local "now" minus one day, formatted without a zone, with the
            // device's local offset at that time appended.
            int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis() - 86400000L) / 60000;
            // Example: an offset of -330 minutes gives "-05:30", since 330 / 60 = 5 and 330 % 60 =
            // 30; +60 gives "+01:00".
            currentDate = subtractDate(currentDate, 1) + String.format(Locale.US, "%s%02d:%02d", (offsetMinutes < 0) ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);

            url = url + "/api/history/period/" + currentDate + "?filter_entity_id=" + entity.id;
            url = url.replace("GMT", "");

            if (DEBUG) {
                Log.d(TAG, "retrieveEntityHistory: url = " + url);
            }

            boolean useAccessToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);
            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);

            final MediaType JSONMediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSONMediaType, data.toString());
            Request.Builder requestBuilder = new Request.Builder().url(url).post(body).get();

            // The stored password holds either a legacy API password, sent as x-ha-access, or an
            // access token, sent as Bearer, depending on has_server_token_access. The webhook
            // methods below repeat the same choice.
            String password = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (!useAccessToken) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }

            try {
                client.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "retrieveEntityHistory: onFailure. Exception = " + ((e != null) ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A response without a body is logged, and the callback is skipped.
                        InputStream inputStream = (response.body() != null) ? response.body().byteStream() : null;
                        if (inputStream == null) {
                            Log.e(TAG, "retrieveEntityHistory: null input");
                            return;
                        }

                        String message = "";
                        try {
                            final ByteArrayOutputStream out = new ByteArrayOutputStream();
                            final byte[] buffer = new byte[8192];
                            // Reads the whole body into memory in 8 KB chunks.
                            // ByteArrayOutputStream.toString decodes with the platform default
                            // charset.
                            for (int ctr; (ctr = inputStream.read(buffer)) != -1; ) {
                                out.write(buffer, 0, ctr);
                            }

                            inputStream.close();
                            message = out.toString();
                        } catch (Exception ioe) {
                            Log.e(TAG, "retrieveEntityHistory: exception = " + ioe.toString());
                        }

                        if (DEBUG) {
                            Log.d(TAG, "retrieveEntityHistory: message = " + message);
                        }

                        try {
                            JSONArray obj = new JSONArray(message);
                            // Only index 0 is passed on. An empty array or a non-array body throws
                            // JSONException, which is logged, and the callback is skipped.
                            JSONArray trackers = obj.getJSONArray(0);
                            if (trackers != null && historyCallback != null) {
                                historyCallback.onHistoryReceive(trackers);
                            }
                        } catch (JSONException jsonEx) {
                            Log.e(TAG, "retrieveEntityHistory: JSON exception = " + jsonEx.toString());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "retrieveEntityHistory: exception = " + e.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "retrieveEntityHistory: json exception = " + e.toString());
        }
    }

    /**
     * Gunzips the bytes into a string; an IOException is printed and gives "".
     */
    public static String getDecompressedText(byte[] bytes, boolean base64) {
        String message = "";
        try {
            message = (decompress(bytes));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Gzips the string's bytes in the platform default charset; any failure is logged and returns
     * null. The initial buffer size is only a capacity hint.
     */
    public static byte[] compress(String string) {
        OutputStream os = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(string.length());
            os = new GZIPOutputStream(bos);
            os.write(string.getBytes());
            // Closing the gzip stream writes its trailer, so the stream must be closed before
            // toByteArray; reading earlier would give incomplete data.
            os.close();

            byte[] compressed = bos.toByteArray();
            bos.close();

            return compressed;
        } catch (Exception e) {
            Log.e(TAG, "compress: exception = " + e.toString());
        }

        return null;
    }

    /**
     * Reads the text as UTF-8, line by line, and joins the lines without separators. "a\nb"
     * therefore comes back as "ab" after a round trip through compress. Null or empty input gives
     * "".
     */
    private static String decompress(byte[] compressed) throws IOException {
        if ((compressed != null) && (compressed.length != 0)) {
            ByteArrayInputStream is = new ByteArrayInputStream(compressed);
            GZIPInputStream gis = new GZIPInputStream(is);
            BufferedReader reader;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                reader = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8));
            }

            StringBuilder out = new StringBuilder();
            String line;
            // readLine strips "\n" and "\r\n" alike, so line endings of either kind are lost.
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }

            reader.close();
            gis.close();
            is.close();

            return out.toString();
        } else {
            return "";
        }
    }

    /**
     * Matches the service by fully qualified class name. From Android 8 on, getRunningServices
     * reports only the caller's own services, which covers checking one of this app's services. A
     * null context returns false.
     */
    public static boolean isArielaServiceRunning(Context context, Class<?> serviceClass) {
        if (context == null) {
            Log.e(TAG, "isArielaServiceRunning: null context");
            return false;
        }

        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE means no limit on the number of services returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (DEBUG) {
                    Log.d(TAG, "isArielaServiceRunning: Ariela Service is running");
                }

                return true;
            }
        }

        if (DEBUG) {
            Log.d(TAG, "isArielaServiceRunning: Ariela Service is not running");
        }

        return false;
    }

    /**
     * A presence check only: a failed package lookup, or any other exception, gives false.
     */
    public static boolean isAndroidWearInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "isAndroidWearInstalled: exception = " + e.toString());
        }

        return false;
    }

    /**
     * Returns {"result": [...]} holding the given items minus those whose entity_id is already in
     * the stored wear launch list. Items without an entity_id are left out as well. Example:
     * stored ["light.a"] and items light.a and switch.b give only switch.b.
     */
    public static String getWearItemsFromJSON(Context context, JSONArray items) {
        if (context == null) {
            Log.e(TAG, "getWearItemsFromJSON: null context");
            return "";
        }

        if (items == null) {
            Log.e(TAG, "getWearItemsFromJSON: null input");
            return "";
        }

        List<String> wearItems = new ArrayList<>();

        String itemsData = getSharedStringValue(context, "setting_app_android_wear_launch_items", "");
        try {
            // An unset or malformed stored list throws here and leaves wearItems empty, so every
            // item with an entity_id passes.
            JSONArray itemArray = new JSONArray(itemsData);
            for (int i = 0; i < itemArray.length(); i++) {
                wearItems.add(itemArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray filteredItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);

                // A malformed item is logged and skipped, and the loop continues with the next
                // one.
                if (item.has("entity_id")) {
                    if (!wearItems.contains(item.getString("entity_id"))) {
                        filteredItems.put(item);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "getWearItemsFromJSON: exception = " + e.toString());
            }
        }

        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("result", filteredItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObject.toString();
    }

    /**
     * Tests a broker by connecting once, with a fixed client id, no automatic reconnect and a
     * clean session. The result goes to the listener as true or false, and the client is cleaned
     * up on every outcome. The answer arrives asynchronously from the connect callback, except
     * when connect itself throws MqttException; then false is reported at once.
     */
    public static void checkMQTTCredentials(Context context, String server, String user, String
            password, IMQTTSetupListener mqttSetupListener) {
        MqttAndroidClient mMqttAndroidClient = new MqttAndroidClient(context, server, "ArielaMQTTClientTest");

        MqttConnectOptions mMqttConnectOptions = new MqttConnectOptions();
        mMqttConnectOptions.setAutomaticReconnect(false);
        mMqttConnectOptions.setCleanSession(true);

        // Empty user or password values become null, so those fields are left unset in the connect
        // options.
        user = TextUtils.isEmpty(user) ? null : user;
        mMqttConnectOptions.setUserName(user);

        char[] passwordChar = (!TextUtils.isEmpty(password)) ? password.toCharArray() : null;
        mMqttConnectOptions.setPassword(passwordChar);

        if (server.startsWith("ssl://")) {
            ArielaTrustManager trustManager = new ArielaTrustManager(context, "MQTTKeyStoreTest.bks");

            mMqttConnectOptions.setSocketFactory(trustManager.getSocketFactory());
        }

        try {
            // The listener is an IPC-style interface, so each report catches RemoteException on
            // its own and still reaches cleanup.
            mMqttAndroidClient.connect(mMqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "checkMQTTCredentials: onSuccess: called");
                    }

                    try {
                        mqttSetupListener.onReceiveSetupInfo(true);
                    } catch (RemoteException e) {
                        Log.e(TAG, "checkMQTTCredentials: exception = " + e.toString());
                    }

                    mMqttAndroidClient.cleanup();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
                    Log.e(TAG, "checkMQTTCredentials: Failed to connect to: " + server + throwable.toString());

                    try {
                        mqttSetupListener.onReceiveSetupInfo(false);
                    } catch (RemoteException e) {
                        Log.e(TAG, "checkMQTTCredentials: exception = " + e.toString());
                    }

                    mMqttAndroidClient.cleanup();
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "connect: ex = " + e.toString());

            // On a synchronous failure the client is cleaned up before false is reported.
            mMqttAndroidClient.cleanup();
            try {
                mqttSetupListener.onReceiveSetupInfo(false);
            } catch (RemoteException ex) {
                Log.e(TAG, "checkMQTTCredentials: exception = " + ex.toString());
            }
        }
    }

    /**
     * Returns the device's default sensor of that type. The result is null when the device has no
     * such sensor or the sensor manager is unavailable; a null context throws.
     */
    public static Sensor getSensor(Context context, int sensorType) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(sensorType);

            if (Utils.DEBUG) {
                Log.d(TAG, "getSensor: have sensor type = " + sensorType + " ret = " + (sensor != null));
            }
        } else {
            Log.e(TAG, "getSensor: failed to retrieve sensors manager");
        }

        return sensor;
    }

    /**
     * Posts an update_location webhook. Nothing is sent when no webhook id is stored, when the
     * server version is below the mobile API, or when the server URL is empty. A fix whose
     * accuracy meets or exceeds the stored limit is also skipped, and 0 means no limit. Example:
     * with limit 50, accuracy 50 is dropped and 49 is sent.
     */
    public static void updateMobileAppLocation(Context context, double latitude, double longitude, int accuracy, int battery) {
        try {
            String webhook = Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");
            if (TextUtils.isEmpty(webhook)) {
                Log.e(TAG, "updateMobileAppLocation: no webhook id present");
                return;
            }

            boolean mobileAPI = Utils.getMobileAPI(context);
            if (!mobileAPI) {
                Log.e(TAG, "updateMobileAppLocation: mobile app api not supported");
                return;
            }

            int maxAccuracy = Utils.getSharedIntValue(context, "setting_device_tracker_accuracy", 0);
            if ((maxAccuracy != 0) && (accuracy >= maxAccuracy)) {
                Log.e(TAG, "updateMobileAppLocation: ignore update. Accuracy = " + accuracy + " set accuracy = " + maxAccuracy);
                return;
            }

            String zoneDetected = "";

            // When Wi-Fi zones are ignored, zoneDetected stays empty and the GPS fix is always
            // sent as given.
            boolean ignoreZones = Utils.getSharedBooleanValue(context, "setting_device_tracker_ignore_wifi", false);
            if (!ignoreZones) {
                zoneDetected = getWifiConnectionZone(context);
            }

            if (Utils.DEBUG) {
                Log.d(TAG, "updateMobileAppLocation: zoneDetected = " + zoneDetected + " ignoreZones = " + ignoreZones);
            }

            if (!TextUtils.isEmpty(zoneDetected)) {
                // When connected to the home wifi, report the configured home coordinates
                if (Utils.DEBUG) {
                    Log.d(TAG, "updateMobileAppLocation: device is connected to assigned zone = " + zoneDetected);
                }
                // Only zone.home replaces the coordinates; other zones are logged, and the fix is
                // left unchanged.
                if ("zone.home".equals(zoneDetected)) {
                    // Each coordinate falls back to the passed value when unset. A non-numeric
                    // stored value throws NumberFormatException, which the catches at the end
                    // don't cover, so it reaches the caller.
                    latitude = Double.parseDouble(Utils.getSharedStringValue(context, "VALUE_CONFIG_HOME_LAT", String.valueOf(latitude)));
                    longitude = Double.parseDouble(Utils.getSharedStringValue(context, "VALUE_CONFIG_HOME_LONG", String.valueOf(longitude)));
                }
            }

            String url = Utils.getServerURL(context);
            if (TextUtils.isEmpty(url)) {
                return;
            }

            JSONObject data = new JSONObject();
            data.put("type", "update_location");

            JSONObject gpsData = new JSONObject();

            JSONArray jsonGPSArray = new JSONArray();
            jsonGPSArray.put(latitude).put(longitude);

            gpsData.put("gps", jsonGPSArray);
            // A negative accuracy is sent as 0; battery is included only when it is at least 0, so
            // -1 from getDeviceBattery leaves it out.
            gpsData.put("gps_accuracy", Math.max(accuracy, 0));
            if (battery >= 0) {
                gpsData.put("battery", battery);
            }

            data.put("data", gpsData);

            url = url + "/api/webhook/" + webhook;
            boolean useAccessToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
            final MediaType JSONMediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSONMediaType, data.toString());
            Request.Builder requestBuilder = null;
            try {
                // Request.Builder.url throws IllegalArgumentException for a malformed server URL,
                // which is logged and ends the call here.
                requestBuilder = new Request.Builder().url(url).post(body);
            } catch (Exception e) {
                Log.e(TAG, "updateMobileAppLocation: ex = " + e.toString());
                return;
            }

            String password = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (DEBUG)
                Log.d(TAG, "updateMobileAppLocation: url = " + url);
            if (!useAccessToken) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }

            try {
                client.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "updateMobileAppLocation: failure = " + ((e != null) ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream inputStream = (response.body() != null) ? response.body().byteStream() : null;

                        final StringBuilder out = new StringBuilder();
                        final byte[] buffer = new byte[8192];
                        for (int ctr; (ctr = inputStream.read(buffer)) != -1; ) {
                            out.append(new String(buffer, 0, ctr));
                        }

                        inputStream.close();

                        String message = out.toString();
                        if (Utils.DEBUG) {
                            Log.d(TAG, "updateMobileAppLocation: message = " + message);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateMobileAppLocation: json exception = " + e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateMobileAppLocation: ex = " + ex.toString());
        }
    }

    /**
     * True only for UI_MODE_NIGHT_YES; "no" and "undefined" both give false. Every call writes a
     * log line.
     */
    public static boolean getNightModeEnabled(Context context) {
        boolean res = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        Log.e(TAG, "getNightModeEnabled: res = " + res);

        return res;
    }

    /**
     * Registers a sensor through the register_sensor webhook. The version test is the same rule as
     * getMobileAPI, but a non-numeric part throws NumberFormatException, which these catches don't
     * cover. The unique id is "mobile_app_", then the lowercased tracking name, then the given id.
     * Example: tracking name "Pixel_7" and id "_battery" give "mobile_app_pixel_7_battery".
     */
    public static void registerMobileAPISensor(Context context, JSONObject attributes, String device_class, String icon, String name, String state, String type, String unique_id, String unit_of_measurement) {
        try {
            // Check if the server supports the mobile app api
            boolean mobileAPI = false;
            String serverVersion = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
            if (DEBUG) {
                Log.d(TAG, "registerMobileAPISensor: server version = " + serverVersion);
            }
            String versions[] = serverVersion.split("\\.");
            if ((versions != null) && (versions.length >= 2)) {
                int major = Integer.parseInt(versions[0]);
                int minor = Integer.parseInt(versions[1]);

                if (DEBUG) {
                    Log.d(TAG, "registerMobileAPISensor: server version = major = " + major + " minor = " + minor);
                }
                // Same threshold as getMobileAPI: "0.92" and "1.0" pass, "0.91" does not.
                mobileAPI = (major >= 1) || (minor >= 92);
            }

            if (!mobileAPI) {
                Log.e(TAG, "registerMobileAPISensor: mobile app api not supported");
                return;
            }

            JSONObject data = new JSONObject();
            data.put("type", "register_sensor");

            JSONObject sensorData = new JSONObject();
            // JSONObject.put with a null value removes the key, so null arguments are left out of
            // the payload instead of being sent as JSON null.
            sensorData.put("attributes", attributes);
            sensorData.put("device_class", device_class);
            sensorData.put("icon", icon);
            sensorData.put("name", name);
            sensorData.put("state", state);
            sensorData.put("type", type);
            // getTrackingName may store the name the first time it is derived. Lowercasing uses
            // the default locale.
            sensorData.put("unique_id", "mobile_app_" + Utils.getTrackingName(context).toLowerCase() + unique_id);
            sensorData.put("unit_of_measurement", unit_of_measurement);

            data.put("data", sensorData);

            String url = getServerURL(context);
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // Unlike the update methods, this one doesn't check that a webhook id is stored before
            // building the URL.
            url = url + "/api/webhook/" + Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");
            boolean useAccessToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
            final MediaType JSONMediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSONMediaType, data.toString());
            Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

            String password = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (DEBUG)
                Log.d(TAG, "registerMobileAPISensor: url = " + url);
            if (!useAccessToken) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }

            try {
                client.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "registerMobileAPISensor: failure = " + ((e != null) ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream inputStream = (response.body() != null) ? response.body().byteStream() : null;

                        final StringBuilder out = new StringBuilder();
                        final byte[] buffer = new byte[8192];
                        for (int ctr; (ctr = inputStream.read(buffer)) != -1; ) {
                            out.append(new String(buffer, 0, ctr));
                        }

                        inputStream.close();

                        String message = out.toString();
                        if (Utils.DEBUG) {
                            Log.d(TAG, "registerMobileAPISensor: message = " + message);
                        }

                        if (!"message = {\"success\": true}".equals(message)) {
                            if (message.contains("duplicate_unique_id")) {

                            }
                        }

                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "registerMobileAPISensor: exception = " + e.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "registerMobileAPISensor: json exception = " + e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "registerMobileAPISensor: ex = " + ex.toString());
        }
    }

    /**
     * Sends update_sensor_states for one sensor. The unique id follows the same scheme as
     * registerMobileAPISensor, so the same uid produces the same id in both. No request is made
     * without a webhook id, mobile API support or a server URL. Every exception is caught and
     * logged, including malformed URLs and non-numeric version parts.
     */
    public static void updateMobileAppSensor(Context context, String sensor_icon, String sensor_state, JSONObject sensor_attributes, com.zenmedor.arielacore.sensorapi.Sensor.SENSOR_TYPE sensor_type, String sensor_uid) {
        try {
            String webhook = Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");
            if (TextUtils.isEmpty(webhook)) {
                Log.e(TAG, "updateMobileAppSensor: no webhook id");
                return;
            }

            boolean mobileAPI = Utils.getMobileAPI(context);
            if (!mobileAPI) {
                Log.e(TAG, "updateMobileAppSensor: mobile app api not supported");
                return;
            }

            String url = getServerURL(context);
            if (TextUtils.isEmpty(url)) {
                Log.e(TAG, "updateMobileAppSensor: null or empty server URL");
                return;
            }

            JSONObject data = new JSONObject();
            data.put("type", "update_sensor_states");

            JSONObject gpsData = new JSONObject();
            gpsData.put("attributes", sensor_attributes);
            gpsData.put("icon", sensor_icon);
            gpsData.put("state", sensor_state);
            // The type string comes from the SENSOR_TYPE enum value; a null sensor_type throws and
            // is caught by the general handler.
            gpsData.put("type", sensor_type.getSensorType());
            gpsData.put("unique_id", "mobile_app_" + Utils.getTrackingName(context).toLowerCase() + sensor_uid);

            data.put("data", gpsData);

            url = url + "/api/webhook/" + webhook;

            boolean useAccessToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
            final MediaType JSONMediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSONMediaType, data.toString());
            Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

            String password = Utils.getSharedStringValue(context, "ha_server_password_key", "");
            if (DEBUG)
                Log.d(TAG, "updateMobileAppSensor: url = " + url);
            if (!useAccessToken) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }

            try {
                client.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "updateMobileAppSensor: failure = " + ((e != null) ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response body is read only in debug mode. Otherwise the response is
                        // closed unread.
                        if (Utils.DEBUG) {
                            InputStream inputStream = (response.body() != null) ? response.body().byteStream() : null;
                            if (inputStream == null) {
                                Log.e(TAG, "updateMobileAppSensor: onResponse null input");
                                return;
                            }

                            final StringBuilder out = new StringBuilder();
                            final byte[] buffer = new byte[8192];
                            for (int ctr; (ctr = inputStream.read(buffer)) != -1; ) {
                                out.append(new String(buffer, 0, ctr));
                            }

                            inputStream.close();

                            String message = out.toString();
                            Log.d(TAG, "updateMobileAppSensor: message = " + message);
                        }

                        // Closing releases the connection back to the client's pool whether or not
                        // the body was read.
                        response.close();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "updateMobileAppSensor: exception = " + e.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateMobileAppSensor: json exception = " + e.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateMobileAppSensor: ex = " + ex.toString());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "updateMobileAppSensor: IllegalArgumentException = " + ex.toString());
        } catch (Exception e) {
            Log.e(TAG, "updateMobileAppSensor: ex = " + e.toString());
        }
    }

    /**
     * Decides whether a view is shown to the current user. It is visible when no user id is
     * stored, when the index has no "visible" key, or when any entry's "user" equals the stored
     * id. Example: visible [{"user":"a"}] with id "b" gives false. A parse error also shows the
     * view.
     */
    public static boolean isViewIndexEnabled(Context context, JSONObject index) {
        String userId = Utils.getSharedStringValue(context, "setting_user_id", "");
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "isViewIndexEnabled(): null or empty user id");
            return true;
        }

        // A null index throws here; there is no null check.
        if (!index.has("visible")) return true;

        try {
            JSONArray allowedUsers = index.getJSONArray("visible");
            for (int i = 0; i < allowedUsers.length(); i++) {
                JSONObject object = allowedUsers.getJSONObject(i);
                if (object.has("user")) {
                    if (userId.equals(object.getString("user"))) {
                        return true;
                    }
                }
            }

            return false;
        } catch (JSONException e) {
            Log.e(TAG, "isViewIndexEnabled(): exception = " + e.toString());
        }

        return true;
    }

    /**
     * The setting named by value holds a JSON array of enabled sensor types, compared as decimal
     * text. Example: ["1","5"] with type 5 gives true; a stored number 5 also matches, because
     * getString turns it into "5". An unset or malformed setting gives false.
     */
    public static boolean isSensorEnabled(Context context, String value, int type) {
        String sensorValues = Utils.getSharedStringValue(context, value, "");
        if (Utils.DEBUG) {
            Log.d(TAG, "isSensorEnabled: sensors = " + sensorValues);
        }

        if (TextUtils.isEmpty(sensorValues)) {
            if (Utils.DEBUG) {
                Log.e(TAG, "isSensorEnabled: no sensors enabled. Do not allow sensor = " + type);
            }

            return false;
        }

        String sensor = String.valueOf(type);

        try {
            JSONArray sensorArray = new JSONArray(sensorValues);

            for (int i = 0; i < sensorArray.length(); i++) {
                // The loop stops at the first match, so a duplicate entry has no further effect.
                String sensorName = sensorArray.getString(i);

                if (sensor.equals(sensorName)) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "isSensorEnabled: " + type + " sensor is enabled");
                    }

                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "isSensorEnabled: exception = " + e.toString());
        }

        return false;
    }

    /**
     * Called by retrieveEntityHistory on the HTTP client's callback thread with the first history
     * array of the response.
     */
    public interface IEntityHistoryCallback {
        void onHistoryReceive(JSONArray historyData);
    }

    /**
     * Vibrates for 150 ms, only when the vibrate setting is on (off by default). API 26 and later
     * use a one-shot VibrationEffect at the default amplitude.
     */
    public static void vibrateUI(Context context) {
        if (!Utils.getSharedBooleanValue(context, "settings_vibrate_ui_controls", false)) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.e(TAG, "vibrateUI: null vibrator");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(150);
        }
    }

    /**
     * Trims the text, splits it on single spaces and uppercases the first letter of each word
     * longer than one character. Example: " hello a world " gives "Hello a World". A null input
     * gives "".
     */
    public static String capitalize(String s) {
        s = s != null ? s.trim() : "";
        // Runs of spaces give empty pieces, each appended with its own space, so "a  b" keeps its
        // double space.
        String[] ss = s.split(" ");
        StringBuilder res = new StringBuilder("");

        for (String st : ss) {
            // Words of one character are left as they are, so "a" stays lowercase.
            if (st.length() > 1) {
                st = st.substring(0, 1).toUpperCase(Locale.US) + st.substring(1);
            }

            res.append(st).append(" ");
        }

        return res.toString().trim();
    }
}
