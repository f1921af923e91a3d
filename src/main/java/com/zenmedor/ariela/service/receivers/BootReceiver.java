/*
 * Receives broadcasts and routes them by content: an intent carrying an item id triggers a service
 * call on the configured server, boot and package-replaced broadcasts open an activity if the
 * matching setting is on, location updates go to the mobile-app path, the job service, both or
 * neither, and NFC tag reads are queued for ArielaJobIntentService. Item handling is a two-step
 * asynchronous chain on the client from ApiHTTPClient: handleItem posts the service call, and its
 * response callback calls retrieveEntityInfo, which fetches the entity's new state and passes it
 * to updateWidgetItem. Both requests authenticate with the stored password key, either in an
 * access header or as a bearer token.
 */
package com.zenmedor.ariela.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.ason.Ason;
import com.google.android.gms.location.LocationResult;
import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.ArielaJobIntentService;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.ByteArrayOutputStream;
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

import static com.zenmedor.arielacore.common.Utils.DEBUG;
import static com.zenmedor.arielacore.common.Utils.vibrateUI;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = Utils.makeTAG(BootReceiver.class);

    public BootReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onReceive: null intent");
            return;
        }

        if (DEBUG)
            Log.d(TAG, "onReceive: action = " + intent.getAction());

        // The item-id check comes first, so such an intent is handled as an item whatever its
        // action.
        if (intent.hasExtra("extra_item_id")) {
            intent.getStringExtra("extra_item_id");

            try {
                // Catches what is thrown while building the request, including JSONException from
                // handleItem, and shows a toast; errors inside the asynchronous callbacks never
                // reach this catch.
                handleItem(context, intent.getStringExtra("extra_item_id"));
            } catch (Exception e) {
                Log.e(TAG, "onReceive: exception = " + e.toString());
                e.printStackTrace();

                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // With start-on-boot enabled the splash activity opens; otherwise the boot intent goes
            // to the job service, which schedules server updates for it.
            final boolean startBoot = Utils.getSharedBooleanValue(context, "settings_start_boot", false);

            if (startBoot) {
                final Intent start = new Intent(context, ArielaSplashActivity.class);
                // A receiver context has no task of its own, so starting an activity from here
                // needs NEW_TASK.
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
            else
                ArielaJobIntentService.enqueueWork(context, intent);
        }
        else if ("com.zenmedor.arielacore.location.update".equals(intent.getAction())) {
            // The two tracker settings are read independently, so one location broadcast can feed
            // both paths, one, or neither.
            final boolean trackerMobileApp = Utils.getSharedBooleanValue(context, "setting_device_tracker_mobile_app",
                    false);

            if (trackerMobileApp)
                updateLocation(context, intent);

            final boolean trackerSee = Utils.getSharedBooleanValue(context, "setting_device_tracker_see",
                    false);

            if (trackerSee)
                ArielaJobIntentService.enqueueWork(context, intent);
        }
        else if ("com.zenmedor.arielacore.nfc.tagread".equals(intent.getAction()))
            ArielaJobIntentService.enqueueWork(context, intent);
        else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // After the app is updated, the dashboard opens only when the matching setting is on;
            // otherwise the broadcast is ignored.
            final boolean openUpdate = Utils.getSharedBooleanValue(context, "settings_start_update", false);
            if (openUpdate) {
                final Intent start = new Intent(context, DashboardActivity.class);
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
        }
    }

    private void updateLocation(Context context, Intent intent) {
        // Checks the intent extras for a fused location result before extracting it, so intents
        // without one are logged and skipped.
        if (LocationResult.hasResult(intent)) {
            final LocationResult locationResult = LocationResult.extractResult(intent);

            if (locationResult == null) {
                Log.e(TAG, "updateFromIntent: failed to extract result from intent");
                return;
            }

            final Location location = locationResult.getLastLocation();

            if (location != null) {
                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();
                final double accuracy = location.getAccuracy();

                if (DEBUG)
                    Log.d(TAG, "updateFromIntent: sending new GPS coordinates");

                if (DEBUG)
                    Log.d(TAG, "updateFromIntent : lat = " + latitude + " lon = " + longitude);

                // Accuracy is truncated to a whole number, e.g. 12.7 becomes 12; the battery level
                // is read at the moment of sending.
                Utils.updateMobileAppLocation(context, latitude, longitude, (int) accuracy,
                        Utils.getDeviceBattery(context));
            } else
                Log.e(TAG, "updateFromIntent: null location");

        }
        else
            Log.e(TAG, "updateFromIntent: no location in the intent");
    }

    private void handleItem(Context context, final String itemId) throws JSONException {
        final String url = Utils.getServerURL(context);
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "handleItem: null or empty URL");
            return;
        }

        // The domain is the text before the first dot, e.g. light.kitchen gives light; an id
        // without a dot yields the whole id, which then only matches a case if it equals one of
        // the names.
        final String domain = itemId.split("\\.")[0];

        final String queryUrl;

        // Each supported domain maps to one service path: with server URL u, light.kitchen posts
        // to u/api/services/light/toggle and scene.x to u/api/services/scene/turn_on. Any other
        // domain returns here with no request and no vibration.
        switch (domain) {
            case "cover":
            case "switch":
            case "media_player":
            case "light":
                queryUrl = url + "/api/services/" + domain + "/toggle";
                break;
            case "script":
            case "scene":
                queryUrl = url + "/api/services/" + domain + "/turn_on";
                break;
            case "automation":
                queryUrl = url + "/api/services/" + domain + "/trigger";
                break;
            default:
                return;
        }

        if (DEBUG)
            Log.d(TAG, "handleItem: url = " + queryUrl + " itemId = " + itemId);

        final JSONObject params = new JSONObject();
        // The entity id is the only field in the JSON body.
        params.put("entity_id", itemId);

        final OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
        final RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                params.toString());
        Request.Builder builder = new Request.Builder()
                .url(queryUrl)
                .post(body);

        final String passwordKey = Utils.getSharedStringValue(context, "ha_server_password_key", "");
        final boolean useToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

        // has_server_token_access picks the header: false sends the key as it is in x-ha-access,
        // true sends it as a bearer token in Authorization.
        if (!useToken)
            builder = builder.addHeader("x-ha-access", passwordKey);
        else
            builder = builder.addHeader("Authorization", "Bearer " + passwordKey);

        // Vibration happens before the call is sent, so the user gets feedback even if the request
        // later fails.
        vibrateUI(context);

        try {
            Request request = builder.build();
            // When getHTTPClient returns null, no request is sent and nothing is logged.
            if (client != null) {
                // enqueue runs the call on OkHttp's dispatcher thread, so the callbacks below run
                // there, after onReceive has already returned.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call,@NonNull IOException e) {
                        Log.e(TAG, "handleItem: failure = " + (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                        final InputStream is =
                                response.body() != null ?
                                        response.body().byteStream() :
                                        null;

                        if (is == null) {
                            Log.e(TAG, "handleItem: null input");
                            return;
                        }

                        int bytesRead;
                        byte[] buffer = new byte[8192];

                        StringBuilder messageBuilder = new StringBuilder();

                        // Closing the response in finally releases the connection even if reading
                        // throws; the body text is used only for logging.
                        try {
                            while ((bytesRead = is.read(buffer)) != -1)
                                messageBuilder.append(new String(buffer, 0, bytesRead));
                        } finally {
                            response.close();
                        }


                        is.close();

                        String message = messageBuilder.toString();

                        if (DEBUG)
                            Log.d(TAG, "handleItem: message = " + message);

                        // The fresh state is fetched only after the service call has answered, so
                        // the widget gets the state that follows the call; this runs for any HTTP
                        // status the server returns.
                        retrieveEntityInfo(context, itemId);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retrieveEntityInfo(Context context, final String itemId) {
        final String url = Utils.getServerURL(context);
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "retrieveEntityInfo: null or empty URL");
            return;
        }

        final String queryUrl;

        // The states endpoint for one entity returns its current state object.
        queryUrl = url + "/api/states/" + itemId;

        if (DEBUG)
            Log.d(TAG, "retrieveEntityInfo: url = " + queryUrl + " itemId = " + itemId);

        final OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
        Request.Builder builder = new Request.Builder()
                .url(queryUrl)
                .get();

        final String passwordKey = Utils.getSharedStringValue(context, "ha_server_password_key", "");
        final boolean useToken = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

        if (!useToken)
            builder = builder.addHeader("x-ha-access", passwordKey);
        else
            builder = builder.addHeader("Authorization", "Bearer " + passwordKey);

        try {
            Request request = builder.build();
            if (client != null) {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call,@NonNull IOException e) {
                        Log.e(TAG, "retrieveEntityInfo: failure = " + (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                        final InputStream is =
                                response.body() != null ?
                                        response.body().byteStream() :
                                        null;

                        if (is == null) {
                            Log.e(TAG, "retrieveEntityInfo: null input");
                            return;
                        }

                        int bytesRead;
                        byte[] buffer = new byte[8192];

                        // Bytes are collected whole before decoding, so a multi-byte character
                        // split across two 8192-byte reads is decoded intact.
                        ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();

                        try {
                            while ((bytesRead = is.read(buffer)) != -1)
                                messageBytes.write(buffer, 0, bytesRead);
                        } finally {
                            response.close();
                        }


                        is.close();

                        String message = messageBytes.toString();

                        if (DEBUG)
                            Log.d(TAG, "retrieveEntityInfo: message = " + message);

                        try {
                            // The reply must hold entity_id, attributes and state; a missing key
                            // throws JSONException, which is logged and leaves the widget
                            // unchanged.
                            JSONObject json = new JSONObject(message);

                            Entity item = new Entity();
                            item.id = json.getString("entity_id");
                            item.attributes = new Ason(json.getString("attributes"));

                            // The entity is filled from the reply by updateState and then
                            // applyType before it is handed to the widget.
                            item.updateState(json.getString("state"));
                            item.applyType();

                            if (DEBUG)
                                Log.d(TAG, "handleItem: updating item = " + item.toString());

                            // Refreshes the widget entry for this entity with the state just
                            // fetched.
                            Utils.updateWidgetItem(context, item);

                        } catch (JSONException e) {
                            Log.e(TAG, "retrieveEntityInfo: exception = " + e.toString());
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Errors raised while building the request are logged here; no toast is shown for this
            // second step.
            Log.e(TAG, "retrieveEntityInfo: exception = " + e.toString());
        }
    }
}
