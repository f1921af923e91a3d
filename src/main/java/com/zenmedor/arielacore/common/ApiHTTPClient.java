/*
 * Builds an OkHttpClient from stored settings. Read and connect timeouts are in seconds, 15 each
 * when unset. The TLS setup depends on whether setting_key_pcks_certificate holds a value. If it
 * does, UserTrustManager supplies the socket factory. If not, ArielaTrustManager is used only when
 * the server URL contains https, and otherwise the OkHttp defaults apply. A new client is built on
 * each call.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ApiHTTPClient {

    private static final String TAG = Utils.makeTAG(ApiHTTPClient.class);

    private static final String HTTPS_STR = "https";

    public static OkHttpClient getHTTPClient(final Context ctx) {

        int readTimeout = Utils.getSharedIntValue(ctx, "setting_server_read_timeout", 15);
        int connectTimeout = Utils.getSharedIntValue(ctx, "setting_server_connect_timeout", 15);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> true)
                .authenticator((route, response) -> {
                    if(Utils.DEBUG) Log.d(TAG, "Authenticator running..");
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED){
                        Log.e(TAG, "HTTP_UNAUTHORIZED");
                    }
                    return null;
                });

        String pkcs12_password = Utils.getSharedStringValue(ctx, "setting_key_pcks_certificate", "");
        if (TextUtils.isEmpty(pkcs12_password)) {

            String server_url = Utils.getServerURL(ctx);

            if(Utils.DEBUG) Log.e(TAG, "getHTTPClient(): server url = " + server_url);

            // https servers use the app's own trust manager
            if(!TextUtils.isEmpty(server_url) && (server_url.contains(HTTPS_STR))) {
                final ArielaTrustManager ariTrustManager = new ArielaTrustManager(ctx);

                // OkHttp takes the socket factory together with the trust manager that factory was
                // built from.
                builder.sslSocketFactory(ariTrustManager.getSocketFactory(), ariTrustManager);
            }
        }
        else {
            final UserTrustManager ariTrustManager = new UserTrustManager(ctx);
            builder.sslSocketFactory(ariTrustManager.getSocketFactory(), ariTrustManager);
        }

        // Returns null if building fails, so callers must handle a null client.
        OkHttpClient client = null;
        try {
            client = builder.build();
        } catch (Exception e) {
            Log.e(TAG, "getHTTPClient: exception = " + e.toString());
        }
        return client;
    }
}
