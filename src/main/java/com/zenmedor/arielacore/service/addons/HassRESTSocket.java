/*
 * Provides the API module over plain HTTP rather than a socket: each request is turned into an
 * OkHttp request against the stored server URL and sent asynchronously. getOkHttpRequest maps the
 * request type to a REST endpoint, adds a JSON body for service calls, and adds an auth header
 * chosen by a stored flag. executeRequest enqueues the request, wraps the outcome in a result JSON
 * object, compresses it and hands it to the listener. The connection hooks are stubs: the module
 * reports itself authenticated and connected at once, and queued actions are ignored.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.interfaces.AbstractAPIModule;
import com.zenmedor.arielacore.interfaces.IHAEventListener;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HassRESTSocket extends AbstractAPIModule {

    private static final String TAG = Utils.makeTAG(HassRESTSocket.class);

    public HassRESTSocket(Context context, IHAEventListener callback) {
        super(context, callback);
    }

    @Override
    public int getAuthState() {
        // Reported as authenticated at all times, because each HTTP request carries its own
        // credential header.
        return Constants.AUTH_STATE_AUTHENTICATED;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean connectServer() {
        return true;
    }

    @Override
    public void addQueueAction(Intent action) {
    }

    /**
     * Returns null when the request is null, has no type, has an unsupported type, or the server
     * URL is empty. executeRequest then returns false without calling the listener.
     */
    private Request getOkHttpRequest(Ason request) {
        if (request == null) {
            Log.e(TAG, "getOkHttpRequest: null request");
            return null;
        }
        String type = "";
        if (request.has("type")) {
            type = request.getString("type");
        }
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "getOkHttpRequest: failed to retrieve request type.");
            return  null;
        }
        // This flag selects the header: Bearer authorization when true, x-ha-access when false.
        // Both use the same stored secret.
        boolean HAToken = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
        JSONObject serviceData = new JSONObject();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String endPoint = null;
        RequestBody body = null;
        if (type != null) {
            switch (type) {
                case "get_states":
                    endPoint = "/api/states";
                    break;
                // Example: domain "light" and service "turn_on" give
                // "/api/services/light/turn_on". The body is service_data, or an empty JSON object
                // when the request has none.
                case "call_service":
                    if (request.has("service_data")) {
                        serviceData = request.getJsonObject("service_data").toStockJson();
                    }
                    body = RequestBody.create(JSON, serviceData.toString());
                    String domain = request.getString("domain");
                    String service = request.getString("service");
                    endPoint = "/api/services/" + domain + "/" + service;
                    break;
                case "lovelace/config":
                    endPoint = "/api/lovelace/config";
                    break;
            }
        }

        // Any type other than the three cases leaves endPoint null, and no request is built.
        if (TextUtils.isEmpty(endPoint)) {
            return null;
        }

        String serverUrl = Utils.getServerURL(mContext);
        if (TextUtils.isEmpty(serverUrl)) {
            Log.e(TAG, "getOkHttpRequest: null or empty server URL");
            return null;
        }
        // The parts are joined as they are, so a server URL ending in a slash yields a double
        // slash before "api".
        String sendURL = serverUrl + endPoint;
        if (Utils.DEBUG) {
            Log.d(TAG, "getOkHttpRequest: URL = " + endPoint + " request = " + request.toString());
        }
        Request.Builder okHttpRequestBuilder = null;
        if (endPoint != null) {
            okHttpRequestBuilder = new Request.Builder()
                    .url(sendURL);
        }
        // Only call_service sets a body, so the other types stay GET requests, OkHttp's default
        // method.
        if (body != null) {
            okHttpRequestBuilder.post(body);
        }
        String pass =  Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
        if (!HAToken) {
            if (okHttpRequestBuilder != null) {
                okHttpRequestBuilder.addHeader("x-ha-access", pass);
            }
        }
        else {
            if (okHttpRequestBuilder != null) {
                okHttpRequestBuilder.addHeader("Authorization", "Bearer " + pass);
            }
        }
        if (okHttpRequestBuilder != null) {
            return okHttpRequestBuilder.build();
        }
        else {
            return null;
        }
    }

    /**
     * Returns true as soon as the call is enqueued; the result arrives later on an OkHttp thread
     * through the listener. Returns false for a null request, or when creating or enqueueing the
     * call throws.
     */
    private boolean executeRequest(Request request, IResultRequestListener listener) {
        OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
        if (request != null) {
            try {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure becomes a result with success false and a null result.
                        // Besides the listener, mCallback is told that the actions finished.
                        Log.e(TAG, "send: onFailure, exception = " + e.toString());
                        JSONObject finalRes = new JSONObject();
                        try {
                            // Every result built here uses the fixed id 1 and type "result",
                            // whatever request produced it.
                            finalRes.put("id", 1);
                            finalRes.put("type", "result");
                            finalRes.put("success", false);
                            finalRes.put("result", null);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        if (listener != null) {
                            try {
                                listener.onRequestResult(false, Utils.compress(finalRes.toString()), true);
                            } catch (RemoteException remoteException) {
                                remoteException.printStackTrace();
                            }
                        }
                        if (mCallback != null) {
                            mCallback.onActionsExecuteFinished();
                        }
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The whole body is read into memory in 8 KB chunks and decoded as UTF-8
                        // before any parsing.
                        InputStream in =  response.body().byteStream();
                        ByteArrayOutputStream sb = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int nRead;

                        while ((nRead = in.read(buffer)) != -1) {
                            sb.write(buffer, 0, nRead);
                        }
                        in.close();
                        String message = sb.toString("UTF-8");
                        if (Utils.DEBUG) {
                            Log.d(TAG, "onResponse: message = " + message);
                        }
                        Object objectResponse = null;
                        // The body's first character picks the parser: object for "{" and array
                        // for "[". Empty text, plain text or malformed JSON leave objectResponse
                        // null.
                        if (!TextUtils.isEmpty(message)) {
                            if (message.startsWith("{")) {
                                try {
                                    objectResponse =  new JSONObject(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (message.startsWith("[")) {
                                try {
                                    objectResponse = new JSONArray(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        JSONObject finalRes = new JSONObject();
                        try {
                            finalRes.put("id", 1);
                            finalRes.put("type", "result");
                            // Success needs both a parsed body and a 2xx status. Example: a 401
                            // with a JSON body is false, and a 200 with the plain text "OK" is
                            // false.
                            finalRes.put("success", objectResponse != null && response.isSuccessful());
                            finalRes.put("result", objectResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            try {
                                listener.onRequestResult(objectResponse != null && response.isSuccessful(), Utils.compress(finalRes.toString()), true);
                            } catch (RemoteException remoteException) {
                                remoteException.printStackTrace();
                            }
                        }
                        if (mCallback != null) {
                            mCallback.onActionsExecuteFinished();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "send: exception = " + e.toString());
                JSONObject finalRes = new JSONObject();
                try {
                    finalRes.put("id", 1);
                    finalRes.put("type", "result");
                    finalRes.put("success", false);
                    finalRes.put("result", null);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                if (listener != null) {
                    try {
                        listener.onRequestResult(false, Utils.compress(finalRes.toString()), true);
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                }
                return false;
            }
        }
        return request != null;
    }

    @Override
    public boolean send(HassRequest request, IResultRequestListener resultListener) {
        return executeRequest(getOkHttpRequest(request.toAson()), resultListener);
    }

    @Override
    public boolean send(String request, IResultRequestListener listener) {
        if (TextUtils.isEmpty(request)) {
            return false;
        }
        return executeRequest(getOkHttpRequest(new Ason(request)), listener);
    }
}
