/*
 * Receives Firebase data messages and turns each into one of three outcomes: cancelling an earlier
 * notification, sending a location, battery or next-alarm update, or posting a notification.
 * onMessageReceived reads optional fields from the data map into locals with empty or false
 * defaults and then routes the message. A title equal to the server-address marker stores a
 * rebuilt external address in shared preferences. A body equal to one of three command strings
 * runs the matching update. Anything else reaches sendNotification, either directly or after
 * downloadImage fetches a picture asynchronously. The notification id, taken from the "tag" field
 * or else a random number, is what lets a later dismiss message cancel the notification it names.
 */
package com.zenmedor.ariela.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.receivers.FirebaseReceiver;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.sensorapi.Sensor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to display push notifications from firebase
 */
public class ArielaFirebaseService extends FirebaseMessagingService {
    private static final String TAG = Utils.makeTAG(ArielaFirebaseService.class);
    /**
     * Compared with the message title, not the body; on a match the body carries the new host,
     * which is stored instead of being shown.
     */
    private static final String MESSAGE_HOME_ASSISTANT_IP = "home_assistant_server_ip";
    /**
     * These three values are compared with the message body; a match runs the update and no
     * notification is posted.
     */
    private static final String MESSAGE_DEVICE_TRACKER_UPDATE = "message_device_tracker_update";
    private static final String MESSAGE_BATTERY_SENSOR_UPDATE = "message_battery_sensor_update";
    private static final String MESSAGE_ALARM_SENSOR_UPDATE = "message_alarm_sensor_update";

    /**
     * Formats the next alarm's trigger time to the minute with a numeric zone offset such as
     * +0100; Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    /**
     * Value of notification_api that makes sendNotification check the user's enable setting before
     * posting.
     */
    private final static String MOBILE_APP = "mobile_app";


    /**
     * Returns a value from 353 to 37930 inclusive, because nextInt(37578) yields 0 to 37577 and
     * 353 is added. It serves as the default notification id and as the request code of each
     * action broadcast.
     */
    private int generateRandom(){
        final Random random = new Random();
        return random.nextInt(37578) + 353;
    }

    /**
     * Runs one pass per message. A dismiss or a command returns early, and any other message ends
     * in a posted notification unless the JSON fails to parse.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onMessageReceived: From: " + remoteMessage.getFrom() + "  data = " + remoteMessage.getData());

        // Kept as the id unless a "tag" field parses as an int below.
        int id = generateRandom();
        try {
            // Wrapping the data map in a JSONObject lets each optional key be tested with has(); a
            // key that is absent keeps the default declared just below.
            JSONObject jsonObj = new JSONObject(remoteMessage.getData());
            String api = "";
            String obj_title = "";
            String obj_body = "";
            boolean image = false;
            JSONArray obj_actions = null;
            String color = "";
            if (jsonObj.has("notification_api"))
                api = jsonObj.getString("notification_api");
            if(jsonObj.has("title"))
                obj_title = jsonObj.getString("title");
            if(jsonObj.has("body"))
                obj_body = jsonObj.getString("body");
            if(jsonObj.has("force_image"))
                image = jsonObj.getBoolean("force_image");
            if(jsonObj.has("color"))
                color = jsonObj.getString("color");
            // "actions" arrives as a string that holds a JSON array, so it is read as text and
            // parsed a second time. A malformed array throws to the outer catch, and then nothing
            // is shown.
            if(jsonObj.has("actions"))
            {
                final String jsonArrayString = jsonObj.getString("actions");
                obj_actions = new JSONArray(jsonArrayString);
            }
            // A tag that is not an int leaves the random id in place. Dismiss is read only inside
            // this branch, so a message without a tag is never treated as a dismiss.
            if(jsonObj.has("tag"))
            {
                try {
                    id = jsonObj.getInt("tag");
                } catch (JSONException ex) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
                }
                // With dismiss true, the notification posted earlier under the same id is
                // cancelled and the method returns. For example, tag 42 with dismiss true removes
                // what an earlier message with tag 42 posted, and the rest of this message is
                // ignored.
                if(jsonObj.has("dismiss"))
                {
                    try {
                        final boolean dismiss = jsonObj.getBoolean("dismiss");
                        if(dismiss)
                        {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            if (notificationManager != null)
                                notificationManager.cancel(id);
                            return;
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
                    }
                }
            }

            // Empty strings here fail URLUtil.isValidUrl later, so no image or icon fetch is
            // attempted for them.
            String image_url = "";
            String icon_url = "";
            String redirectUrl;
            String stream_source;
            if(jsonObj.has("image"))
            {
                try {
                    image_url = jsonObj.getString("image");
                } catch (JSONException ex) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
                }
            }

            if(jsonObj.has("icon"))
            {
                try {
                    icon_url = jsonObj.getString("icon");
                } catch (JSONException ex) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
                }
            }

            // Both url and stream_source fall back to empty when absent or unreadable, and
            // sendNotification treats empty as "no tap target of this kind".
            if(jsonObj.has("url"))
            {
                try {
                    redirectUrl = jsonObj.getString("url");
                }catch (JSONException ex) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
                    redirectUrl = "";
                }
            }
            else
                redirectUrl ="";

            if(jsonObj.has("stream_source"))
            {
                try {
                    stream_source = jsonObj.getString("stream_source");
                }catch (JSONException ex) {
                    Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
                    stream_source = "";
                }
            }
            else
                stream_source ="";
            //check if it is the home assistant ip

            if(MESSAGE_HOME_ASSISTANT_IP.equals(obj_title) && !TextUtils.isEmpty(obj_body))
            {
                // The stored server URL supplies the scheme and port for the new host. With
                // nothing stored, the message is dropped silently.
                String current_ip = Utils.getSharedStringValue(this, "ha_server_key", "");
                if (!TextUtils.isEmpty(current_ip)) {
                    URL url = null;
                    try {
                        url = new URL(current_ip);
                        if(url.getPort() != -1)
                        {
                            if(current_ip.startsWith("https"))
                                obj_body = "https://"+obj_body+":"+url.getPort();
                            else
                                obj_body = "http://"+obj_body+":"+url.getPort();
                        }
                        Utils.setSharedValue(this,"ha_server_ip_address_external_key",obj_body);
                        Log.e(TAG, "onMessageReceived: new external ip = "+ obj_body );
                    } catch (Exception e) {
                        Log.e(TAG, "onMessageReceived: exception = "+e.toString() );
                    }
                }
            }
            else {
                //sensor and device tracker update requests
                boolean handled = false;
                // obj_body defaults to empty and getString returns a String, so this switch never
                // sees null.
                switch (obj_body)
                {
                    case MESSAGE_DEVICE_TRACKER_UPDATE:
                        sendDeviceTrackerUpdate();
                        handled = true;
                        break;
                    case MESSAGE_BATTERY_SENSOR_UPDATE:
                        sendBatterySensorUpdate();
                        handled = true;
                        break;
                    case MESSAGE_ALARM_SENSOR_UPDATE:
                        sendNextAlarmSensorUpdate();
                        handled = true;
                        break;
                }
                // Handled commands return here, so they never show a notification.
                if(handled)
                {
                    if(com.zenmedor.arielacore.common.Utils.DEBUG)
                      Log.d(TAG, "onMessageReceived: custom message received handled. Message = "+obj_body);
                    return;
                }

                // When force_image is false, no bitmap is passed, and sendNotification may still
                // fetch the image URL itself on this thread. When it is true, the picture is
                // downloaded through the shared HTTP client and the notification is posted from
                // its callback.
                if(!image)
                    sendNotification(obj_body, obj_title, color, obj_actions, id, image_url, icon_url, api, redirectUrl, null, stream_source);
                else
                    downloadImage(obj_body, obj_title, color, obj_actions, id, image_url,icon_url, api, redirectUrl, stream_source);
            }

        } catch (JSONException ex) {
            // A parse failure in any field that is not wrapped in its own try drops the whole
            // message.
            Log.e(TAG, "onMessageReceived: Json exception = " + ex.toString());
        }
    }

    /**
     * Sends the last known location only if fine, coarse and the extra Android 10 location check
     * all pass. The send happens later in a success listener, and a null last location sends
     * nothing.
     */
    private void sendDeviceTrackerUpdate() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                com.zenmedor.arielacore.common.Utils.hasAndroid10LocationPermission(this)) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            if (fusedLocationClient != null) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    if(location != null)
                    {
                        // Accuracy is truncated to whole units, and the current battery level
                        // travels with the position.
                        Utils.updateMobileAppLocation(this, location.getLatitude(), location.getLongitude(),(int)location.getAccuracy(), Utils.getDeviceBattery(this));
                    }
                });
            }
            else
                Log.e(TAG, "sendDeviceTrackerUpdate: fused client is null");
        }
        else
            Log.e(TAG, "sendDeviceTrackerUpdate: location permission not granted");
    }

    /**
     * Reports the next scheduled alarm clock, which needs API 21. On older systems nothing is
     * sent.
     */
    private void sendNextAlarmSensorUpdate() {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "sendNextAlarmSensorUpdate: called");
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if(alarmManager == null) {
            Log.e(TAG, "sendNextAlarmTime: null alarm manager");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AlarmManager.AlarmClockInfo nextAlarmClock = alarmManager.getNextAlarmClock();
            // Stays empty when no alarm is scheduled, and the empty value is still sent as the
            // sensor state.
            String date = "";
            if(nextAlarmClock != null) {
                long triggerTime = nextAlarmClock.getTriggerTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(triggerTime);
                date = DATE_FORMAT.format(calendar.getTime());
            }

            // The attributes repeat the state and icon. A put failure is only logged, and the
            // update is still sent.
            final JSONObject attribJson = new JSONObject();
            try {
                attribJson.put("state",date);
                attribJson.put("icon","mdi:alarm");
            } catch (JSONException ex) {
                Log.e(TAG, "sendNextAlarmSensorUpdate: json exception = "+ex.toString() );
            }
            Utils.updateMobileAppSensor(this,"mdi:alarm",date,attribJson, Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,"_nextalarm");
        }
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky battery
     * intent without registering anything, so there is nothing to unregister.
     */
    private void sendBatterySensorUpdate() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
        if(batteryStatus == null) {
            Log.e(TAG, "sendBatterySensorUpdate: null intent");
            return;
        }
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 with scale 50 gives 90.0 percent, and rounding to the nearest whole
        // number keeps the value integral.
        final float batteryPct = level / (float)scale * 100;
        float stateFloat = Math.round(batteryPct);

        JSONObject jsonObject = new JSONObject();
        String state = "unknown";
        // A status outside the five handled constants keeps the "unknown" default.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                state = "charging";
                break;

            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                state = "unknown";
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                state = "discharging";
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                state = "full";
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                state = "not charging";
                break;
        }

        // EXTRA_PLUGGED is 0 when on battery, which matches no case and leaves "Unplugged".
        String pluggedType ="Unplugged";
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        switch (chargePlug) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                pluggedType = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                pluggedType = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                pluggedType = "Wireless";
                break;
        }
        // A health code outside the listed cases leaves an empty string.
        String healthType ="";
        final int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        switch (health)
        {
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthType = "cold";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthType = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthType = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthType = "over-voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthType = "unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthType = "failure";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthType = "good";
                break;
        }

        String icon;
        // Both helpers map the rounded percentage to an icon name; the charging variant is used
        // only when the status is exactly charging.
        if(state.equals("charging"))
            icon =  HassUtils.getBatteryMDICharging((int)stateFloat);
        else
            icon = HassUtils.getBatteryMDI((int)stateFloat);

        try {
            // stateFloat is already rounded, so Math.round only turns it into an int for the JSON
            // value.
            jsonObject.put("state", Math.round(stateFloat));
            // EXTRA_VOLTAGE is reported in millivolts, hence the unit suffix.
            jsonObject.put("voltage", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + " mV");
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so a reading of 312 becomes
            // "31.2".
            jsonObject.put("temperature", String.valueOf((float)batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10));
            jsonObject.put("charging_state", state);
            jsonObject.put("power", pluggedType);
            jsonObject.put("device_class", "battery");
            jsonObject.put("health", healthType);
            jsonObject.put("technology", batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            jsonObject.put("icon",icon);
            // The sensor state is the same rounded percentage as a string. A JSON failure skips
            // this update entirely.
            Utils.updateMobileAppSensor(this, icon,String.valueOf(Math.round(stateFloat)),jsonObject, Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,"_battery");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the picture asynchronously and posts the notification from the callback thread.
     * Every failure path except a missing body still posts the notification without the picture.
     */
    private void downloadImage(final String obj_body, final String obj_title, final String color, final JSONArray actions, final int id, final String image_url, final String icon_url,
                               final String api, final String redirectUrl, final String stream_source) {
        Log.e(TAG, "downloadImage: trying to download image= "+image_url );
        try {
            Request request = new Request.Builder().url(image_url).build();
            final Callback io_callback = new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream inputStream = null;
                    // decodeStream returns null for data that is not an image, and
                    // sendNotification then retries the image URL itself.
                    if(response.body() != null) {
                        inputStream = response.body().byteStream();
                    }
                    if(inputStream != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                        sendNotification(obj_body, obj_title, color, actions, id, image_url, icon_url, api, redirectUrl, bitmap, stream_source);
                        // The stream is closed only after the notification has been built and
                        // posted.
                        inputStream.close();
                    }
                    else{
                        // In this case the message ends here with no notification posted.
                        Log.e(TAG, "downloadImage: null input stream" );
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: exception = "+e.toString() );
                    sendNotification(obj_body, obj_title, color, actions, id, image_url, icon_url, api, redirectUrl, null, stream_source);
                }
            };
            ApiHTTPClient.getHTTPClient(this).newCall(request).enqueue(io_callback);
        } catch (Exception e) {
            Log.e(TAG, "downloadImage : exception = "+e.toString() );
            sendNotification(obj_body, obj_title, color, actions, id, image_url, icon_url, api, redirectUrl, null, stream_source);
        }
    }

    /**
     * Only logs; the new token is not stored or sent from here.
     */
    @Override
    public void onNewToken(@NonNull String s) {
        Log.d(TAG, "onNewToken: Refreshed token");
    }

    /**
     * Fetches synchronously on the calling thread. It returns null on an IOException, and the
     * decoder returns null when the data is not an image.
     */
    private Bitmap getBitmapFromURL(String strURL)  {
        try {
            URL url = new URL(strURL);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;

        } catch (IOException e) {
            Log.e(TAG, "getBitmapFromURL: exception = "+e.toString() );
            return null;
        }
    }

    /**
     * Builds and posts one notification under id. Posting again with the same id replaces the
     * notification already shown under it.
     */
    private  void sendNotification(final String messageBody, final String title, final String color, final JSONArray actions, final int id, final String image, final String icon_url,
                                   final String api, final String urlToOpen, final Bitmap resourceBitmap, final String stream_source)
    {
        // Only mobile_app messages are gated, and the setting counts as enabled when it has never
        // been stored.
        if(MOBILE_APP.equals(api) && !Utils.getSharedBooleanValue(this,"setting_mobile_app_firebase_enable",true))
        {
            Log.e(TAG, "sendNotification: mobile_app notifications are disabled from settings" );
            return;
        }

        Log.e(TAG, "messageBody = "+messageBody + " title = "+title );
        // A null actions array becomes empty, so the action loops below run zero times.
        final JSONArray actionsFinal= actions == null ? new JSONArray() : actions;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel "ArielaHA" is looked up first and created only if missing. Re-creating an
        // existing channel does not reset the settings the user chose for it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = null;
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel("ArielaHA");
            }
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                notificationChannel = new NotificationChannel("ArielaHA", getResources().getString(R.string.push_notifications_text), importance);
            }
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Below O the compat builder is used and the sound is set on the notification. From O on,
        // the platform builder is used, the channel governs sound, and the icon URL is also
        // applied.
        if(android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.O)
        {
            int tmpColor;

            // An empty or unparsable color, for example "" or "red-ish", falls back to black,
            // while "#FF0000" parses.
            try {
                tmpColor = Color.parseColor(color);
            } catch (Exception ex) {
                Log.e(TAG, "sendNotification: failed to parse color. Ex = "+ ex.toString());
                tmpColor = Color.BLACK;
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "ArielaHA")
                            .setSmallIcon(R.drawable.home_assistant_logo_grayscale)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setColor(tmpColor);

            Log.e(TAG, "streamSource = "+stream_source);
            Intent intent;
            // A url takes precedence over stream_source. With neither set, no content intent is
            // attached.
            if(!TextUtils.isEmpty(urlToOpen))
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlToOpen));
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                notificationBuilder.setContentIntent(pendingIntent);
            }
            else if(!TextUtils.isEmpty(stream_source))
            {
                // Targets the activity by class name inside this package, clearing its task and
                // passing the stream source as the entity id.
                ComponentName cn = new ComponentName(getPackageName(),"com.zenmedor.ariela.BaseFragmentActivity");
                intent = new Intent();
                intent.setComponent(cn);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id",stream_source);
                // Using the notification id as the request code gives each notification its own
                // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when the same id is
                // posted again.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                notificationBuilder.setContentIntent(pendingIntent);
            }

            // A bitmap from downloadImage wins. Otherwise a valid image URL is fetched here, and
            // if that fails too the big-text style stays.
            Bitmap image_bitmap = null;
            if(resourceBitmap != null)
                image_bitmap = resourceBitmap;
            else if(URLUtil.isValidUrl(image))
                image_bitmap = getBitmapFromURL(image);
            if(image_bitmap != null) {
                // BigPictureStyle replaces the BigTextStyle set on the builder above.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(image_bitmap)
                        .bigLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.halogo)));
                notificationBuilder.setLargeIcon(image_bitmap);
            }

            // Each entry needs both "title" and "action" strings. An entry missing either is
            // logged and skipped, and the remaining entries are still added.
            for (int i = 0; i < actionsFinal.length(); i++)
            {
                try {
                    JSONObject action = actionsFinal.getJSONObject(i);
                    String title_str = action.getString("title");
                    String action_str = action.getString("action");
                    // FirebaseReceiver gets the notification id, the chosen action and the api
                    // value from these extras.
                    Intent intentAction = new Intent(this, FirebaseReceiver.class);
                    intentAction.putExtra("id", id);
                    intentAction.putExtra("action", action_str);
                    intentAction.putExtra("notification_api", api);
                    // A fresh random request code keeps the broadcasts of the notification's
                    // actions apart, since their intents differ only in extras.
                    PendingIntent pIntentAction = PendingIntent.getBroadcast(this, generateRandom(), intentAction,
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                    int iconAction;
                    iconAction = R.drawable.home_assistant_logo_grayscale;
                    notificationBuilder.addAction(iconAction,title_str,pIntentAction);
                } catch (JSONException e) {
                    Log.d("Exception", e.toString());
                }
            }
            if (notificationManager != null) {
                notificationManager.notify(id, notificationBuilder.build());
            }
        }
        else
        {
            // From O on, the platform builder is attached to the channel created above.
            int tmpColor;

            try {
                tmpColor = Color.parseColor(color);
            } catch (Exception ex) {
                Log.e(TAG, "sendNotification: failed to parse color. Ex = "+ ex.toString());
                tmpColor = Color.BLACK;
            }

            Notification.Builder notificationBuilder =
                    new Notification.Builder(this, "ArielaHA")
                            .setSmallIcon(R.drawable.home_assistant_logo_grayscale)
                            .setStyle(new Notification.BigTextStyle().bigText(messageBody))
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setColor(tmpColor);

            Log.e(TAG, "streamSource = "+stream_source);
            Intent intent;
            if(!TextUtils.isEmpty(urlToOpen))
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlToOpen));
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                notificationBuilder.setContentIntent(pendingIntent);
            }
            else if(!TextUtils.isEmpty(stream_source))
            {
                ComponentName cn = new ComponentName(getPackageName(),"com.zenmedor.ariela.BaseFragmentActivity");
                intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setComponent(cn);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id",stream_source);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching
                // PendingIntent before a new one with these extras is created.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                notificationBuilder.setContentIntent(pendingIntent);
            }


            // A valid icon URL replaces the small icon and later serves as the big picture's large
            // icon; if the fetch fails the defaults stay.
            Bitmap bitmapIcon_big = null;
            if(URLUtil.isValidUrl(icon_url))
            {
                bitmapIcon_big = getBitmapFromURL(icon_url);
                if(bitmapIcon_big !=null)
                    notificationBuilder.setSmallIcon(android.graphics.drawable.Icon.createWithBitmap(bitmapIcon_big));
            }

            Bitmap image_bitmap = null;
            if(resourceBitmap != null)
                image_bitmap = resourceBitmap;
            else if(URLUtil.isValidUrl(image))
                image_bitmap = getBitmapFromURL(image);

            if(image_bitmap != null) {
                notificationBuilder.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(image_bitmap)
                        .bigLargeIcon(bitmapIcon_big == null ? BitmapFactory.decodeResource(this.getResources(), R.drawable.halogo) : bitmapIcon_big));
                notificationBuilder.setLargeIcon(image_bitmap);
            }

            for (int i = 0; i < actionsFinal.length(); i++)
            {
                try {
                    JSONObject action = actionsFinal.getJSONObject(i);
                    String title_str = action.getString("title");
                    String action_str = action.getString("action");
                    Intent intentAction = new Intent(this, FirebaseReceiver.class);
                    intentAction.putExtra("id", id);
                    intentAction.putExtra("action", action_str);
                    intentAction.putExtra("notification_api", api);
                    PendingIntent pIntentAction = PendingIntent.getBroadcast(this, generateRandom(), intentAction,
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

                    Notification.Action.Builder action_builder;
                    // Each action shows the grayscale logo as its icon, whatever the action's
                    // title is.
                    action_builder = new Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(this, R.drawable.home_assistant_logo_grayscale),title_str,pIntentAction);

                    Notification.Action action_not = action_builder.build();
                    notificationBuilder.addAction(action_not);
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
            if (notificationManager != null) {
                // Posts or replaces the notification under id, the same id a later dismiss message
                // cancels.
                notificationManager.notify(id, notificationBuilder.build());
            }
        }
    }
}
