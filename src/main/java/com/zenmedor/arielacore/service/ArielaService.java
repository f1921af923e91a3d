/*
 * Android service that owns an ArielaStateMachine and exposes it to bound clients through an AIDL
 * stub, while passing websocket events on to every registered IArielaServiceCallback. onCreate
 * builds the state machine with the service itself, cancels a pending "zone.home" broadcast alarm
 * and registers a receiver for wearable messages. Those messages either forward raw command data
 * or request states and send an entity list back to the wearable. onStartCommand queues qualifying
 * intents before waking the state machine, and onDestroy tears everything down. The callback list
 * is shared between binder threads and the listener methods, and every access to it synchronizes
 * on the list.
 */
package com.zenmedor.arielacore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IArielaService;
import com.zenmedor.arielacore.IArielaServiceCallback;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.HassWebSocket;
import com.zenmedor.arielacore.wearable.WearMessageHandler;
import com.zenmedor.arielacore.wearable.WearableArielaService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArielaService extends android.app.Service implements HassWebSocket.IWebsocketListener {
    private static final String TAG = Utils.makeTAG(ArielaService.class);
    /**
     * Addon ids passed as addonID to enableServiceAddon; the sequence skips 4.
     */
    public static final int ADDON_DEVICE_TRACKER = 1;
    public static final int ADDON_WIDGETS_UPDATE = 2;
    public static final int ADDON_AUTO_RECONNECT = 3;
    public static final int ADDON_MQTT = 5;
    public static final int ADDON_SENSORS = 6;
    public static final int ADDON_MJPEG_STREAMER = 7;

    /**
     * Registered client callbacks. addListener adds entries and removeListener drops them by
     * matching getID; every read or write locks the list itself.
     */
    private final ArrayList<IArielaServiceCallback> mCallbacks = new ArrayList<>();
    /**
     * Set in onCreate and nulled in onDestroy. Every binder method checks it for null and returns
     * a fallback value instead of throwing.
     */
    private ArielaStateMachine mStateMachine;
    private WearMessageReceiver mWearReceiver;

    @Override
    public void onEntitiesAvailable() {
        // The lock is held while each remote call runs, so addListener or removeListener on
        // another thread waits until every callback has returned. A RemoteException from one
        // client is only logged, so the loop goes on and that callback stays in the list.
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onEntitiesAvailable();
                    } catch (RemoteException ex) {
                        Log.e(TAG, "remote exception at: onEntitiesAvailable");
                    }
                }
            }
        }
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onLovelaceConfigurationChanged();
                    } catch (RemoteException ex) {
                        Log.e(TAG, "remote exception at: onLovelaceConfigurationChanged");
                    }
                }
            }
        }
    }

    @Override
    public void onActionsExecuteFinished() {
    }

    /**
     * Handles broadcasts with the wearable message action registered in onCreate and dispatches on
     * the "message" extra.
     */
    private class WearMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to "" so that a missing extra and an empty one both reach the early return
            // below.
            String message = "";
            if (intent.hasExtra("message"))
                message = intent.getStringExtra("message");
            if (TextUtils.isEmpty(message)) {
                Log.e(TAG, "onReceive: null message");
                return;
            }
            if (Utils.DEBUG)
                Log.d(TAG, "onReceive: message = " + message);
            // Message paths other than these two are ignored.
            switch (message) {
                case "/ariela_msg_send_command":
                    // The "data" extra goes to the state machine unchanged as a raw string.
                    String data = intent.getStringExtra("data");
                    Log.d(TAG, "onReceive: data = " + data);
                    mStateMachine.send(data);
                    break;
                case "/ariela_msg_get_entities":
                    mStateMachine.send(new StatesRequest(), new IResultRequestListener.Stub() {
                        @Override
                        public void onRequestResult(boolean success, byte[] message, boolean isCompressed) {
                            // Decompresses the reply only when isCompressed is set. It then parses
                            // the JSON, takes its "result" array and converts it to wear items,
                            // which are sent back under "/ariela_msg_set_entities".
                            String msg = Utils.getDecompressedText(message, isCompressed);
                            try {
                                JSONObject jObject = new JSONObject(msg);
                                JSONArray jArray = null;
                                // On API levels below KitKat jArray stays null and is passed on as
                                // null.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                    jArray = jObject.getJSONArray("result");
                                String entitiesMessage = Utils.getWearItemsFromJSON(ArielaService.this, jArray);
                                WearMessageHandler.sendMessage(ArielaService.this, "/ariela_msg_set_entities", entitiesMessage);
                            } catch (JSONException e) {
                                Log.e(TAG, "onReceive: exception = " + e.toString());
                            }
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance, so all clients share one service state.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Utils.DEBUG)
            Log.d(TAG, "onCreate: called()");
        // Created first so that onStartCommand and binder calls arriving after onCreate find a
        // non-null state machine.
        mStateMachine = new ArielaStateMachine(this, this, true);

        // cancel any pending "zone.home" alarm broadcast to the boot receiver
        Intent newIntent = new Intent();
        // The alarm target is named by class string, not by class reference.
        newIntent.setComponent(new ComponentName(this,
                "com.zenmedor.ariela.service.receivers.BootReceiver"));
        newIntent.setAction("zone.home");
        newIntent.putExtra("extra_item_id", "zone.home");
        // AlarmManager.cancel matches by Intent.filterEquals (action, component, data, type,
        // categories; extras are ignored) plus the request code 0. This PendingIntent must
        // therefore be built the same way as the one that was scheduled.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, newIntent, piFlags);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        mWearReceiver = new WearMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenmedor.ariela.wearable.message");
        // From Tiramisu the receiver is not exported, so only the app's own broadcasts reach it.
        // Earlier versions instead require senders to hold WEARABLE_MESSAGE_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mWearReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mWearReceiver, filter, WearableArielaService.WEARABLE_MESSAGE_PERMISSION, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand returns START_STICKY on current platforms, and under that mode a
        // service restarted by the system gets a null intent. That case returns before the state
        // machine is touched.
        if (intent == null) {
            Log.e(TAG, "onStartCommand: null intent");
            return super.onStartCommand(intent, flags, startId);
        }
        if (Utils.DEBUG)
            Log.d(TAG, "onStartCommand = " + intent);
        String action = intent.getAction();
        if (Utils.DEBUG)
            Log.d(TAG, "onStartCommand: action = " + action);
        // Queuing needs an "extra_item_id" extra or one of the two actions. For example, a
        // location update with no extras is queued, while an intent with some other action and no
        // extra is not, though it still reaches onStartCommand below.
        if (intent.hasExtra("extra_item_id")
                || "com.zenmedor.arielacore.location.update".equals(action)
                || "com.zenmedor.arielacore.nfc.tagread".equals(action)) {
            if (mStateMachine != null)
                mStateMachine.addQueueAction(intent);
            else
                Log.e(TAG, "onStartCommand: null state machine");
        }
        // Runs for every non-null intent, after any queuing, whether or not the intent was queued.
        if (mStateMachine != null)
            mStateMachine.onStartCommand();
        else
            Log.e(TAG, "onStartCommand: null state machine");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (Utils.DEBUG)
            Log.d(TAG, "onDestroy()");
        // Cleanup comes before nulling, so binder calls arriving after destroy take the fallback
        // paths.
        if (mStateMachine != null) {
            mStateMachine.cleanup();
            mStateMachine = null;
        }
        if (mWearReceiver != null) {
            try {
                unregisterReceiver(mWearReceiver);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "onDestroy: exception while trying to unregister receiver. e = " + ex.toString());
            }
        }
        Utils.closeCurrentDB();
        super.onDestroy();
    }

    @Override
    public void onWebsocketConnected() {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onWebsocketConnected();
                    } catch (RemoteException ex) {
                        Log.e(TAG, "remote exception at: onWebsocketConnected");
                    }
                }
            }
        }
    }

    @Override
    public void onWebsocketDisconnected() {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onWebsocketDisconnected();
                    } catch (RemoteException ex) {
                        Log.e(TAG, "remote exception at: onWebsocketDisconnected");
                    }
                }
            }
        }
    }

    @Override
    public void onEntityUpdated(String entityID) {
        synchronized (mCallbacks) {
            for (IArielaServiceCallback cb : mCallbacks) {
                if (cb != null) {
                    try {
                        cb.onEntityUpdated(entityID);
                    } catch (RemoteException ex) {
                        Log.e(TAG, "remote exception at: onEntityUpdated");
                    }
                }
            }
        }
    }

    /**
     * These methods run on binder threads and read mStateMachine without locking.
     */
    private final IArielaService.Stub mBinder = new IArielaService.Stub() {

        @Override
        public void stopService() {
            if (Utils.DEBUG)
                Log.d(TAG, "stopService: called");
            // A service that is also bound is only destroyed once every client has unbound as
            // well.
            stopSelf();
        }

        @Override
        public void checkMQTTCredentials(String ip, String username, String password, IMQTTSetupListener listener) throws RemoteException {
            // A null listener gets no reply at all, while an empty IP gets an explicit false
            // through the listener.
            if (listener == null) {
                Log.e(TAG, "checkMQTTCredentials: null listener");
                return;
            }
            if (TextUtils.isEmpty(ip)) {
                Log.e(TAG, "checkMQTTCredentials: null or empty IP address");
                listener.onReceiveSetupInfo(false);
                return;
            }
            Utils.checkMQTTCredentials(ArielaService.this, ip, username, password, listener);
        }

        @Override
        public void switchServer() {
            // Closes the current DB first, then tells each callback; the state machine itself is
            // not touched here.
            Utils.closeCurrentDB();
            synchronized (mCallbacks) {
                for (IArielaServiceCallback cb : mCallbacks) {
                    if (cb != null) {
                        try {
                            cb.onSwitchServerEvent();
                        } catch (RemoteException ex) {
                            Log.e(TAG, "remote exception at: onSwitchServerEvent");
                        }
                    }
                }
            }
        }

        @Override
        public int getEntitiesCount() throws RemoteException {
            if (mStateMachine != null)
                return mStateMachine.getEntitiesCount();
            // The fallbacks are 0 here, an empty list for ids and null for an entity lookup.
            Log.e(TAG, "getEntitiesCount: null web socket");
            return 0;
        }

        @Override
        public List<String> getEntitiesIds() throws RemoteException {
            if (mStateMachine != null)
                return mStateMachine.getEntitiesIds();
            Log.e(TAG, "getEntitiesIds: null state machine");
            return new ArrayList<>();
        }

        @Override
        public Entity getEntityById(String entityID) throws RemoteException {
            if (mStateMachine != null)
                return mStateMachine.getEntityById(entityID);
            Log.e(TAG, "getEntityById: null web socket");
            return null;
        }

        @Override
        public void addListener(IArielaServiceCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "addListener: null callback");
                return;
            }
            synchronized (mCallbacks) {
                // The same callback added twice is kept twice and gets every event twice.
                mCallbacks.add(callback);
            }
            // 2 = authenticated
            if (getAuthState() == Constants.AUTH_STATE_AUTHENTICATED)
                callback.onWebsocketConnected();
            if (Utils.DEBUG)
                Log.d(TAG, "addListener: listener name = " + callback.getID());
        }

        @Override
        public void removeListener(IArielaServiceCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "removeListener: null callback");
                return;
            }
            // Removal matches by getID, not by object identity, so an empty ID means nothing can
            // be removed.
            String tag = callback.getID();
            if (TextUtils.isEmpty(tag)) {
                Log.e(TAG, "removeListener: null or empty tag");
                return;
            }
            synchronized (mCallbacks) {
                for (IArielaServiceCallback cb : mCallbacks) {
                    try {
                        // Only the first match is removed. The break is needed because continuing
                        // a for-each after remove would throw ConcurrentModificationException on
                        // the next step. A RemoteException from one entry's getID is logged, and
                        // the scan moves on to the next entry.
                        if (tag.equals(cb.getID())) {
                            mCallbacks.remove(cb);
                            break;
                        }

                    }
                    catch (RemoteException ex) {
                        Log.e(TAG, "remote exception at: removeListener");
                    }
                }
            }
        }

        @Override
        public boolean send(final String hassRequest, IResultRequestListener listener) {
            if (mStateMachine != null) {
                // Wraps the raw JSON string in an anonymous HassRequest built with null. The
                // string is parsed only when toAson is called, so malformed JSON does not fail
                // here.
                HassRequest request = new HassRequest(null) {
                    @Override
                    public Ason toAson() {
                        return new Ason(hassRequest);
                    }
                };
                return mStateMachine.send(request, listener);
            }
            Log.e(TAG, "send: null mStateMachine");
            return false;
        }

        @Override
        public boolean enableServiceAddon(boolean enabled, int addonID) {
            if (mStateMachine != null)
                return mStateMachine.enableServiceAddon(enabled, addonID);
            Log.e(TAG, "enableServiceAddon: null web socket");
            return false;
        }

        @Override
        public boolean enableServiceSubAddon(boolean enabled, int addonID, int subAddonID) {
            if (mStateMachine != null)
                return mStateMachine.enableServiceSubAddon(enabled, addonID, subAddonID);
            Log.e(TAG, "enableServiceSubAddon: null state machine");
            return false;
        }

        @Override
        public boolean connectServer() {
            if (mStateMachine != null)
                return mStateMachine.connectServer();
            Log.e(TAG, "connectServer: null web socket");
            return false;
        }

        @Override
        public boolean refreshEntities() {
            if (mStateMachine != null) {
                // Returns true once loading has been started, whatever its outcome.
                mStateMachine.loadStates();
                return true;
            }
            Log.e(TAG, "refreshEntities: null mStateMachine");
            return false;
        }

        @Override
        public int getAuthState() {
            if (mStateMachine != null)
                return mStateMachine.getAuthState();
            // With no state machine the client is always told it is not authenticated.
            return Constants.AUTH_STATE_NOT_AUTHENTICATED;
        }

    };

}
