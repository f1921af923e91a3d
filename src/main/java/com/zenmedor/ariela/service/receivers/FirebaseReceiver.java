/*
 * Handles a broadcast that carries a notification id, an action string and a notification API
 * name. It dismisses the matching system notification and, when the API name is "mobile_app",
 * posts a fire_event message to the server's webhook. The server URL, version, webhook id and
 * credentials all come from shared settings read through Utils, so they must be stored before such
 * a broadcast arrives. The HTTP call is queued with OkHttp's enqueue, so onReceive returns before
 * any reply arrives, and the reply is only read and logged.
 */
package com.zenmedor.ariela.service.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseReceiver extends BroadcastReceiver {
    private static final String TAG = Utils.makeTAG(FirebaseReceiver.class);

    /**
     * The FCM remote endpoint appended to the Home Assistant server URL to complete callback.
     */
    private static final String URL_CALLBACK = "/callback";
    public static final String URL_SUFFIX = "/api/notify.fcm-android";
    /**
     * Keys of the intent extras read in onReceive; whoever sends the broadcast must use these same
     * names.
     */
    private static final String ACTION = "action";
    private static final String ID = "id";
    private static final String NOTIFICATION_API = "notification_api";
    /**
     * Value of the notification_api extra that selects the webhook reply; any other value, or a
     * missing extra, only dismisses the notification.
     */
    private static final String MOBILE_APP = "mobile_app";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onReceive: null intent");
            return;
        }
        else if (context == null) {
            Log.e(TAG, "onReceive: null context");
            return;
        }
        // A missing id extra falls back to 0, so the cancel call then targets notification id 0.
        int id = intent.getIntExtra(ID, 0);
        String action = intent.getStringExtra(ACTION);
        String url_notification_api = intent.getStringExtra(NOTIFICATION_API);
        String serverAddress = Utils.getServerURL(context) + URL_SUFFIX + URL_CALLBACK;

            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "onReceive: id = " + id + " action = " + action + " url = " + serverAddress + " notification api = " + url_notification_api);
            }
            // Dismisses the tapped notification; if the service lookup returns null nothing is
            // cancelled, but the webhook step below still runs.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
            if (MOBILE_APP.equals(url_notification_api)) {
                sendMobileAppResponse(context, action);
            }
    }

    /**
     * Sends the clicked action to the server only when the stored server version passes the check
     * below. JSON errors and IllegalStateException are logged and end the method without a
     * request.
     */
    private void sendMobileAppResponse(Context context, String action) {

        try {
            /* Check mobile as notification API is supported or not */
            String haVersionStr = Utils.getSharedStringValue(context,
                    "SETTING_KEY_HA_VERSION", "0.80");
            boolean mobilAppSupported = false;
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "sendMobileAppResponse: server version = " + haVersionStr);
            }
            String [] haVersion = haVersionStr.split("\\.");
            if (haVersion != null && haVersion.length >= 2) {
                int majorVersion = Integer.parseInt(haVersion[0]);
                int minorVersion = Integer.parseInt(haVersion[1]);
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "sendMobileAppResponse: server version = major = " + majorVersion + " minor = " + minorVersion);
                }
                // A version passes when the major part is at least 1 or the minor part is at least
                // 92. For example, "0.92" gives 0 and 92 and passes, "0.91" fails, and "1.0"
                // passes on its major part. Strings with fewer than two dot-separated parts leave
                // the flag false.
                if ((majorVersion >= 1)  || (minorVersion >= 92)) {
                    mobilAppSupported = true;
                }
            }
            if (!mobilAppSupported) {
                Log.e(TAG, "sendMobileAppResponse: mobile app api not supported");
                return;
            }
            // Builds
            // {"type":"fire_event","data":{"event_type":"ariela_notification_clicked","event_data":{"token":…,"action":…}}},
            // identifying this device by its Firebase token.
            JSONObject params = new JSONObject();
            JSONObject event = new JSONObject();
            event.put("event_type", "ariela_notification_clicked");
            JSONObject eventData = new JSONObject();
            eventData.put("token",
                    FirebaseInstanceId.getInstance().getToken());
            eventData.put("action", action);
            event.put("event_data", eventData);
            params.put("type", "fire_event");
            params.put("data", event);
            String baseURL = Utils.getServerURL(context);
            // An empty server URL skips the request without logging anything.
            if (!TextUtils.isEmpty(baseURL)) {
                StringBuilder URL = new StringBuilder(baseURL);
                // The webhook URL is the base, then "/api/webhook/", then the stored mobile app
                // id; base "B" with id "abc" gives "B/api/webhook/abc".
                URL.append("/api/webhook/");
                URL.append(Utils.getSharedStringValue(context,
                        "setting_key_mobile_app_id", ""));
                boolean hasHaAccess =
                        Utils.getSharedBooleanValue(context, "has_server_token_access", false);
                OkHttpClient httpClient = ApiHTTPClient.getHTTPClient(context);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        params.toString());
                Request.Builder builder =
                        new Request.Builder().url(URL.toString()).post(body);
                String password =
                        Utils.getSharedStringValue(context, "ha_server_password_key", "");
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "sendMobileAppResponse: url = " + URL.toString());
                }
                // The same stored secret is sent either in the x-ha-access header or, when
                // has_server_token_access is true, as a Bearer token in the Authorization header.
                if (!hasHaAccess) {
                    builder.addHeader("x-ha-access", password);
                } else {
                    builder.addHeader("Authorization", "Bearer " + password);
                }

                try {
                    Request request = builder.build();
                    // If the shared client is null, the request is built but never sent, and no
                    // error is logged.
                    if (httpClient != null) {
                        httpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(TAG, "sendMobileAppResponse: failure = "
                                        + (((e != null) ? e.toString() : "")));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    InputStream inputStream = null;
                                    if (response.body() != null) {
                                        inputStream = response.body().byteStream();
                                    }
                                    if (inputStream == null) {
                                        Log.e(TAG, "sendMobileAppResponse: null input");
                                        return;
                                    }
                                    StringBuilder stringBuilder = new StringBuilder();
                                    int n = 0;
                                    byte[] buffer = new byte[8192];
                                    while((n = inputStream.read(buffer)) != -1) {
                                        stringBuilder.append(new String(buffer, 0, n));
                                    }
                                    inputStream.close();
                                    String message = stringBuilder.toString();
                                    if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                                        Log.d(TAG, "sendMobileAppResponse: message = " + message);
                                    }
                                } finally {
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "sendMobileAppResponse: json exception = " + ex.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "sendMobileAppResponse: ex = " + ex.toString());
        }
    }
}
