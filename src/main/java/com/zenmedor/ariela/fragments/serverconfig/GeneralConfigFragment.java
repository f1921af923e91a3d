/*
 * Server general configuration screen with a configuration check button and buttons that call
 * server services: reload groups, reload core config, reload automations, reload scripts, restart
 * and stop. Service buttons hand a ServiceRequest with empty data to ServiceClient with no
 * listener and show a toast at once. The check POSTs an empty JSON object to
 * "/api/config/core/check_config" through OkHttp with the stored credentials and shows valid,
 * invalid or failed in the result views. mPaused is set by onPause and cleared by onResume. It is
 * checked on the callback thread and again inside each posted UI task, so replies that arrive
 * after the screen is paused never touch its views.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.service.ServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralConfigFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(GeneralConfigFragment.class);
    /**
     * Shows the check outcome as coloured text; it stays hidden until the first result.
     */
    private TextView mConfigResultView;
    /**
     * Holds the server's error text, shown only for an invalid configuration.
     */
    private TextView mConfigMessageView;
    /**
     * Compared against the reply's "result" string; any other value, including an empty one after
     * a parse error, counts as a failed check.
     */
    private static final String RESPONSE_VALID = "valid";
    private static final String RESPONSE_INVALID = "invalid";

    /**
     * Atomic because onPause and onResume write it on the UI thread while the OkHttp callback
     * reads it on another thread.
     */
    private final AtomicBoolean mPaused = new AtomicBoolean(false);

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_general;
    }

    @Override
    protected void onViewCreated() {

        mConfigResultView = findViewById(R.id.configResultView);
        mConfigMessageView = findViewById(R.id.configMessageView);
        Button check_config = findViewById(R.id.configCheckBtn);

        // Each button is wired only if the layout contains it.
        if (check_config != null) {
            check_config.setOnClickListener(view -> checkConfiguration());
        }

        Button reload_groups = findViewById(R.id.reloadGroupsBtn);
        if (reload_groups != null) {
            reload_groups.setOnClickListener(view -> callService("group", "reload"));
        }

        Button reload_core = findViewById(R.id.reloadCoreBtn);
        if (reload_core != null) {
            reload_core.setOnClickListener(view -> callService("homeassistant", "reload_core_config"));
        }

        Button reload_automations = findViewById(R.id.reloadAutomationBtn);
        if (reload_automations != null) {
            reload_automations.setOnClickListener(view -> callService("automation", "reload"));
        }

        Button reload_scripts = findViewById(R.id.reloadScriptsBtn);
        if (reload_scripts != null) {
            reload_scripts.setOnClickListener(view -> callService("script", "reload"));
        }

        Button restart = findViewById(R.id.restartBtn);
        if (restart != null) {
            restart.setOnClickListener(view -> callService("homeassistant", "restart"));
        }

        Button stop = findViewById(R.id.stopBtn);
        if (stop != null) {
            stop.setOnClickListener(view -> callService("homeassistant", "stop"));
        }
        // onPause puts the server config title back.
        mActivity.setToolBarText(getResources().getString(R.string.general_text));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes any in-flight config check drop its result instead of updating the views.
        mPaused.set(true);
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused.set(false);
    }

    private void callService(final String domain, final String service) {
        // The service data is an empty string, and the null listener means no reply is observed.
        // The toast confirms only that the request was handed to the client, not that the server
        // ran it.
        ServiceRequest service_call = new ServiceRequest(domain, service, "");
        ServiceClient client = ServiceClient.getInstance(mActivity);
        client.send(service_call, null);
        Toast.makeText(mActivity, R.string.service_has_been_called, Toast.LENGTH_LONG).show();
    }

    private void checkConfiguration() {
        try {
            // The check takes no parameters, so the body is an empty JSON object sent as UTF-8
            // JSON.
            JSONObject json = new JSONObject();
            OkHttpClient httpClient = ApiHTTPClient.getHTTPClient(mActivity);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    json.toString());
            // A null or empty stored URL yields a string OkHttp cannot parse, so the builder
            // throws and the catch at the end shows the generic toast.
            String url = Utils.getServerURL(mActivity) + "/api/config/core/check_config";
            Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
            // Same credential rule as the error log request: the legacy "x-ha-access" header by
            // default, or a Bearer token when the token flag is set.
            final String password = Utils.getSharedStringValue(mActivity, "ha_server_password_key",  "");
            if (!Utils.getSharedBooleanValue(mActivity, "has_server_token_access", false)) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }
            httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onErrorResponse : " +  (e != null ? e.getMessage() : ""));

                    // Skips posting at all if the screen is already paused.
                    if(mPaused.get()) return;

                    runOnUiThread(() -> {
                        // Checked again because the screen can pause between the post and this
                        // task running.
                        if(mPaused.get()) return;
                        mConfigResultView.setText(getResources().getString(R.string.failed_to_check_config));
                        mConfigResultView.setTextColor(getResources().getColor(R.color.md_red_500));
                        mConfigMessageView.setText("");
                        mConfigMessageView.setVisibility(View.GONE);
                        mConfigResultView.setVisibility(View.VISIBLE);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream in = null;

                    if(response.body() != null) {
                        in = response.body().byteStream();
                    }

                    // A missing body is logged and the views are left unchanged.
                    if (in == null) {
                        Log.e(TAG, "onResponse: null input");
                        return;
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads the whole body; the response object itself is not closed here, only
                    // the stream.
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }

                    in.close();

                    String message = out.toString("UTF-8");
                    if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onResponse: message = " + message);

                    // Both strings default to empty when parsing fails. "result" is read before
                    // "errors", so a reply of {"result":"valid"} with no "errors" key still keeps
                    // "valid" and shows a valid result.
                    String result = "";
                    String errors = "";
                    try {
                        JSONObject json = new JSONObject(message);
                        result = json.getString("result");
                        errors = json.getString("errors");
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: json exception = " + e.toString());
                    }

                    if(mPaused.get()) return;
                    // Three outcomes: "invalid" shows the server's errors, "valid" shows green
                    // text, and anything else shows the failure message.
                    if(RESPONSE_INVALID.equals(result)) {
                        // Copied into a final local so the posted lambda can capture it.
                        final String err = errors;
                        runOnUiThread(() -> {
                            if (mPaused.get()) return;
                            mConfigResultView.setText(getResources().getString(R.string.config_invalid_text));
                            mConfigResultView.setTextColor(getResources().getColor(R.color.md_red_500));
                            mConfigMessageView.setText(err);
                            mConfigMessageView.setVisibility(View.VISIBLE);
                            mConfigResultView.setVisibility(View.VISIBLE);
                        });
                    } else if(RESPONSE_VALID.equals(result)) {
                        runOnUiThread(() -> {
                            if(mPaused.get()) return;
                            mConfigResultView.setText(getResources().getString(R.string.config_valid_text));
                            mConfigResultView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            mConfigMessageView.setText("");
                            mConfigMessageView.setVisibility(View.GONE);
                            mConfigResultView.setVisibility(View.VISIBLE);
                        });
                    } else {
                        runOnUiThread(() -> {
                            if (mPaused.get()) return;
                            mConfigResultView.setText(getResources().getString(R.string.failed_to_check_config));
                            mConfigResultView.setTextColor(getResources().getColor(R.color.md_red_500));
                            mConfigMessageView.setText("");
                            mConfigMessageView.setVisibility(View.GONE);
                            mConfigResultView.setVisibility(View.VISIBLE);
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Catches only synchronous errors from building and enqueuing the request; network
            // errors arrive through onFailure.
            Log.e(TAG, "onReceive: exception = " + e.toString());
            Toast.makeText(mActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
