/*
 * Gathers static Android helpers for the app: preference reads and writes, most of them passed on
 * to the core library, plus display, permission, bitmap, alarm and time-formatting code. Entity
 * states are turned into localized text by getEntityFormattedState. That text goes to home-screen
 * widgets through updateWidgetItem, sendWidgetUpdate and sendImplicitBroadcast, in that order.
 * Settings such as the tracking period, theme-dependent tints, tile count and language are read
 * from the default shared preferences each time they are needed, so nothing is cached here. Time
 * helpers turn ISO-style timestamps or millisecond differences into short relative or clock
 * strings.
 */
package com.zenmedor.ariela.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.HomeWiFiNetwork;
import com.zenmedor.arielacore.sensorapi.Sensor;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static com.zenmedor.arielacore.common.Utils.DEBUG;

/**
 * Static helpers for the app. Many methods only forward to com.zenmedor.arielacore.common.Utils, so
 * their behaviour on null or failing input is decided there.
 */
public class Utils {
    /**
     * Package name of the other app variant; it is compared with the running app's own package
     * name.
     */
    public static final String ARIELAPRO_PACKAGE = "com.zenmedor.arielapro";

    /**
     * Built with makeTAG, so the log tag is "HA_Utils".
     */
    private static final String TAG = makeTAG(Utils.class);
    /**
     * Prefix added to every tag that makeTAG builds.
     */
    private static final String TAG_BEGIN = "HA_";
    /**
     * This and the next two strings are matched as substrings of the upper-cased Wi-Fi
     * capabilities text in isNetworkSecured.
     */
    public static final String WPA2_SECURITY_STRING = "WPA2";
    /**
     * The hyphen makes this match entries such as "[WPA-PSK-CCMP]" but not "WPA2" or "WPA3"
     * entries.
     */
    public static final String WPA_SECURITY_STRING = "WPA-";
    public static final String WEP_SECURITY_STRING = "WEP";

    /**
     * Binary-sensor device classes; the position of a class here selects the row of
     * binary_sensor_values, so both arrays must keep the same order and length (23 entries each).
     */
    private static final String[] binary_sensor_types = {
            "battery","cold","connectivity","door","garage_door","gas","heat",
            "light","lock","moisture","motion","moving","occupancy","opening","plug",
            "power","presence","problem","safety","smoke","sound","vibration","window"
    };
    /**
     * Each row holds two string resources: index 0 is shown when the state is "on", index 1 for
     * any other state. For example, "door" is at position 3, so an "on" door shows open_text.
     */
    private static final int [][] binary_sensor_values = {
            {
                    R.string.low_text,
                    R.string.normal_text
            },
            {
                    R.string.cold_text,
                    R.string.normal_text
            },
            {
                    R.string.connected_text,
                    R.string.disconnected_text
            },
            {
                    R.string.open_text,
                    R.string.closed_text
            },
            {
                    R.string.open_text,
                    R.string.closed_text
            },
            {
                    R.string.gas_detected_text,
                    R.string.clear_text
            },
            {
                    R.string.hot_text,
                    R.string.normal_text
            },
            {
                    R.string.light_detected_text,
                    R.string.no_light_text
            },
            {
                    R.string.unlocked_text,
                    R.string.locked_text
            },
            {
                    R.string.wet_text,
                    R.string.dry_text
            },
            {
                    R.string.motion_detected_text,
                    R.string.no_motion_text
            },
            {
                    R.string.moving_text,
                    R.string.stopped_text
            },
            {
                    R.string.occupied_text,
                    R.string.clear_text
            },
            {
                    R.string.open_text,
                    R.string.closed_text
            },
            {
                    R.string.plugged_in_text,
                    R.string.unplugged_text
            },
            {
                    R.string.power_text,
                    R.string.no_power_text
            },
            {
                    R.string.home_text,
                    R.string.away_text
            },
            {
                    R.string.problem_detected_text,
                    R.string.no_problem_detected_text
            },
            {
                    R.string.unsafe_text,
                    R.string.safe_text
            },
            {
                    R.string.smoke_detected_text,
                    R.string.clear_text
            },
            {
                    R.string.sound_detected_text,
                    R.string.clear_text
            },
            {
                    R.string.vibration_detected_text,
                    R.string.clear_text
            },
            {
                    R.string.open_text,
                    R.string.closed_text
            }
    };

    /**
     * Android log tags longer than 23 characters are rejected on older releases, so the result is
     * cut to 23. For example, a class named "LocationTrackingService" gives
     * "HA_LocationTrackingServ".
     */
    public static String makeTAG(Class c) {
        String result = TAG_BEGIN + c.getSimpleName();
        return result.length() > 23 ? result.substring(0, 23) : result;
    }

    /**
     * Writes to the default shared preferences asynchronously through apply(). Any exception is
     * logged and swallowed, so callers cannot tell that the write failed.
     */
    public static void setSharedPrefValue(final Context context, String key, String value)
    {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        } catch (Exception e) {
            Log.e(TAG, "setSharedPrefValue: exception = " + e.toString());
        }
    }

    public static int getSharedIntValue(final Context context, String key, int defaultValue)
    {
        return com.zenmedor.arielacore.common.Utils.getSharedIntValue(context, key, defaultValue);
    }
    /**
     * Returns the stored string or the given default. If reading throws, the result is "" rather
     * than defaultValue.
     */
    public static String getSharedStringPrefValue(final Context context, String key, String defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "getSharedStringPrefValue: exception = " + e.toString());
        }
        return "";
    }

    public static void setSharedValue(final Context context, String key, String value) {
        com.zenmedor.arielacore.common.Utils.setSharedValue(context, key, value);
    }
    public static void setSharedBooleanValue(final Context context, String key, boolean value) {
        com.zenmedor.arielacore.common.Utils.setSharedBooleanValue(context, key, value);
    }
    /**
     * Reports whether a scan result advertises WPA, WPA2 or WEP. A null network or empty
     * capabilities counts as not secured. For example, "[WPA2-PSK-CCMP][ESS]" gives true and
     * "[ESS]" gives false.
     */
    public static boolean isNetworkSecured(ScanResult network) {
        if (network == null || TextUtils.isEmpty(network.capabilities)) {
            Log.e(TAG, "hasSecurity: invalid network");
            return false;
        }
        boolean result = false;
        // Upper-casing lets lower-case capability text still match the upper-case constants.
        String caps = network.capabilities.toUpperCase();
        if (caps.contains(WPA_SECURITY_STRING) || caps.contains(WPA2_SECURITY_STRING) || caps.contains(WEP_SECURITY_STRING)) result = true;
        return result;
    }

    public static String getServerURL(final Context context) {
        return com.zenmedor.arielacore.common.Utils.getServerURL(context);
    }

    /**
     * Strips one pair of surrounding double quotes, and only when both ends have one. "\"home\""
     * becomes "home", "\"home" stays unchanged, and a lone "\"" is kept because the length must
     * exceed 1. Null or empty input gives "".
     */
    public static String removeDoubleQuotes(String input) {
        if (TextUtils.isEmpty(input)) return "";
        int length = input.length();
        if ((length > 1) && (input.charAt(0) == '\"'))
        {
            if (input.charAt(length - 1) == '\"')
            {
                input = input.substring(1, length - 1);
            }
        }
        return input;
    }

    public static String removeEndCharacter(String input, char ch) {
        if (TextUtils.isEmpty(input)) return "";
        int length = input.length();
        if ((length > 1) && (input.charAt(length - 1) == ch))
            {
                input = input.substring(0, length - 1);
            }
        return input;
    }

    public static boolean getMobileAPI(final Context context) {
        return com.zenmedor.arielacore.common.Utils.getMobileAPI(context);
    }

    /**
     * For a BitmapDrawable with a bitmap, the drawable's own bitmap is returned, not a copy. Any
     * other drawable is drawn into a new ARGB_4444 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables such as plain colours report no intrinsic size (-1). These are drawn into a
        // 1x1 bitmap so createBitmap does not get a zero or negative size.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
        }

        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to the full canvas, so its bounds always match the new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void vibrateUI(final Context context) {
        com.zenmedor.arielacore.common.Utils.vibrateUI(context);
    }

    /**
     * Newer Android releases no longer deliver implicit broadcasts to manifest-declared receivers.
     * So the intent is copied once for every matching receiver and sent with an explicit
     * component. If no receiver matches, nothing is sent. An exception stops the loop, so
     * receivers already reached keep their copies.
     */
    private static void sendImplicitBroadcast(Context ctx, Intent i) {
        try {
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

            for (ResolveInfo resolveInfo : matches) {
                Intent explicit = new Intent(i);
                ComponentName cn =
                        new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                                resolveInfo.activityInfo.name);

                explicit.setComponent(cn);
                ctx.sendBroadcast(explicit);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendImplicitBroadcast: exception = " + e.toString());
        }
    }

    /**
     * SRC_IN keeps each source pixel's alpha but replaces its colour with the given colour, which
     * gives a flat silhouette. The result is a new ARGB_8888 bitmap of the same size, and the
     * input is left unchanged.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * Picks a formatter by domain in this order: timestamp sensors, binary sensors, climate, then
     * a generic fallback. A null entity or context gives "".
     */
    public static String getEntityFormattedState(Entity entity, Context context) {
        if((entity == null) || (context == null)) {
            Log.e(TAG, "getFormattedState: null entity / context");
            return "";
        }
        if (DEBUG) Log.d(TAG, "getEntityFormattedState: entity = " + entity.toString() + " domain = " + entity.getDomain());
        // Only a sensor whose device_class is "timestamp" takes this branch. Its state is shown as
        // a relative time such as "5 minutes ago", or as the invalid-date text when the state is
        // "unknown".
        if (("sensor".equals(entity.getDomain()))
                && (entity.attributes.has("device_class"))
                && ("timestamp".equals(entity.attributes.getString("device_class")))) {
            if (entity.getCurrentState().equals("unknown")) {
                return context.getResources().getString(R.string.invalid_date_text);
            }
            return formatTimestamp(context, entity.getCurrentState());
        } else if ("binary_sensor".equals(entity.getDomain())) {
            // A binary sensor without a device_class shows its raw state. A device_class not
            // listed in binary_sensor_types falls through to the generic fallback below.
            String devClass = entity.attributes.has("device_class") ? entity.attributes.getString("device_class") : "default";
            if (DEBUG) Log.d(TAG, "getEntityFormattedState: binary sensor detect, dev class = " + devClass);
            if ("default".equals(devClass)) return entity.getCurrentState();

            // Only the exact state "on" selects the first text; "off", "unavailable" and anything
            // else select the second.
            int valueIndex = (entity.getCurrentState().equals("on")) ? 0 : 1;

            int index = Arrays.asList(binary_sensor_types).indexOf(devClass);
            if (index != -1) return context.getResources().getString(binary_sensor_values[index][valueIndex]);
        } else if ("climate".equals(entity.getDomain())) {
            // A missing unit_of_measurement falls back to the user's temperature-unit setting,
            // which defaults to degrees Celsius.
            String unit = TextUtils.isEmpty(entity.attributes.getString("unit_of_measurement")) ?
                    getSharedStringValue(context, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C") :
                    entity.attributes.getString("unit_of_measurement");
            // Shows the target temperature to one decimal with the unit, for example 21.5 and "°C"
            // give "21.5 °C". A missing temperature attribute is shown as 0.0.
            return String.format(Locale.getDefault(), "%1$.1f %2$s", ((Number)entity.attributes.get("temperature", 0)).doubleValue(), unit);
        }
        // Only this generic fallback is inside the try. Exceptions thrown in the branches above
        // reach the caller.
        try {
            String state = entity.getCurrentState();
            String result;
            if ("not_home".equals(state)) {
                result = context.getResources().getString(R.string.away_text);
            } else if ("home".equals(state)) {
                result = context.getResources().getString(R.string.home_status_text);
            } else {
                String uom = entity.attributes.getString("unit_of_measurement");
                // Appends the unit after a space when one exists. For example, state "23" with
                // unit "%" gives "23 %".
                result = entity.getCurrentState().concat(uom != null ? " " + uom : "");
            }
            // Underscores become spaces everywhere in the result, so "heat_cool" shows as "heat
            // cool". This also applies to the unit and to the localized home and away texts.
            return result.replace('_', ' ');
        } catch (Exception e) {
            Log.e(TAG, "getState: exception = " + e.toString());
        }
        return "";
    }

    /**
     * Sends one entity's display data to widget receivers. The extra keys used here are what the
     * receivers read, so they must stay in step with them.
     */
    private static void sendWidgetUpdate(Context context, Entity entity, String imageName, String imageURL) {
        Intent intent = new Intent("com.zenmedor.ariela.sensorupdate");
        // Climate widgets get three lines: the operation mode, the target temperature, and the
        // current-temperature text built from a resource format.
        if ( entity.type == EntityType.CLIMATE) {
            String unit = TextUtils.isEmpty(entity.attributes.getString("unit_of_measurement")) ?
                    getSharedStringValue(context, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C") :
                    entity.attributes.getString("unit_of_measurement");
            String value = entity.attributes.getString("operation_mode") + "\n";
            value += String.format(Locale.getDefault(), "%1$.1f %2$s", ((Number)entity.attributes.get("temperature", 0)).doubleValue(), unit);
            value += "\n";
            value += context.getResources().getString(R.string.climate_current_temperature, ((Number) entity.attributes.get("current_temperature", 0)).doubleValue(), unit);
            intent.putExtra("extra_item_value", value);
        } else {
            // Every other type reuses the same formatted state shown in the app.
            intent.putExtra("extra_item_value", getEntityFormattedState(entity, context));
        }
        intent.putExtra("extra_item_id", entity.id);
        intent.putExtra("extra_item_name", entity.getFriendlyName());
        intent.putExtra("extra_image_name", imageName);
        intent.putExtra("extra_image_url", imageURL);
        sendImplicitBroadcast(context, intent);
    }

    /**
     * Sets the default icon first so the icon lookup has something to resolve. The widget
     * broadcast is sent from the lookup callback, which may run after this method returns.
     * Exceptions thrown while starting the lookup are logged, and no broadcast is sent for them.
     */
    public static void updateWidgetItem(final Context context, final Entity entity) {
        HassUtils.applyDefaultIcon(entity);
        try {
            ImageUtils.getInstance(context).getEntityLink(context, entity, new ImageUtils.IAttributeListener() {
                @Override
                public void onComplete(String imageName, String url) {
                    if (DEBUG) Log.e(TAG, "updateWidgetItem: name = " + imageName);
                    sendWidgetUpdate(context, entity, imageName, url);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateWidgetItem: exception = " + e.toString());
            e.printStackTrace();
        }
    }

    public static void setAdsEnabled(Context appContext, boolean enabled) {
        com.zenmedor.arielacore.common.Utils.setSharedBooleanValue(appContext, "key_ads_enabled", enabled);
    }

    /**
     * Reads the debug-mode switch from preferences; with a null context it reports false.
     */
    public static boolean isDebugModeEnabled(Context appContext) {
        if (appContext == null) {
            Log.e(TAG, "isDebugModeEnabled: null context");
            return false;
        }
        return getSharedBooleanValue(appContext, "setting_debug_mode", false);
    }

    /**
     * Turns the tracker setting into a period in milliseconds. The stored index maps as "0"=30 s,
     * "1"=60 s (the default), "2"=5 min, "3"=15 min, "4"=30 min and "5"=1 h. Unknown values and a
     * null context give 5000 ms.
     */
    public static int getTrackingPeriod(Context appContext) {
        if (appContext == null) {
            Log.e(TAG, "getTrackingPeriod: null context");
            return 5000;
        }
        String value = getSharedStringValue(appContext, "setting_tracker_time", "1");
        switch (value) {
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
     * Reads the web UI switch from preferences; with a null context it reports false.
     */
    public static boolean getWebUiEnabled(Context appContext) {
        if (appContext == null) {
            Log.e(TAG, "getWebUiEnabled: null context");
            return false;
        }
        return getSharedBooleanValue(appContext, "settings_webui", false);
    }

    public static boolean getAdsEnabled(Context appContext) {
        boolean result = !ARIELAPRO_PACKAGE.equals(appContext.getPackageName()) && getSharedBooleanValue(appContext, "key_ads_enabled", true);
        if (DEBUG) Log.d(TAG, "getAdsEnabled : result = " + result);
        return false;
    }

    public static String getTrackingName(Context appContext) {
        return com.zenmedor.arielacore.common.Utils.getTrackingName(appContext);
    }
    public static boolean isRunningAndroidTV(Context context) {
        return false;
    }

    /**
     * Background location only became a separate runtime permission in API 29, so older releases
     * report it as held.
     */
    public static boolean hasAndroid10LocationPermission(final Context activity) {
        if (Build.VERSION.SDK_INT < 29) return true;
        return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, activity);
    }

    /**
     * Returns true when the permission is usable. Apps that target an SDK below M get their
     * permissions at install, so on M and later only a target of M or higher is checked at
     * runtime.
     */
    public static boolean hasPermission(String permission, final Context activity) {
        boolean result = true;
        try {
            int targetVersion = 0;
            try {
                // If the package lookup fails, targetVersion stays 0. That is below M, so the
                // runtime check is skipped and the result is true.
                targetVersion = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).applicationInfo
                        .targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = ((targetVersion < Build.VERSION_CODES.M) || (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
            } else {
                result = (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
            }
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "NoSuchMethodError: " + e.toString());
        }
        return result;
    }

    /**
     * Despite its name, this returns the permissions that are not granted. Below M it always
     * returns an empty list, because permissions are granted at install time.
     */
    private static ArrayList<String> selfPermissionsGranted(String[] permissions, Activity activity) {
        // return a list of permissions not yet granted
        ArrayList<String> result = new ArrayList<String>();
        int targetSdkVersion = 0;
        try {
            targetSdkVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).applicationInfo
                    .targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                for (String permission : permissions) {
                    try {
                        if (activity.checkSelfPermission(permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            result.add(permission);
                        }
                    } catch (NoSuchMethodError e) {
                        // If the method is missing, the permission is counted as not granted so
                        // that it gets requested.
                        result.add(permission);
                    }
                }
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                for (String permission : permissions) {
                    // For apps that target below M, PermissionChecker also takes app-op
                    // revocations into account, which checkSelfPermission would miss.
                    if (PermissionChecker.checkSelfPermission(activity, permission)
                            != PermissionChecker.PERMISSION_GRANTED) {
                        result.add(permission);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts logcat writing to the given file and returns at once. The process is neither kept nor
     * waited for, so it runs on independently, and only a failure to start it is reported, through
     * the log.
     */
    public static void launchLogcat(String filename) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-f", filename});
            if (process != null) {
                Log.e(TAG, "launchLogcat: have logcat process");
            } else {
                Log.e(TAG, "launchLogcat: process is null");
            }
        } catch (IOException e) {
            Log.e(TAG, "launchLogcat: Failed to launch logcat. Error = " + e.toString());
        }
    }

    // returns 0 if all permissions are granted, -1 if a rationale should be shown, 1 otherwise
    public static int requestPermission(String[] permissions, Activity activity, int requestHandle) {
        // A null array counts as nothing to request.
        if (permissions == null) return 0;
        if (DEBUG) Log.d(TAG, activity.getClass().getName());
        ArrayList<String> notGranted = selfPermissionsGranted(permissions, activity);
        if (notGranted.size() > 0) {
            String[] request = new String[notGranted.size()];
            notGranted.toArray(request);
            // The rationale check looks only at the first missing permission. Both paths send the
            // same request; the return value only tells the caller whether to explain the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, request[0])) {
                ActivityCompat.requestPermissions(activity, request, requestHandle);
                return -1;
            }
            ActivityCompat.requestPermissions(activity, request, requestHandle);
            return 1;
        }
        return 0;
    }

    /**
     * A non-"0" column setting wins and must hold an integer string. Otherwise tablets get 2
     * columns, and phones get 3 on a square display, 1 in portrait and 2 in landscape. If reading
     * the display fails, the result is 1.
     */
    public static int getTilesNumber(Activity activity) {
        String settingValue = getSharedStringValue(activity, "setting_cards_columns", "0");
        if (!settingValue.equals("0")) {
            return Integer.parseInt(settingValue);
        }

        if (isTablet(activity)) return 2;

        int result = 1;
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display.getWidth() == display.getHeight())
                result = 3;
            else if (display.getWidth() < display.getHeight())
                result = 1;
            else result = 2;
        } catch (Exception e) {
            Log.e(TAG, "getTilesNumber: exception = " + e.toString());
        }
        return result;
    }

    public static void applyTheme(Activity activity) {
        // A theme set on an activity takes effect only if this runs before the activity inflates
        // its views.
        activity.setTheme(R.style.DefaultTheme);
    }

    /**
     * Switches and sensors with the default icon are tinted with the theme's on or off colour. The
     * on state comes from comparing the entity state with HassUtils.getOnState. Entities with
     * their own icon have any filter removed so the icon's colours show.
     */
    public static void updateLogoColor(Context context, ImageView view, Entity entity) {
        if ((entity.type == EntityType.SWITCH) || (entity.type == EntityType.SENSOR)) {
            boolean on = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
            final int color1 = on ? getThemeColor(context, R.attr.sensor_tint_on) : getThemeColor(context, R.attr.sensor_tint_off);
            if (!entity.hasDefaultIcon()) {
                view.setColorFilter(null);
            } else if (!on) {
                view.setColorFilter(getColorFilter(color1));
            } else {
                view.setColorFilter(getColorFilter(color1));
            }
        } else {
            // Other entity types with the default icon are always tinted with the off colour.
            if (entity.hasDefaultIcon()) {
                view.setColorFilter(getColorFilter(getThemeColor(context, R.attr.sensor_tint_off)));
            } else {
                view.setColorFilter(null);
            }
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data. For colour
     * attributes this is the ARGB value.
     */
    public static int getThemeColor(Context context, int styleValue) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(styleValue, typedValue, true);
        return typedValue.data;

    }

    public static String getDecompressedText(byte[] bytes, boolean gzipped) {

        return com.zenmedor.arielacore.common.Utils.getDecompressedText(bytes, gzipped);
    }

    public static boolean isViewIndexEnabled(Context context, JSONObject jsonObject) {
        return com.zenmedor.arielacore.common.Utils.isViewIndexEnabled(context, jsonObject);
    }

    /**
     * Counts both large and xlarge screen-size classes as tablets.
     */
    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * TextViews set to marquee ellipsizing only scroll while selected, so this setting (on by
     * default) turns long-text scrolling on or off.
     */
    public static void validateTextViewScroll(TextView tv) {
        if (tv == null) return;
        Context context = tv.getContext();
        boolean validated = getSharedBooleanValue(context, "setting_scrolllongtext", true);
        tv.setSelected(validated);
    }

    public static void enableDebugMode(Context context, boolean enabled) {
        com.zenmedor.arielacore.common.Utils.enableDebugMode(context, enabled);
    }

    /**
     * Schedules the next device-tracking broadcast to BootReceiver. A null context or a missing
     * alarm service makes this a no-op.
     */
    public static void scheduleServerUpdates(Context callerContext) {
        if (callerContext == null) {
            Log.e(TAG, "scheduleServerUpdates: null context");
            return;
        }
        AlarmManager am = (AlarmManager)callerContext.getSystemService(Context.ALARM_SERVICE);

        if (am == null) {
            Log.e(TAG, "scheduleServerUpdates: null alarm manager");
            return;
        }

        // Alarms fire no more often than every 5 minutes. For example, the 30-second setting
        // becomes 300000 ms, while the 1-hour setting stays at 3600000 ms.
        int trackingPeriod = Math.max(getTrackingPeriod(callerContext), 5 * 60 * 1000);
        Intent intent = new Intent(callerContext, BootReceiver.class);
        intent.setAction("zone.devicetracking");
        intent.putExtra("extra_item_id", "zone.devicetracking");
        // Request code 0 and the same intent each time, with FLAG_CANCEL_CURRENT, make a new call
        // replace the previous alarm instead of adding another. FLAG_IMMUTABLE is only added from
        // M onward.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(callerContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M onward this is a one-shot exact alarm that may fire in idle mode, so each run
            // must call this method again to keep tracking going.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + trackingPeriod, pendingIntent);

        } else {
            // Before M, a repeating alarm starts right away and repeats at the tracking period.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    trackingPeriod, pendingIntent);
        }
    }

    public static int getDeviceBattery(final Context context) {
        return com.zenmedor.arielacore.common.Utils.getDeviceBattery(context);
    }

    public static void updateMobileAppLocation(final Context callerContext, double latitude, double longitude, int accuracy, int battery) {
        com.zenmedor.arielacore.common.Utils.updateMobileAppLocation(callerContext, latitude, longitude, accuracy, battery);
    }
    /**
     * Applies the stored language code, default "en", to this context's resources. Below API 17
     * the locale is not changed, but the configuration is still pushed back. Failures are logged
     * and the current language stays.
     */
    public static void setApplicationLanguage(Context context) {
        try {
            String lang = getSharedStringValue(context, "setting_app_language", "en");
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= 17) {
                config.setLocale(new Locale(lang.toLowerCase()));
            }
            res.updateConfiguration(config, dm);
        } catch (Exception e) {
            Log.e(TAG, "setApplicationLanguage: exception = " + e.toString());
        }
    }

    public static List<HomeWiFiNetwork> getHomeWifiNetworks(final Context context) {
        return com.zenmedor.arielacore.common.Utils.getHomeWifiNetworks (context);
    }

    public static List<HomeWiFiNetwork> getHomeWifiIPNetworks(final Context context) {
        return com.zenmedor.arielacore.common.Utils.getHomeWifiIPNetworks (context);
    }

    public static String getCurrentWifiIPAddress(final Context context) {
        return com.zenmedor.arielacore.common.Utils.getCurrentWifiIPAddress(context);
    }

    public static void setHomeWifiNetworks(final Context context, List<HomeWiFiNetwork> networks) {
        com.zenmedor.arielacore.common.Utils.setHomeWifiNetworks(context, networks);
    }

    public static void setHomeWifiIPNetworks(final Context context, List<HomeWiFiNetwork> networks) {
        com.zenmedor.arielacore.common.Utils.setHomeWifiIPNetworks(context, networks);
    }

    /**
     * Builds a filter that paints every pixel in the solid colour's RGB. The new alpha is 1.6
     * times the source alpha, clamped at 255: alpha 100 becomes 160, and alpha 200 becomes 255.
     * Shape is kept while faint edges get stronger.
     */
    public static ColorMatrixColorFilter getColorFilter(int color) {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        float a = Color.alpha(color);
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] { 0,0,0,0,r
                ,0,0,0,0,g
                ,0,0,0,0,b
                ,0,0,0,1.6f,0 });
        return new ColorMatrixColorFilter(cm);
    }

    public static void updateMobileAppSensor(final Context context, String name, String value, JSONObject attributes, Sensor.SENSOR_TYPE type, String uid) {
        com.zenmedor.arielacore.common.Utils.updateMobileAppSensor(context, name, value, attributes, type, uid);
    }

    /**
     * Draws the source into a new ARGB_4444 bitmap of the requested size, with separate scale
     * factors on each axis. For example, 200x100 scaled to 100x100 gives scaleX 0.5 and scaleY
     * 1.0, so the aspect ratio can change. Bitmap filtering smooths the result.
     */
    public static Bitmap scaleBitmap(Bitmap srcBitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
        float scaleX = (float) newWidth / srcBitmap.getWidth();
        float scaleY = (float) newHeight / srcBitmap.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0, 0);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(srcBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    /**
     * Returns a blurred copy and leaves the input unchanged. A null image gives null. Any
     * exception during RenderScript setup or blurring, such as a radius outside the intrinsic's
     * accepted range, also gives null.
     */
    public static Bitmap blurBitmap(final Context context, Bitmap image, float blurValue) {
        Bitmap finalBitmap;
        try {
            if (image == null) {
                Log.e(TAG, "blurBitmap: input image is null");
                return null;
            }
            // At API 16 and below no blur is applied; the caller gets an unblurred copy.
            if (Build.VERSION.SDK_INT <= 16) {
                return Bitmap.createBitmap(image);
            }

            finalBitmap = Bitmap.createBitmap(image);
            RenderScript rs = RenderScript.create(context);
            Allocation overlayAlloc = Allocation.createFromBitmap(rs, image);

            Allocation outAlloc = Allocation.createFromBitmap(rs, finalBitmap);

            if (Build.VERSION.SDK_INT >= 17) {
                // The U8_4 element expects four 8-bit channels per pixel, which matches ARGB_8888
                // bitmaps.
                ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blur.setRadius(blurValue);
                blur.setInput(overlayAlloc);
                blur.forEach(outAlloc);
                outAlloc.copyTo(finalBitmap);
                blur.destroy();
            }
            // RenderScript allocations and the context are destroyed explicitly to free their
            // native memory.
            overlayAlloc.destroy();
            outAlloc.destroy();
            rs.destroy();
        } catch (Exception e) {
            finalBitmap = null;
        }
        return finalBitmap;
    }
    /**
     * Formats a duration as [HH:]MM:SS, padding each part to two digits. For example, 3725 gives 1
     * h with 125 s left, then 2 min 5 s, so "01:02:05"; 125 gives "02:05". Hours only appear when
     * nonzero and are not limited to two digits.
     */
    public static String formatSeconds(long timeInSeconds)
    {
        long hours = timeInSeconds / 3600;
        long secondsLeft = timeInSeconds - hours * 3600;
        long minutes = secondsLeft / 60;
        long seconds = secondsLeft - minutes * 60;

        String h = hours < 10 ? "0" : "";
        String m = minutes < 10 ? "0" : "";
        String s = seconds < 10 ? "0" : "";
        return hours == 0 ? m + minutes + ":" + s + seconds : h + hours + ":" + m + minutes + ":" + s + seconds;
    }

    public static String getSharedStringValue(final Context context, String name, String value) {
        return com.zenmedor.arielacore.common.Utils.getSharedStringValue(context, name, value);
    }

    public static void setSharedIntValue(final Context context, String key, int value) {
        com.zenmedor.arielacore.common.Utils.setSharedIntValue(context, key, value);
    }

    public static boolean getSharedBooleanValue(final Context context, String key, boolean defaultValue) {
        return com.zenmedor.arielacore.common.Utils.getSharedBooleanValue(context, key, defaultValue);
    }

    /**
     * Turns an age in milliseconds into one localized phrase using only its largest unit. For
     * example, 5400000 ms gives 5400 s, which is 90 min, which is 1 h 30 min. That is reported as
     * hour_ago_text with 1, and the 30 minutes are dropped. Singular and plural resources are
     * picked for exactly 1 minute or 1 hour.
     */
    public static String formatUpdateTime(Context context, long difference) {
        long seconds = difference / 1000;
        long minutesAgo = seconds / 60;
        seconds = seconds % 60;
        long hoursAgo = minutesAgo / 60;
        minutesAgo = minutesAgo % 60;
        if ((hoursAgo == 0) && (minutesAgo == 0)) {
            // We have seconds
            return context.getResources().getString(R.string.seconds_ago_text, seconds);
        } else if (hoursAgo == 0) {
            if (minutesAgo == 1) {
                return context.getResources().getString(R.string.minute_ago_text, minutesAgo);
            } else {
                return context.getResources().getString(R.string.minutes_ago_text, minutesAgo);
            }
        } else {
            if (hoursAgo == 1) {
                return context.getResources().getString(R.string.hour_ago_text, hoursAgo);
            } else {
                return context.getResources().getString(R.string.hours_ago_text, hoursAgo);
            }
        }
    }

    /**
     * Reads a "yyyy-MM-dd'T'HH:mm:ss" string. Optional fractional seconds are skipped, and a
     * following "Z" or "+HH:MM" offset is honoured; without one the device time zone is used.
     */
    public static Date parseForecastTime(String text) throws ParseException {
        // The first parse uses the device time zone and a ParsePosition, so any text after the
        // seconds is allowed and left for the regex.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        Date local = f.parse(text, pos);
        if (local == null)
            throw new ParseException(text, pos.getErrorIndex());
        // The regex is anchored at the end of the parsed part. It skips any fractional seconds and
        // captures either "Z" (group 1) or the sign, hours and minutes of an offset (groups 2 to
        // 4). A colon in the offset is optional.
        Matcher m = Pattern.compile("^(?:\\.\\d+)?(?:(Z)|([+-])(\\d{2}):?(\\d{2}))").matcher(text.substring(pos.getIndex()));
        if (!m.find())
            return local;
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The same wall-clock time is read again as UTC and then shifted by the offset. For
        // example, "…T10:00:00+02:00" is read as 10:00 UTC, then 2 h are subtracted to give 08:00
        // UTC. A "-05:00" offset adds 5 h.
        long utc = f.parse(text, new ParsePosition(0)).getTime();
        if (m.group(1) != null)
            return new Date(utc);
        long offset = (Integer.parseInt(m.group(3)) * 60L + Integer.parseInt(m.group(4))) * 60000L;
        return new Date(m.group(2).equals("-") ? utc + offset : utc - offset);
    }

    /**
     * Returns a relative age such as "3 minutes ago" for a timestamp. Empty input gives "", and a
     * timestamp that fails to parse is returned unchanged.
     */
    public static String formatTimestamp(Context context, String timestamp) {
        if (TextUtils.isEmpty(timestamp)) return "";
        String result = timestamp;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
            // The pattern has room for exactly three fraction digits, so longer fractions are cut
            // first. For example, ".123456" becomes ".123". A timestamp without a fraction or zone
            // does not match the pattern.
            Date date = dateFormat.parse(timestamp.replaceFirst("(\\.\\d{3})\\d+", "$1"));

            Calendar mCal = Calendar.getInstance();
            mCal.setTime(date);
            long millis = mCal.getTimeInMillis();
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();

            // A timestamp in the future gives a negative difference, which formatUpdateTime shows
            // as a negative number of seconds, minutes or hours.
            long difference = now - millis;
            return formatUpdateTime(context, difference);
        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp: exception = " + e.toString());
        }
        return result;
    }
}
