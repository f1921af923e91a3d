/*
 * Checks whether a Home Assistant server answers its /api/ endpoint with the expected reply, and
 * reports the outcome through an IConnectionTester. The constructor takes a Wi-Fi lock and a timed
 * wake lock. run then issues one asynchronous OkHttp GET, and the result is decided inside
 * OkHttp's callback on another thread. Each outcome, whether an early return in run, the catch, or
 * any callback branch, reports to the callback and then calls releaseLocks.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HAConnectionTester extends Thread {

    private final String TAG = Utils.makeTAG(HAConnectionTester.class);

    private final static String SUCCESS_RESPONSE = "{\"message\":\"API running.\"}";

    private final String mAddress;
    private final String mPassword;
    private final IConnectionTester mCallback;
    private final Context mContext;
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;
    private final boolean mTokenAuth;

    public HAConnectionTester(Context context,
                              boolean tokenAuth,
                              String address,
                              String password,
                              IConnectionTester callback) {
        mAddress = address;
        mPassword = password;
        mTokenAuth = tokenAuth;
        mCallback = callback;
        mContext = context;
        // If creating or acquiring the Wi-Fi lock throws, the error is only logged and the test
        // goes on. releaseLocks checks isHeld, so a lock whose acquire failed is not released.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ariela_connection_test_lock");
            mWifiLock.acquire();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: exception = " + ex.toString());
        }
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager != null) {
            mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ariela:testwakelog");
        }
        if (mWakeLock != null) {
            // The timeout is 10*60*1000 = 600000 ms, which is ten minutes, so the wake lock lapses
            // by itself even if no callback ever fires.
            mWakeLock.acquire(10*60*1000L);
        }
    }

    /**
     * The Wi-Fi lock is released only while held. The wake-lock release is wrapped in a try
     * because it can throw, for example once its ten-minute timeout has already lapsed.
     */
    private void releaseLocks() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        } catch (Exception ex) {
            Log.e(TAG, "releaseLocks: exception = " + ex.toString());
        }
    }

    @Override
    public void run() {
        if (Utils.DEBUG) Log.d(TAG, "HAConnectionTester: connecting to " + mAddress);
        if (mCallback != null) {
            // The start notice fires on this thread before any check, so a listener sees started
            // before either failed or succeeded.
            mCallback.onConnectionStarted();
        }
        OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
        if (client == null) {
            Log.e(TAG, "HAConnectionTester: null http client");
            if (mCallback != null) {
                mCallback.onConnectionFailed();
            }
            releaseLocks();
            return;
        }
        if (TextUtils.isEmpty(mAddress)) {
            if (mCallback != null) {
                mCallback.onConnectionFailed();
            }
            Log.e(TAG, "HAConnectionTester: null or empty address");
            releaseLocks();
            return;
        }
        String connectUrl = mAddress + "/api/";
        if (!mTokenAuth) {
            connectUrl += "?api_password=" + Uri.encode(mPassword);
        }
        try {

            Request.Builder requestBuilder = new Request.Builder().url(connectUrl);
            // With token auth, mPassword holds the token and goes in a Bearer header instead of
            // the query string.
            if (mTokenAuth) {
                requestBuilder.header("Authorization", "Bearer " + mPassword);
            }
            if (Utils.DEBUG) {
                // the password query argument is left out of the log
                Log.d(TAG, "HAConnectionTester: final URL = " + mAddress + "/api/");
            }
            // enqueue returns at once and run ends. The result arrives later on an OkHttp thread,
            // so the locks stay held until one of the two callbacks runs.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: call = " + call.toString() + " exception = " + e.toString());
                    if (mCallback != null) {
                        mCallback.onConnectionFailed();
                    }
                    releaseLocks();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (Utils.DEBUG) Log.d(TAG, "onResponse: called");
                    if (response.body() == null) {
                        if (mCallback != null) {
                            mCallback.onConnectionFailed();
                        }
                        releaseLocks();
                        return;
                    }
                    InputStream stream = response.body().byteStream();
                    StringBuilder builder = new StringBuilder();
                    byte[] bytesRead = new byte[8192];
                    int length;
                    try {
                        // The body is read in 8192-byte chunks and gathered into one string before
                        // it is parsed.
                        while ((length = stream.read(bytesRead)) != -1) {
                            builder.append(new String(bytesRead, 0, length));
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "onResponse: read exception = " + e.toString());
                        response.close();
                        if (mCallback != null) {
                            mCallback.onConnectionFailed();
                        }
                        releaseLocks();
                        return;
                    }
                    stream.close();
                    JSONObject result = null;
                    try {
                        result = new JSONObject(builder.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "HAServerConnectionTester: JSON exception = " + e.toString());
                    }
                    if (Utils.DEBUG) {
                        Log.d(TAG, "onResponse: message = " + builder.toString());
                    }
                    // JSONObject reserialises the reply before the comparison, so spacing in the
                    // server's body does not matter. Any extra field or different message text
                    // counts as failure, and a body that is not JSON leaves result null and also
                    // fails.
                    if (result != null && SUCCESS_RESPONSE.equals(result.toString())) {
                        if (mCallback != null) {
                            mCallback.onConnectionSucceeded(mAddress, mPassword);
                        }
                        releaseLocks();
                    } else {
                        if (mCallback != null) {
                            mCallback.onConnectionFailed();
                        }
                        releaseLocks();
                    }
                }
            });
        } catch (Exception ex) {
            if (mCallback != null) {
                mCallback.onConnectionFailed();
            }
            releaseLocks();
        }
    }

    /**
     * onConnectionSucceeded and onConnectionFailed may arrive on an OkHttp background thread
     * rather than the one that started the test. On success, the callback gets back the tested
     * address and password.
     */
    public interface IConnectionTester {
        void onConnectionStarted();
        void onConnectionSucceeded(String server, String password);
        void onConnectionFailed();
    }
}
