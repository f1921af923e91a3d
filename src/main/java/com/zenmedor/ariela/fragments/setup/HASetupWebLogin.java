/*
 * Shows the server's login page in a WebView, catches the redirect that carries an authorization
 * code, and trades that code for an access token with an OkHttp form POST. The server address is
 * read once in onViewCreated, before loadDefaultUrl runs, and every URL and client_id is built
 * from it. The loading dialog is shown when a code is caught and is dismissed when the token call
 * ends, or on pause. The token call runs on an OkHttp worker thread, so its result goes through
 * onConnectionFailed or onConnectionSucceeded, which move to the UI thread. On success the token
 * and setup flags are saved to shared preferences and the dashboard opens; on failure a dialog
 * reloads the login page for a retry.
 */
package com.zenmedor.ariela.fragments.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HASetupWebLogin extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(HASetupWebLogin.class);
    private ProgressDialog mLoadingDialog;
    /**
     * Base server URL, read from the "ha_server_key" preference with an empty default; all
     * endpoint paths are appended to it as plain text.
     */
    private String mServerAddress;
    private WebView mWebView;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_ariela_setup_weblogin;
    }

    @Override
    protected void onViewCreated() {
        mServerAddress = Utils.getSharedStringValue(mActivity, "ha_server_key", "");
        // The spinner is only shown once a code is caught. Tapping outside cannot cancel it, so it
        // stays up until a token result arrives or onPause dismisses it.
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mWebView = findViewById(R.id.webview);
        // A blank page is loaded first, and loadDefaultUrl then replaces it with the login page.
        mWebView.loadUrl("about:blank");
        loadDefaultUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from staying up while the fragment is paused.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
    }

    private void loadDefaultUrl() {
        mWebView.setVisibility(View.VISIBLE);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 Google");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The custom client is what catches the redirect carrying the code; without it the code
        // would never reach retrieveBearerAuth.
        mWebView.setWebViewClient(new MyCustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        String mainUrl = mServerAddress + "/auth/authorize";
        String query = "?response_type=code";
        mainUrl += query;
        // The client_id is the server address plus "/", and retrieveBearerAuth sends the same
        // value with the code.
        mainUrl += "&client_id=" + mServerAddress + "/";
        mainUrl += "&redirect_uri=" + mServerAddress + "/?auth-callback";
        mWebView.loadUrl(mainUrl);
    }

    /**
     * Sends the code with grant_type authorization_code to "<server>/auth/token" without blocking.
     * Every path ends in exactly one call to onConnectionFailed or onConnectionSucceeded.
     */
    private void retrieveBearerAuth(String code) {
        final OkHttpClient client = ApiHTTPClient.getHTTPClient(mActivity);
        FormBody formBody = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", mServerAddress + "/")
                .build();

        String url = mServerAddress + "/auth/token";

        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(formBody);

        try {
            Call call = client.newCall(builder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    onConnectionFailed();
                    Log.e(TAG, "retrieveBearerAuth: exception = " + e.toString());
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // Reads the whole response body into one string, in chunks of up to 8192
                    // bytes.
                    InputStream inputStream = response.body().byteStream();
                    StringBuilder result1 = new StringBuilder();
                    byte[] buffer = new byte[8192];
                    int read;
                    try {
                        while ((read = inputStream.read(buffer)) != -1)
                            result1.append(new String(buffer, 0, read));
                    } catch (IOException e) {
                        // A read error counts as a failed connection, and the method returns
                        // before any parsing.
                        onConnectionFailed();
                        inputStream.close();
                        return;
                    }
                    inputStream.close();
                    String message = result1.toString();
                    if (com.zenmedor.arielacore.common.Utils.DEBUG)
                        Log.d(TAG, "onResponse: message = " + message);
                    // This stays empty if the body is not JSON or has no "access_token" (getString
                    // throws JSONException), so both cases go to onConnectionFailed below.
                    String finalString = "";
                    try {
                        JSONObject object = new JSONObject(message);
                        finalString = object.getString("access_token");
                        Log.e(TAG, "onResponse: token received");
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.toString());
                    }
                    if (TextUtils.isEmpty(finalString))
                        onConnectionFailed();
                    else
                        onConnectionSucceeded(finalString);
                }
            });
        } catch (Exception e) {
            // Catches errors raised while building or enqueueing the call. Network errors come
            // through onFailure instead.
            e.printStackTrace();
            onConnectionFailed();
        }
    }

    /**
     * Shows a failure dialog on the UI thread after dismissing the spinner. OK or the back key
     * reloads the login page so the user can try again; the listener returns false for other keys,
     * so it does not consume them.
     */
    private void onConnectionFailed() {
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.incorrect_password_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        loadDefaultUrl();
                        dialog.dismiss();
                    })
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(DialogInterface::dismiss)
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            loadDefaultUrl();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }).show();
        });
    }

    /**
     * The parameter holds the access token, which is saved under "ha_server_password_key".
     */
    private void onConnectionSucceeded(String password) {
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
            Log.e(TAG, "Wifi network = " + Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""));
            Log.e(TAG, "Server key = " + Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""));
            // If no Wi-Fi network is saved, the current server address is copied to
            // "ha_server_external_key".
            if (TextUtils.isEmpty(Utils.getSharedStringValue(mActivity, "server_wifi_network_key", "")))
                Utils.setSharedValue(mActivity, "ha_server_external_key", Utils.getSharedStringValue(mActivity, "ha_server_key", ""));
            Utils.setSharedValue(mActivity, "ha_server_password_key", password);
            Utils.setSharedBooleanValue(mActivity, "has_server_token_access", true);
            Utils.setSharedBooleanValue(mActivity, "ha_server_temporary_key", true);
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                        startActivity(new Intent(mActivity, DashboardActivity.class));
                        mActivity.finish();
                    })
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }).show();
        });
    }

    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton(R.string.continue_text, (dialog, which) -> handler.proceed());
            builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> handler.cancel());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.e(TAG, "~~~~~~~~~~~~ URL = " + url);
            // These index values are only logged and do not affect the decision below.
            int index = url.indexOf("homeassistant://auth-callback");
            Log.e(TAG, "~~~~~ index = " + index);
            index = url.indexOf("&");
            Log.e(TAG, "~~~~~ index = " + index);
            if ((url.indexOf("homeassistant://auth-callback") == 0 && url.contains("code=")) ||
                    (url.contains("code=") && !url.contains("response_type="))) {
                // The spinner is shown on the UI thread while the token request runs.
                runOnUiThread(() -> mLoadingDialog.show());
                String code = url.substring(url.indexOf("=") + 1);
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.e(TAG, "code = " + code);
                // Clearing the page keeps the login form hidden while the token is fetched.
                view.loadUrl("about:blank");
                retrieveBearerAuth(code); //get Bearer token
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Log.e(TAG, "~~~~~~~onPageStarted");
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.e(TAG, "~~~~~~~onPageFinished");
        }
    }
}
