/*
 * Sits between the server connection and a set of addon modules stored by integer id, passing
 * connection events from one to the other. The constructor picks the transport: a websocket, or a
 * REST client when websocket mode is off. Connection callbacks go to the outer listener and to
 * each addon with an id from 1 to 7, in that order. The first connected callback creates the
 * addons. Intents that arrive before authentication are held in a list and replayed on the next
 * connected callback. The addon map and the intent list each guard themselves with their own
 * monitor.
 */
package com.zenmedor.arielacore.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.interfaces.AbstractAPIModule;
import com.zenmedor.arielacore.interfaces.IHAEventListener;
import com.zenmedor.arielacore.service.addons.AbstractAddon;
import com.zenmedor.arielacore.service.addons.AutoReconnectionModule;
import com.zenmedor.arielacore.service.addons.HassDeviceTracker;
import com.zenmedor.arielacore.service.addons.HassDeviceTrackerWiFi;
import com.zenmedor.arielacore.service.addons.HassRESTSocket;
import com.zenmedor.arielacore.service.addons.HassWebSocket;
import com.zenmedor.arielacore.service.addons.MJPEGStreamer;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.NotificationAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.arielacore.service.addons.WidgetsUpdater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ArielaStateMachine implements HassWebSocket.IWebsocketListener, IHAEventListener {
    private static final String TAG = Utils.makeTAG(ArielaStateMachine.class);
    private final AbstractAPIModule mWebsocket;
    private final Context mContext;
    /**
     * Addons keyed by id. Every read and write in this class runs inside synchronized(mAddons),
     * including the per-event loops, so callbacks and enable or disable calls from different
     * threads do not interleave.
     */
    private final Map<Integer, AbstractAddon> mAddons = new LinkedHashMap<>();
    private final HassWebSocket.IWebsocketListener mCallback;
    /**
     * Intents received while the connection is not yet authenticated. Filled by addQueueAction and
     * drained and cleared by onWebsocketConnected.
     */
    private final ArrayList<Intent> mActionsIntentList = new ArrayList<>();

    public ArielaStateMachine(Context c, HassWebSocket.IWebsocketListener callback, boolean websocketEnabled) {
        this.mContext = c;
        this.mCallback = callback;

        if(Utils.DEBUG) {
            Log.d(TAG, "onCreate");
        }

        String packageName = c.getApplicationContext().getPackageName();

        // Debug mode is forced on for the debug package name, even when the stored setting is off.
        boolean isDebugEnabled = Utils.isDebugModeEnabled(c) || "com.zenmedor.arieladebug".equals(packageName);
        Utils.enableDebugMode(c, isDebugEnabled);

        if(websocketEnabled) {
            mWebsocket = new HassWebSocket(c, this);
        } else {
            mWebsocket = new HassRESTSocket(c, this);

            // Runs the connected path before the constructor returns, so addons are created and
            // queued intents replayed at once. This relies on mCallback and mWebsocket already
            // being assigned above.
            onWebsocketConnected();
        }


    }

    /**
     * Cleans up the connection first, then the addons. Only ids 1 to 7 are cleaned and removed, so
     * any entry stored under another id stays in the map. Server updates are rescheduled last.
     */
    public void cleanup() {
        if(Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }

        if(mWebsocket != null) {
            mWebsocket.cleanup();
        }

        synchronized (mAddons) {
            for(int i = 1; i <= 7; i++) {
                AbstractAddon addon = mAddons.get(i);
                if(addon != null) {
                    addon.cleanup();
                    mAddons.remove(i);
                }
            }
        }

        Utils.scheduleServerUpdates(getContext());
    }

    /**
     * Returns -1 when there is no connection object, which callers can tell apart from a real
     * count of zero.
     */
    public int getEntitiesCount() {
        if(mWebsocket != null) {
            return mWebsocket.getEntitiesCount();
        }

        return -1;
    }

    public List<String> getEntitiesIds() {
        if(mWebsocket != null) {
            return mWebsocket.getEntitiesIds();
        } else {
            Log.e(TAG, "getEntitiesIds: null web socket");
            return new ArrayList<>();
        }
    }

    public Entity getEntityById(String entityId) {
        if(mWebsocket != null) {
            return mWebsocket.getEntityById(entityId);
        } else {
            Log.e(TAG, "getEntityById: null web socket");
        }

        return null;
    }

    /**
     * If the connection is authenticated, the intent is handled now; otherwise it waits in
     * mActionsIntentList until the next onWebsocketConnected. When there is no connection object,
     * the intent is dropped without a log.
     */
    public void addQueueAction(Intent intent) {
        if(mWebsocket != null) {
            String action = intent.getAction();
            if (Utils.DEBUG) {
                Log.d(TAG, "addQueueAction: action = " + action + " authState = " + mWebsocket.getAuthState());
            }

            if(mWebsocket.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
                handleQueueIntent(intent);
            } else {
                synchronized (mActionsIntentList) {
                    mActionsIntentList.add(intent);
                }
            }
        }
    }

    /**
     * Routes intents by action. An NFC tag read goes to the sensors addon, a location update goes
     * to the device tracker addon, and anything else goes to the connection's own action queue. A
     * location update is applied only when the stored tracker is a HassDeviceTracker; otherwise it
     * is ignored without a log.
     */
    private void handleQueueIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.zenmedor.arielacore.nfc.tagread".equals(action)) {
            synchronized (mAddons) {
                AbstractAddon addon = mAddons.get(ArielaService.ADDON_SENSORS);
                if (addon instanceof SensorsAddon) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "addQueueAction: sending NFC TAG info");
                    }
                    ((SensorsAddon) addon).updateFromIntent(intent);
                } else {
                    Log.e(TAG, "addQueueAction: failed to retrieve sensors addon");
                }
            }
        } else if ("com.zenmedor.arielacore.location.update".equals(action)) {
            synchronized (mAddons) {
                AbstractAddon addon = mAddons.get(ArielaService.ADDON_DEVICE_TRACKER);
                if (addon instanceof HassDeviceTracker) {
                    ((HassDeviceTracker) addon).updateFromIntent(intent);
                }
            }
        } else {
            if(mWebsocket != null) {
                mWebsocket.addQueueAction(intent);
            } else {
                Log.e(TAG, "addQueueAction: null websocket");
            }
        }
    }

    /**
     * Delegates to getEntityByID on the connection. This is a separate method from getEntityById
     * above, which calls getEntityById.
     */
    public Entity getEntityByID(String entityID) {
        if (mWebsocket != null) {
            return mWebsocket.getEntityByID(entityID);
        } else {
            Log.e(TAG, "getEntityByID: null mWebsocket");
        }

        return null;
    }

    public Context getContext() {
        return  mContext;
    }

    public int getAuthState() {
        if(mWebsocket != null) {
            return mWebsocket.getAuthState();
        }

        // With no connection object, the caller sees the not-authenticated state, so
        // addQueueAction-style callers would buffer.
        return Constants.AUTH_STATE_NOT_AUTHENTICATED;
    }

    public boolean connectServer() {
        if(mWebsocket != null) {
            return mWebsocket.connectServer();
        } else {
            Log.e(TAG, "connectServer: null web socket");

            return false;
        }
    }

    public void loadStates() {
        if(Utils.DEBUG) {
            Log.d(TAG, "loadStates: called");
        }

        if(mWebsocket != null) {
            mWebsocket.loadStates();
        } else {
            Log.e(TAG, "loadStates: null web socket");
        }
    }

    /**
     * The work is posted to the main looper and the method returns true at once. So the result
     * never reflects whether the addon exists; an unknown id is only logged later, on the main
     * thread.
     */
    public boolean enableServiceSubAddon(boolean enable, int addon, int subaddon) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            if (Utils.DEBUG) {
                Log.d(TAG, "enableServiceSubAddon: enable = " + enable + " addon = " + addon + " sub-addon = " + subaddon);
            }

            synchronized (mAddons) {
                AbstractAddon a = mAddons.get(addon);
                if (a == null) {
                    Log.e(TAG, "enableServiceSubAddon: can't found enable addon with id = " + addon);
                    return;
                }

                a.enableServiceSubAddon(enable, subaddon);
            }
        });
        return true;
    }

    /**
     * Enabling always rebuilds: any existing instance is removed and cleaned up before a new one
     * is made. The result is true only if a new addon was created and stored. Disabling returns
     * false when nothing is stored under that id. For example, for the device tracker with
     * tracking enabled, mode 0 gives HassDeviceTracker, mode 1 gives HassDeviceTrackerWiFi, and
     * any other mode leaves it null. In that case the call returns false and the old tracker is
     * already gone.
     */
    public boolean enableServiceAddon(boolean enable, int addon) {
        if(Utils.DEBUG) {
            Log.d(TAG, "enableServiceAddon: enable = " + enable + " addon = " + addon);
        }

        synchronized (mAddons) {
            AbstractAddon abstractAddon = mAddons.get(addon);

            if(enable) {

                if(abstractAddon != null) {
                    mAddons.remove(addon);
                    abstractAddon.cleanup();
                    abstractAddon = null;
                }

                switch (addon) {
                    case ArielaService.ADDON_DEVICE_TRACKER:
                        int trackingType = Utils.getTrackingMode(mContext);

                        if(Utils.DEBUG) {
                            Log.d(TAG, "enableServiceAddon: enabling tracker addon. Tracking type = " + trackingType);
                        }

                        if(Utils.isTrackingEnabled(mContext)) {
                            switch(trackingType) {
                                case 0:
                                    abstractAddon = new HassDeviceTracker(this);
                                    break;
                                case 1:
                                    abstractAddon = new HassDeviceTrackerWiFi(this);
                                    break;
                            }
                        }

                        break;
                    case ArielaService.ADDON_SENSORS:
                        abstractAddon = new SensorsAddon(this);
                        break;
                    case ArielaService.ADDON_AUTO_RECONNECT:
                        abstractAddon = new AutoReconnectionModule(this);
                        break;
                    // Id 4 is written as a literal here and in initAddons; both must stay equal
                    // for the notification addon.
                    case 4:
                        abstractAddon = new NotificationAddon(this);
                        break;
                    case ArielaService.ADDON_MJPEG_STREAMER: {
                        abstractAddon = new MJPEGStreamer(this);
                        break;
                    }
                    case ArielaService.ADDON_MQTT: {
                        // The MQTT addon is built only when MQTTAddon.canCreate approves the
                        // current settings; otherwise enabling returns false.
                        boolean canCreate = MQTTAddon.canCreate(getContext());

                        if(Utils.DEBUG) {
                            Log.d(TAG, "enableServiceAddon: can create MQTT addon = " + canCreate);
                        }

                        if(canCreate) {
                            abstractAddon = new MQTTAddon(this);
                        }
                        break;
                    }
                    default:
                        Log.e(TAG, "enableServiceAddon: unknown addon to enable = " + addon);
                        break;

                }
                if (abstractAddon != null) {
                    mAddons.put(addon, abstractAddon);
                    // Every new addon receives onWebsocketConnected straight away, whatever the
                    // connection's actual state, and this also happens when it is enabled later at
                    // runtime.
                    abstractAddon.onWebsocketConnected();
                    return true;
                } else {
                    return false;
                }
            } else {
                if(abstractAddon != null) {
                    mAddons.remove(addon);
                    abstractAddon.cleanup();
                } else {
                    Log.e(TAG, "enableServiceAddon: can't found enable addon with id = " + addon);
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Отправка сообщения в веб сокет
     * @param message сообщение
     * @param requestListener слушатель
     * @return результат
     */
    public boolean send(HassRequest message, IResultRequestListener requestListener) {
        // With no connection, the listener still gets a single failure result, (false, null,
        // false), so a waiting client is not left hanging. The RemoteException from the listener
        // call is only printed.
        if(mWebsocket != null) {
            return mWebsocket.send(message, requestListener);
        } else {
            if(requestListener != null) {
                try {
                    requestListener.onRequestResult(false, null, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.e(TAG, "send: null mWebsocket");
        }

        return false;
    }

    /**
     * The plain string form sends with no result listener, so the caller learns only whether the
     * send was accepted.
     */
    public boolean send(String message) {
        if(mWebsocket != null) {
            return mWebsocket.send(message, null);
        } else {
            Log.e(TAG, "send: null mWebsocket");
        }

        return false;
    }

    /**
     * Отправка данных в MQTT сервис
     * @param topic Топик
     * @param data Данные для отправки
     */
    public void publishMQTTData(String topic, JSONObject data) {
        // The entry under ADDON_MQTT is cast to MQTTAddon. An empty map logs and returns before
        // the lookup, and a missing MQTT entry is logged and the data dropped.
        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                Log.e(TAG, "publishMQTTData: no loaded addons");
                return;
            }

            MQTTAddon addon = (MQTTAddon) mAddons.get(ArielaService.ADDON_MQTT);
            if(addon != null) {
                addon.publishData(topic, data);
            } else {
                Log.e(TAG, "publishMQTTData: mqtt addon not found");
            }
        }
    }

    /**
     * Отправка данных в MQTT сервис
     * @param topic Топик
     * @param data Данные для отправки
     */
    public void publishMQTTData(String topic, byte[] data) {
        // Same lookup and failure handling as the JSON overload; only the payload type passed to
        // publishData differs.
        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                Log.e(TAG, "publishMQTTData: no loaded addons");
                return;
            }

            MQTTAddon addon = (MQTTAddon) mAddons.get(ArielaService.ADDON_MQTT);
            if(addon != null) {
                addon.publishData(topic, data);
            } else {
                Log.e(TAG, "publishMQTTData: mqtt addon not found");
            }
        }
    }

    /**
     * Each addon goes through enableServiceAddon, which also delivers onWebsocketConnected to it.
     * The sensors addon is always requested. The device tracker is requested if either tracker
     * type can be created, and enableServiceAddon then picks the type from the tracking mode.
     */
    private void initAddons() {
        if(HassDeviceTrackerWiFi.canCreate(mContext) || HassDeviceTracker.canCreate(mContext)) {
            enableServiceAddon(true, ArielaService.ADDON_DEVICE_TRACKER);
        }

        if(AutoReconnectionModule.canCreate(mContext)) {
            enableServiceAddon(true, ArielaService.ADDON_AUTO_RECONNECT);
        }

        if(NotificationAddon.canCreate(mContext)) {
            enableServiceAddon(true, 4);
        }

        if(MQTTAddon.canCreate(mContext)) {
            enableServiceAddon(true, ArielaService.ADDON_MQTT);
        }

        enableServiceAddon(true, ArielaService.ADDON_SENSORS);

        if(MJPEGStreamer.canCreate(mContext)) {
            enableServiceAddon(true, ArielaService.ADDON_MJPEG_STREAMER);
        }

        // The widgets updater is put straight into the map, so an entry already under that id is
        // replaced without its cleanup being called.
        synchronized (mAddons) {
            // The widgets updater is registered directly, not through enableServiceAddon
            if (WidgetsUpdater.canCreate(mContext)) {
                WidgetsUpdater wu = new WidgetsUpdater(this);
                mAddons.put(ArielaService.ADDON_WIDGETS_UPDATE, wu);
                wu.onWebsocketConnected();
            }
        }
    }

    /*
         IWebsocketListener callbacks
     */
    @Override
    public void onWebsocketConnected() {
        if(Utils.DEBUG) {
            Log.d(TAG, "onWebsocketConnected: called");
        }

        if(mCallback != null) {
            mCallback.onWebsocketConnected();
        }

        // Here "initialized" is true when the map is empty, meaning this is the first connect, so
        // initAddons runs. When it is false, the addons already exist and are only told that the
        // connection is back.
        boolean initialized;
        synchronized (mAddons) {
            initialized = mAddons.isEmpty();
        }

        if(!initialized) {
            synchronized (mAddons) {

                // The map is checked again under the second lock, because it may have been
                // emptied, for example by cleanup, between the two synchronized blocks.
                if(mAddons.isEmpty()) {
                    return;
                }

                for(int i = 1; i <= 7; i++) {
                    AbstractAddon a = mAddons.get(i);
                    if(a != null) {
                        a.onWebsocketConnected();
                    }
                }
            }
        } else {
            initAddons();
        }

        // Buffered intents are replayed only after the addons exist, so NFC and location intents
        // find their target addons. handleQueueIntent takes the mAddons lock while this list's
        // lock is held.
        synchronized (mActionsIntentList) {
            for(Intent intent : mActionsIntentList) {
                handleQueueIntent(intent);
            }

            mActionsIntentList.clear();
        }
    }

    @Override
    public void onWebsocketDisconnected() {
        if(mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }

        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                return;
            }

            for(int i = 1; i <= 7; i++) {
                AbstractAddon a = mAddons.get(i);
                if(a != null) {
                    a.onWebsocketDisconnected();
                }
            }
        }
    }

    @Override
    public void onEntitiesAvailable() {
        if(mCallback != null) {
            mCallback.onEntitiesAvailable();
        } else {
            Log.e(TAG, "onEntitiesAvailable: null callback");
        }

        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                return;
            }

            for(int i = 1; i <= 7; i++) {
                AbstractAddon a = mAddons.get(i);
                if(a != null) {
                    a.onEntitiesAvailable();
                }
            }
        }
    }

    @Override
    public void onEntityUpdated(String entityId) {
        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                return;
            }

            for(int i = 1; i <= 7; i++) {
                AbstractAddon a = mAddons.get(i);
                if(a != null) {
                    a.onEntityUpdated(entityId);
                }
            }
        }

        if(mCallback != null) {
            mCallback.onEntityUpdated(entityId);
        }
    }

    @Override
    public void onActionsExecuteFinished() {
        if(mCallback != null) {
            mCallback.onActionsExecuteFinished();
        }

        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                return;
            }

            for(int i = 1; i <= 7; i++) {
                AbstractAddon a = mAddons.get(i);
                if(a != null) {
                    a.onActionsExecuteFinished();
                }
            }
        }
    }

    @Override
    public void onMQTTTopicReceived(String topic, String message) {
        synchronized (mAddons) {
            if(mAddons.isEmpty()) {
                Log.e(TAG, "onMQTTTopicReceived: empty addons list");
                return;
            }

            for(int i = 1; i <= 7; i++) {
                AbstractAddon a = mAddons.get(i);
                if(a != null) {
                    a.onMQTTTopicReceived(topic, message);
                }
            }
        }
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        if(mCallback != null) {
            mCallback.onLovelaceConfigurationChanged();
        }
    }

    public void onStartCommand() {

    }
}
