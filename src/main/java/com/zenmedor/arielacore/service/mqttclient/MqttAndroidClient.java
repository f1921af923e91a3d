package com.zenmedor.arielacore.service.mqttclient;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT client for the app's own components, over Paho's asynchronous client. Nothing is written to
 * disk (in-memory persistence), and every callback, the action listeners as well as the
 * MqttCallback, runs on the main thread of the given context, as the rest of the service expects.
 * Once cleanup() has been called, no callback reaches the caller any more.
 */
public class MqttAndroidClient {
    private static final String TAG = Utils.makeTAG(MqttAndroidClient.class);
    /**
     * How long cleanup lets the broker take the disconnect before the connection is dropped.
     */
    private static final long DISCONNECT_TIMEOUT = 1000;
    /**
     * Paho cannot close a client while it connects: cleanup waits this long at most for the
     * connect to end (Paho's own connection timeout ends it sooner by default).
     */
    private static final long CONNECT_WAIT = 60000;

    private final Handler mMainHandler;
    private final String mServerURI;
    private final MqttAsyncClient mClient;
    private volatile MqttCallback mCallback;
    private volatile IMqttToken mConnectToken;
    private volatile boolean mClosed = false;

    /**
     * A URI Paho does not take (scheme other than tcp, ssl, ws, wss, local) leaves the client
     * unusable: connect then throws MqttException, as every caller handles.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        mMainHandler = new Handler(context.getMainLooper());
        mServerURI = serverURI;
        MqttAsyncClient client = null;
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
            client.setCallback(new CallbackDispatcher());
        } catch (MqttException | IllegalArgumentException e) {
            Log.e(TAG, "MqttAndroidClient: cannot create a client for " + serverURI + ": " + e.toString());
        }
        mClient = client;
    }

    /**
     * A MqttCallbackExtended also hears connectComplete.
     */
    public void setCallback(MqttCallback callback) {
        mCallback = callback;
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        MqttAsyncClient client = getClient();
        if (Utils.DEBUG) {
            Log.d(TAG, "connect: " + mServerURI);
        }
        IMqttToken token = client.connect(options, userContext, callback == null ? null : new ListenerDispatcher(callback));
        mConnectToken = token;
        return token;
    }

    public boolean isConnected() {
        return !mClosed && mClient != null && mClient.isConnected();
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        return getClient().publish(topic, payload, qos, retained);
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return getClient().subscribe(topic, qos);
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        if (mClient != null && !mClosed) {
            mClient.setBufferOpts(bufferOpts);
        }
    }

    /**
     * Drops the connection and frees the client. Callable from any thread, callbacks included, and
     * more than once: the disconnect waits for the broker (and for a connect under way to end), so
     * it runs on a thread of its own.
     */
    public void cleanup() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        mCallback = null;
        final MqttAsyncClient client = mClient;
        if (client == null) {
            return;
        }
        final IMqttToken connectToken = mConnectToken;
        Thread closer = new Thread(() -> {
            if (connectToken != null && !connectToken.isComplete()) {
                try {
                    connectToken.waitForCompletion(CONNECT_WAIT);
                } catch (MqttException e) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "cleanup: connect ended = " + e.toString());
                    }
                }
            }
            try {
                client.disconnectForcibly(0, DISCONNECT_TIMEOUT);
            } catch (MqttException e) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "cleanup: disconnect = " + e.toString());
                }
            }
            try {
                client.close();
            } catch (MqttException e) {
                Log.e(TAG, "cleanup: close exception = " + e.toString());
            }
        }, "MqttAndroidClient-close");
        closer.start();
    }

    private MqttAsyncClient getClient() throws MqttException {
        if (mClient == null || mClosed) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_CLOSED);
        }
        return mClient;
    }

    private void post(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mClosed) {
                runnable.run();
            }
        });
    }

    /**
     * Hands a connect result to the caller's listener on the main thread.
     */
    private class ListenerDispatcher implements IMqttActionListener {
        private final IMqttActionListener mListener;

        ListenerDispatcher(IMqttActionListener listener) {
            mListener = listener;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            post(() -> mListener.onSuccess(asyncActionToken));
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            post(() -> mListener.onFailure(asyncActionToken, exception));
        }
    }

    /**
     * Hands Paho's client events to the callback set at the time they are delivered.
     */
    private class CallbackDispatcher implements MqttCallbackExtended {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            post(() -> {
                MqttCallback callback = mCallback;
                if (callback instanceof MqttCallbackExtended) {
                    ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI);
                }
            });
        }

        @Override
        public void connectionLost(Throwable cause) {
            post(() -> {
                MqttCallback callback = mCallback;
                if (callback != null) {
                    callback.connectionLost(cause);
                }
            });
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            post(() -> {
                MqttCallback callback = mCallback;
                if (callback == null) {
                    return;
                }
                try {
                    callback.messageArrived(topic, message);
                } catch (Exception e) {
                    Log.e(TAG, "messageArrived: exception = " + e.toString());
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            post(() -> {
                MqttCallback callback = mCallback;
                if (callback != null) {
                    callback.deliveryComplete(token);
                }
            });
        }
    }
}
