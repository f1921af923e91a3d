package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.ason.Ason;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.AuthRequest;
import com.zenmedor.arielacore.api.requests.AuthTokenRequest;
import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.PermanentTokenRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.api.requests.SubscribeEventsRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.api.results.RequestResult;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.interfaces.AbstractAPIModule;
import com.zenmedor.arielacore.interfaces.IHAEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the OkHttp WebSocket listener: connectServer passes this object to newWebSocket, so
 * onOpen, onMessage, onClosing, onClosed and onFailure below are the socket callbacks.
 */
public class HassWebSocket extends AbstractAPIModule {

    private static final String TAG = Utils.makeTAG(HassWebSocket.class);

    private static final String AUTHORIZATION_TEXT = "Authorization";
    /**
     * Appended directly to the stored server URL, with no separator handling, to form the socket
     * address.
     */
    private static final String WEBSOCKET_PATH = "/api/websocket";
    /**
     * Key under which outgoing messages carry their request id; result frames are matched back to
     * listeners through the same key.
     */
    private static final String ID_TEXT = "id";

    /**
     * Request for the server configuration, sent by checkConfiguration.
     */
    private static class ConfigRequest extends HassRequest {
        ConfigRequest() {
            super("get_config");
        }
    }

    /**
     * Request for the logged-in user, sent by getCurrentUser.
     */
    private static class CurrentUserRequest extends HassRequest {
        CurrentUserRequest() {
            super("auth/current_user");
        }
    }

    /**
     * Its method names match the connection, entity and action notifications that this class
     * raises through mCallback.
     */
    public interface IWebsocketListener {
        void onWebsocketConnected();
        void onWebsocketDisconnected();
        void onLovelaceConfigurationChanged();
        void onEntitiesAvailable();
        void onEntityUpdated(final String event);
        void onActionsExecuteFinished();
    }

    /**
     * Moves from NOT_AUTHENTICATED to AUTHENTICATING through the compareAndSet in authenticate,
     * and to AUTHENTICATED on auth_ok. disconnect, both close callbacks, failures and auth_failed
     * reset it. The typed send refuses every request except the two auth requests unless it is
     * AUTHENTICATED.
     */
    private final AtomicInteger mAuthenticationState = new AtomicInteger(Constants.AUTH_STATE_NOT_AUTHENTICATED);
    /**
     * Shared by both send overloads. incrementAndGet runs before each use, so the first id is 1
     * and 0 never names a pending request; the fallback path in onMessage depends on this.
     */
    private final AtomicInteger mLastId = new AtomicInteger(0);
    /**
     * Pending result listeners keyed by request id; every access synchronizes on the map itself.
     * An entry leaves when its result frame arrives, or when send(String) fails to transmit.
     */
    private final Map<Integer, IResultRequestListener> mRequests = new LinkedHashMap<>();
    /**
     * Entity ids waiting to be acted on, oldest first, guarded by synchronizing on the list.
     */
    private final ArrayList<String> mActionsQueue = new ArrayList<>();

    /**
     * Runs listener callbacks and queued actions off the socket thread; started in the constructor
     * and quit in cleanup.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("HassWebSocketThread");
    private final Handler mHandler;

    /**
     * Held from construction until cleanup; it stays null if creating it threw.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Set once connectServer has created a socket and cleared by disconnect, onClosing and
     * onClosed. While it is true, connectServer refuses to open another connection, even after the
     * session is authenticated.
     */
    private final AtomicBoolean mConnecting = new AtomicBoolean(false);

    /**
     * Replaced by connectServer and nulled by disconnect. getAuthState treats null as not
     * authenticated, and both send methods log and return false when it is null.
     */
    private WebSocket mHassSocket = null;
    /**
     * One reusable toast, created on the main thread and later used only from runnables posted
     * there through runOnUiThread.
     */
    private Toast mToast = null;

    public HassWebSocket(Context context, IHAEventListener callback) {
        super(context, callback);
        mContext = context;
        mCallback = callback;

        // The thread has to be started before getLooper; until then it has no looper for the
        // Handler to bind to.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // Acquired once here and released only in cleanup. A failure is logged and leaves
        // mWifiLock null or not held, which cleanup's checks allow for.
        try {
            WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ariela_wifi_lock");
            mWifiLock.acquire();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: exception = " + ex.toString());
        }


        // Initialized before any connection work, since sendDeviceInfo later asks
        // FirebaseInstanceId for a push token.
        FirebaseApp.initializeApp(mContext);

        // Toast.makeText needs a looper thread, so the toast is built on the main looper. This
        // runs asynchronously, so mToast is only set some time after the constructor returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            //Init toast
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
        });

        //Establish connection
        connectServer();
    }

    /**
     * Tears down in a fixed order: close the socket and reset the flags, drop pending actions and
     * known entities, release the Wi-Fi lock, and stop the worker thread. Runnables posted to
     * mHandler after the quit are not run.
     */
    @Override
    public void cleanup() {
        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");
        disconnect();

        synchronized (mActionsQueue) {
            mActionsQueue.clear();
        }

        synchronized (mEntityMap) {
            mEntityMap.clear();
        }

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        mHandlerThread.quit();
    }

    /**
     * Queues the intent's extra_item_id when present. Processing starts at once only when
     * authenticated; otherwise the id waits until a successful loadStates calls
     * handleActionsQueue. An intent without the extra still triggers processing, which can report
     * the batch finished straight away.
     */
    @Override
    public void addQueueAction(Intent intent) {
        synchronized (mActionsQueue) {
            if (intent.hasExtra("extra_item_id")) {
                mActionsQueue.add(intent.getStringExtra("extra_item_id"));
            }
        }
        if (getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            handleActionsQueue();
        }
    }

    /**
     * Clears both flags before closing, so a connectServer call made right after this goes ahead.
     * Closes with code 1001 and returns true when a socket existed, and false when there was none.
     */
    private boolean disconnect() {
        if (Utils.DEBUG) Log.d(TAG, "disconnect: called");
        mConnecting.set(false);
        mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
        if (mHassSocket != null) {
            mHassSocket.close(1001, "Application closed");
            mHassSocket = null;
            return true;
        }
        Log.e(TAG, "disconnect : null socket");
        return false;
    }

    @Override
    public boolean connectServer() {
        if (Utils.DEBUG) Log.d(TAG, "connectServer: called");

        // A partial wake lock with a 10-minute timeout keeps the CPU awake while the connection is
        // set up. Every return path after the acquire releases it.
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = null;
        if (pm != null) {
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ariela:websocketwakelog");
        }

        if (wl != null) {
            wl.acquire(10*60*1000L /*10 minutes*/);
        }

        // Refuses while an earlier socket is still connecting or open. Callers have to disconnect
        // first, as the auth_invalid branch in onMessage does.
        if (mConnecting.get()) {
            Log.e(TAG, "connectServer: we are already in connecting state");
            releaseWakeLock(wl);
            return false;
        }

        OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
        String server = Utils.getServerURL(mContext);

        //Retrieve server configuration and generate a connection
        if (TextUtils.isEmpty(server)) {
            Log.e(TAG, "connectServer: null or empty server url");
            releaseWakeLock(wl);
            return false;
        }

        // The stored password doubles as the access token when token mode is on.
        String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
        boolean tokenAuth = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);

        server += WEBSOCKET_PATH;

        if (Utils.DEBUG)
            Log.d(TAG, "connectServer(): server = " + server + " token auth = " + tokenAuth);

        try {
            Request.Builder builder = new Request.Builder().url(HttpUrl.parse(server));

            // Password mode sends HTTP Basic credentials with the fixed user admin; token mode
            // sends Bearer followed by the stored value.
            if (!tokenAuth) {
                final String credential = Credentials.basic("admin", password);
                if (!credential.isEmpty()) {
                    builder.header(AUTHORIZATION_TEXT, credential);
                    if (Utils.DEBUG)
                        Log.d(TAG, "connectServer(): using basic authentication");
                }
            }
            else {
                final String credential = "Bearer " + password;
                builder.header(AUTHORIZATION_TEXT, credential);
            }

            Request request = builder.build();

            // Closes any existing socket and resets both flags before mHassSocket is replaced.
            disconnect();

            // newWebSocket starts connecting in the background and returns at once. The outcome
            // arrives later through onOpen and onMessage, or through onFailure, on this object.
            mHassSocket = client.newWebSocket(request, this);
            if (mHassSocket == null) {
                Log.e(TAG, "connectServer(): failed to create HASS socket");
            }
            else {
                mConnecting.set(true);
            }

            if (Utils.DEBUG)
                Log.d(TAG, "connectServer(): starting websocket connection...");

            releaseWakeLock(wl);

            // True only means a socket object exists. Authentication starts later, when the server
            // sends auth_required.
            return mHassSocket != null;
        }
        catch (Exception ex) {
            Log.e(TAG, "connectServer(): exception = " + ex.toString());
            releaseWakeLock(wl);
        }

        return false;
    }

    /**
     * Logs and swallows any exception from release, so the return paths of connectServer can call
     * it unconditionally.
     */
    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception ex) {
            Log.e(TAG, "releaseWakeLock: exception = " + ex.toString());
        }
    }

    /**
     * Reads under the mEntityMap lock. It returns null for an empty id or an unknown one, and
     * handleActionsQueue relies on this when its key stays empty.
     */
    @Override
    public Entity getEntityByID(final String id) {
        if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "getEntityByID: null or empty id");
            return null;
        }

        synchronized (mEntityMap) {
            if (mEntityMap.containsKey(id)) {
                return mEntityMap.get(id);
            }

        }

        Log.e(TAG, "getEntityByID: cannot find entity with id = " + id);

        return null;
    }

    /**
     * Reports NOT_AUTHENTICATED whenever there is no socket, whatever mAuthenticationState holds.
     */
    @Override
    public int getAuthState() {
        if (mHassSocket == null) {
            return Constants.AUTH_STATE_NOT_AUTHENTICATED;
        }
        return mAuthenticationState.get();
    }

    /**
     * Synchronized on this instance, so typed sends do not interleave. Before authentication only
     * AuthRequest and AuthTokenRequest get through; any other request returns false before an id
     * is taken.
     */
    @Override
    public synchronized boolean send(HassRequest request, final IResultRequestListener listener) {
        if ((mAuthenticationState.get() != Constants.AUTH_STATE_AUTHENTICATED)
                && !(        (request instanceof AuthTokenRequest)
                        || request instanceof AuthRequest)) {
            Log.e(TAG, "send: server not authenticated and not auth request");
            return false;
        }

        Ason message = request.toAson();
        if (message == null) {
            Log.e(TAG, "send: failed to create a-son message");
            return false;
        }

        // Auth requests still use up an id, but their message has no id field and no listener is
        // stored, and the reply comes back as an auth_* frame. Example: from a counter at 0,
        // AuthRequest takes 1, and after auth_ok with no token exchange the three subscriptions go
        // out as 2, 3 and 4, followed by the StatesRequest as 5.
        int id = mLastId.incrementAndGet();
        if (!(request instanceof AuthTokenRequest)
                && !(request instanceof AuthRequest)) {
            message.put(ID_TEXT, id);
            // A null listener means fire-and-forget: the result frame finds no entry, calls no
            // listener, and only advances the action queue in onMessage.
            if (listener != null) {
                synchronized (mRequests) {
                    mRequests.put(id, listener);
                }
            }
        }

        if (Utils.DEBUG)
            Log.d(TAG, "send: id = " + id + " message = " + message.toString());

        if (mHassSocket != null) {
            final boolean result = mHassSocket.send(message.toString());

            if (Utils.DEBUG)
                Log.d(TAG, "send: result = " + result + " request id = " + mLastId.get());

            //After a DeviceTrackerRequest with no queued actions,
            //run the actions queue handling on the worker thread
            if ((request instanceof DeviceTrackerRequest)
                    && mActionsQueue.isEmpty()) {
                mHandler.post(this::handleActionsQueue);
            }

            return result;
        }
        else {
            Log.e(TAG, "send: null socket");
        }

        return false;
    }

    /**
     * Subscribes to the three event types handled in the event branch of onMessage: state_changed
     * updates entities, call_service feeds the MQTT forwarding, and lovelace_updated raises
     * onLovelaceConfigurationChanged. The listeners only log. This only works after
     * authentication, because send refuses the requests otherwise.
     */
    private void subscribeEvents() {
        //Subscribe to changes
        send(new SubscribeEventsRequest("state_changed"), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] result, boolean compressed) {
                if (Utils.DEBUG) Log.d(TAG, "onRequestResult: Subscribed to events");
            }
        });

        //Subscribe to events calls
        send(new SubscribeEventsRequest("call_service"), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] result, boolean compressed) {
                if (Utils.DEBUG) Log.d(TAG, "onRequestResult: Subscribed to service calls");
            }
        });

        send(new SubscribeEventsRequest("lovelace_updated"), new IResultRequestListener.Stub() {
            public void onRequestResult(boolean success, byte[] result, boolean compressed) {
                if (Utils.DEBUG) Log.d(TAG, "onRequestResult: Subscribed to lovelace updates");
            }
        });
    }

    /**
     * Runs at most one queued action per call and is entered again after every result frame, so
     * the reply to one action's service call starts the next. Example with the queue [a, b]: the
     * first call removes a and sends its command; the call that follows a's reply removes b, sends
     * loadStates and then b's command; later calls find the queue empty and fire
     * onActionsExecuteFinished, possibly more than once.
     */
    private void handleActionsQueue() {
        // The action depends on the Entity's type, so nothing runs until entities are loaded. The
        // queue stays intact and is retried when loadStates succeeds.
        synchronized (mEntityMap) {
            if (mEntityMap.isEmpty()) {
                Log.e(TAG, "handleActionsQueue: entity map not fill yet. Postponing the execution");
                return;
            }
        }

        // An empty queue means the batch is done, so the listener is told at once.
        synchronized (mActionsQueue) {
            if (mActionsQueue.isEmpty()) {
                Log.e(TAG, "handleActionsQueue: no actions to execute");
                if (mCallback != null) {
                    if (Utils.DEBUG)
                        Log.d(TAG, "handleActionsQueue: start sending callback");
                    mCallback.onActionsExecuteFinished();
                    if (Utils.DEBUG)
                        Log.d(TAG, "handleActionsQueue: end sending callback");
                } else {
                    Log.e(TAG, "handleActionsQueue: null callback");
                }
                return;
            } else {
                if (Utils.DEBUG)
                    Log.d(TAG, "handleActionsQueue: size queue = " + mActionsQueue.size());
            }
        }

        // The removal from the queue happens on the worker thread, so the queue is checked again
        // there. If another posted run emptied it in the meantime, the listener is told, the key
        // stays empty and getEntityByID returns null below.
        mHandler.post(() -> {
            String key = "";

            synchronized (mActionsQueue) {
                if (!mActionsQueue.isEmpty()) {
                    key = mActionsQueue.get(0);
                    mActionsQueue.remove(0);

                    //If we have no more actions to wait for, retrieve the new states
                    if (mActionsQueue.isEmpty()) {
                        if (Utils.DEBUG)
                            Log.d(TAG, "handleActionsQueue: actions queue is empty, retrieving new states");
                        loadStates();
                    }
                }
                else {
                    if (Utils.DEBUG)
                        Log.d(TAG, "handleActionsQueue: actions queue is empty, sending execute callback");

                    if (mCallback != null) {
                        mCallback.onActionsExecuteFinished();
                    }
                }
            }

            // An empty or unknown key is dropped here and no command is sent for it.
            Entity entity = getEntityByID(key);
            if (entity == null) {
                Log.e(TAG, "handleActionsQueue: couldn't find entity with id = " + key);
                return;
            }

            if (Utils.DEBUG)
                Log.d(TAG, "handleActionsQueue: sending command for entity = " + entity.toString());

            //call entity.applyType to make sure proper data is on the entity
            entity.applyType();

            // Scenes and scripts are turned on and automations triggered without looking at their
            // current state.
            if (entity.isScene()) {
                send(new ServiceRequest("scene", "turn_on", entity.id), null);

                runOnUiThread(() -> {
                    mToast.setText("Turning on scene: " + entity.getFriendlyName());
                    mToast.show();
                    Utils.vibrateUI(mContext);
                });
            } else if (entity.isScript()) {
                send(new ServiceRequest("script", "turn_on", entity.id), null);

                runOnUiThread(() -> {
                    mToast.setText("Turning on script: " + entity.getFriendlyName());
                    mToast.show();
                    Utils.vibrateUI(mContext);
                });
            } else if (entity.isAutomation()) {
                send(new ServiceRequest("automation", "trigger", entity.id), null);

                runOnUiThread(() -> {
                    mToast.setText("Triggering automation: " + entity.getFriendlyName());
                    mToast.show();
                    Utils.vibrateUI(mContext);
                });
            } else if (entity.type == EntityType.SWITCH) { //Not a scene but a switch
                // The target is the opposite of the current state. If the current state equals the
                // entity's on-state, turnOn is false and the switch is turned off; any other
                // state, including an unavailable one, turns it on.
                final boolean turnOn = !entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

                runOnUiThread(() -> {
                    mToast.setText("Switching " + entity.getFriendlyName() +
                            " " + (turnOn ? "ON" : "OFF"));
                    mToast.show();
                    Utils.vibrateUI(mContext);
                });
                send(new ToggleRequest(entity, turnOn), null);
            } else if (entity.type == EntityType.COVER) {
                // Only a state of open, in any letter case, closes the cover; every other state,
                // such as closed or opening, sends open_cover.
                if (entity.getCurrentState().equalsIgnoreCase("open")) {
                    send(new ToggleRequest(entity, "close_cover"), null);

                    runOnUiThread(() -> {
                        mToast.setText("Closing " + entity.getFriendlyName());
                        mToast.show();
                        Utils.vibrateUI(mContext);
                    });
                }
                else {
                    send(new ToggleRequest(entity, "open_cover"), null);

                    runOnUiThread(() -> {
                        mToast.setText("Opening " + entity.getFriendlyName());
                        mToast.show();
                        Utils.vibrateUI(mContext);
                    });
                }
            }
            else { //Unsupported type Reload the Entity list
                // Types without a mapped command only refresh the entity list.
                loadStates();
            }
        });
    }

    /**
     * Posts to the main looper. The toast and vibration calls in handleActionsQueue go through
     * here because they are made from the worker thread.
     */
    private void runOnUiThread(final Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Called when the server sends auth_required. An empty stored password returns without
     * touching the state, so the session stays unauthenticated. The compareAndSet lets only one
     * auth request out per session, and a failed send rolls the state back so a later
     * auth_required can try again.
     */
    private void authenticate() {
        if (Utils.DEBUG)
            Log.d(TAG, "authenticate: mAuthenticationState = " + mAuthenticationState.get());

        String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
        if (TextUtils.isEmpty(password)) {
            Log.e(TAG, "authenticate: null or empty password");
            return;
        }

        boolean tokenAuth = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
        if (Utils.DEBUG)
            Log.d(TAG, "authenticate: tokenAuth = " + tokenAuth);

        if (!mAuthenticationState.compareAndSet(Constants.AUTH_STATE_NOT_AUTHENTICATED, Constants.AUTH_STATE_AUTHENTICATING)) {
            // Already authenticating or authenticated
            return;
        }

        // Token mode sends AuthTokenRequest and password mode sends AuthRequest; send lets both
        // through while the session is not yet authenticated.
        boolean res = send(tokenAuth ? new AuthTokenRequest(password) : new AuthRequest(password), null);
        if (!res) {
            Log.e(TAG, "authenticate: failed to send auth request");
            mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
        }
    }

    /**
     * Returns true when it takes over the post-login steps. In token mode with the temporary-key
     * flag set, it asks for a long-lived token, and only the reply runs subscribeEvents,
     * loadStates, checkConfiguration and onWebsocketConnected. A false result tells the auth_ok
     * branch to run those steps itself.
     */
    private boolean requestPermanentToken() {
        boolean tokenAuth = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
        boolean needsToken = Utils.getSharedBooleanValue(mContext, "ha_server_temporary_key", false);
        boolean result = false;

        if (tokenAuth && needsToken) {
            if (Utils.DEBUG)
                Log.d(TAG, "requestPermanentToken: need to request permanent token");

            send(new PermanentTokenRequest(), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] buffer, boolean compressed) {
                    String response = Utils.getDecompressedText(buffer, compressed);

                    // If the parsed result is null the method stops here, and none of the
                    // post-login steps run for this session.
                    Object res = Utils.getObjectResultFromString(response);

                    if (res == null) {
                        Log.e(TAG, "requestPermanentToken: null result");
                        return;
                    }

                    Log.e(TAG, "requestPermanentToken: " + success);

                    // The new token replaces the stored password and the temporary flag is
                    // cleared, so the next connection authenticates with the token and skips this
                    // exchange.
                    Utils.setSharedBooleanValue(mContext, "ha_server_temporary_key", false);
                    Utils.setSharedValue(mContext, "ha_server_password_key", res.toString());

                    // This runs on the worker thread after the token reply, still inside the same
                    // authenticated session.
                    subscribeEvents();
                    loadStates();
                    checkConfiguration();

                    if (mCallback != null) {
                        mCallback.onWebsocketConnected();
                    }
                }
            });

            result = true;
        }
        else {
            Log.e(TAG, "requestPermanentToken: no permanent token required");
        }

        return result;
    }

    /**
     * Does nothing unless the session is authenticated. Otherwise it fetches all states and merges
     * them into mEntityMap under that map's lock.
     */
    @Override
    public void loadStates() {
        if (mAuthenticationState.get() != Constants.AUTH_STATE_AUTHENTICATED) {
            //no authentication happened yet
            Log.e(TAG, "loadStates: not authenticated");
            return;
        }

        send(new StatesRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] raw, boolean compressed) {
                String result = Utils.getDecompressedText(raw, compressed);

                Object res = Utils.getObjectResultFromString(result);

                if (res == null) {
                    Log.e(TAG, "onRequestResult: null result");
                    return;
                }

                boolean unavailable = false;

                // The extractor fills the shared map in place, and its boolean result decides
                // whether the listeners below are told.
                synchronized (mEntityMap) {
                    unavailable = HassUtils.extractEntitiesFromStateResult(res, mEntityMap);
                    if (Utils.DEBUG)
                        Log.e(TAG, "loadStates: have entities = " + mEntityMap.size());
                }

                if (Utils.DEBUG)
                    Log.e(TAG, "loadStates: extracted = " + unavailable + " success = " + success);

                // Both the server's success flag and the extractor's result must be true before
                // onEntitiesAvailable fires and queued actions resume.
                if (success && unavailable) {
                    if (mCallback != null) {
                        mCallback.onEntitiesAvailable();
                    }

                    //Trigger the actions queue execution
                    handleActionsQueue();
                }
            }
        });
    }

    /**
     * Only logs. The session is driven by the server's first frame, auth_required, which onMessage
     * handles.
     */
    @Override
    public void onOpen(final WebSocket webSocket, final Response response) {
        if (response == null) {
            Log.e(TAG, "onOpen: called");
            return;
        }
        Log.e(TAG, "onOpen: response = " + response.toString());
    }

    /**
     * Dispatches each text frame by its type field and ignores unknown types. Any throwable from
     * parsing or handling is caught and logged at the end, so a bad frame does not reach OkHttp.
     */
    @Override
    public void onMessage(final WebSocket webSocket, final String text) {

        // Logs long frames in slices of 3000 characters. Example at length 7500: the loop logs 0
        // to 3000 and 3000 to 6000 and exits at i = 9000, and the last line logs the final 1500
        // characters from 6000. At length 6000 the loop logs 0 to 3000 and the last line logs the
        // remaining 3000.
        if (Utils.DEBUG) {
            if (text.length() > 3000) {
                int msgCounter = 0;
                int i = Math.min(3000, text.length());
                for (; i < text.length(); i += 3000) {
                    Log.d(TAG, "onMessage: message " + msgCounter +
                            " = " + text.substring(i - 3000, i));
                    msgCounter++;
                }
                Log.d(TAG, "onMessage: message " + msgCounter +
                        " = " + text.substring(i - 3000));
            } else {
                Log.d(TAG, "onMessage: message = " + text);
            }
        }

        try {
            final Ason message = new Ason(text);

            final String type = message.getString("type", "");

            switch (type) {
                case "auth_required":
                    if (Utils.DEBUG)
                        Log.d(TAG, "Authenticating...");

                    // The version is stored here as well as on auth_ok, so it is kept even when
                    // authentication later fails.
                    try {
                        if (message.has("ha_version")) {
                            String version = message.getString("ha_version");
                            Utils.setSharedValue(mContext, "SETTING_KEY_HA_VERSION", version);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessage: exception retrieving ha version = " + ex.toString());
                    }

                    authenticate();
                    break;
                case "auth_invalid":
                    // An invalid login switches the stored mode to token authentication and marks
                    // the key as temporary, so the next auth_ok runs requestPermanentToken. The
                    // reconnect happens only when this session used password mode; after a
                    // rejected token the socket is left as it is.
                    Log.e(TAG, "Authentication AUTH_INVALID_STR!");
                    boolean wasToken = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
                    Utils.setSharedBooleanValue(mContext, "has_server_token_access", true);
                    Utils.setSharedBooleanValue(mContext, "ha_server_temporary_key", true);

                    //Reconnect, unless token mode was already refused
                    if (!wasToken) {
                        // disconnect has to come first: it clears mConnecting, and without that
                        // connectServer would refuse.
                        disconnect();
                        connectServer();
                    }
                    break;
                case "auth_failed":
                    Log.e(TAG, "Authentication failed!");
                    // Resets the state so a later auth_required can start authenticate again.
                    mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
                    if (mCallback != null) {
                        mCallback.onWebsocketDisconnected();
                    }
                    break;
                case "auth_ok":
                    if (Utils.DEBUG)
                        Log.d(TAG, "Authenticated.");
                    // Must be set before the steps below, because send rejects every non-auth
                    // request until the state is AUTHENTICATED.
                    mAuthenticationState.set(Constants.AUTH_STATE_AUTHENTICATED);

                    //Save HA Version
                    try {
                        if (message.has("ha_version")) {
                            String version = message.getString("ha_version");
                            Utils.setSharedValue(mContext, "SETTING_KEY_HA_VERSION", version);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessage: exception retrieving ha version = " + ex.toString());
                    }

                    // requestPermanentToken returns true when its own reply will run these steps,
                    // which keeps them from running twice.
                    if (!requestPermanentToken()) { //No permanent token request is required
                        /*
                         * Subscribe to Home Assistant events
                         */
                        subscribeEvents();

                        //load the states
                        loadStates();

                        //Check the configuration
                        checkConfiguration();

                        if (mCallback != null) {
                            mCallback.onWebsocketConnected();
                        }
                    }

                    break;
                case "result":
                    // Matches the frame to the listener stored under its id. The listener runs on
                    // the worker thread and receives the whole frame through Utils.compress, not
                    // just its result field.
                    RequestResult mRequestResult = null;
                    try {
                        mRequestResult = Ason.deserialize(message, RequestResult.class);
                        Log.d(TAG,
                                String.format("Request %1$d %2$s\nResult: %3$s\nError : %4$s",
                                        mRequestResult.id, (mRequestResult.success) ? "successful" : "failed",
                                        (mRequestResult.result != null && mRequestResult.result.getClass().isArray()) ? Arrays.toString(mRequestResult.result.getClass().getClasses()) : ""
                                        , mRequestResult.error));
                    } catch (Exception ex) {
                        Log.e(TAG, "onMessage: exception = " + ex.toString());
                    }

                    // Fallback for when deserialization fails: the id and the success flag are
                    // read straight from the JSON.
                    if (mRequestResult == null) {
                        Log.e(TAG, "onMessage: null request resource");
                        if (Utils.DEBUG) {
                            Log.d(TAG, "onMessage: trying to retrieve JSON");
                        }

                        int id = message.getInt("id");
                        final boolean success = message.getBool("success");

                        // Id 0 is skipped because the counter never issues it.
                        if (id != 0) {
                            final IResultRequestListener listener;

                            synchronized (mRequests) {
                                listener = mRequests.get(id);

                                mRequests.remove(id);
                                if (Utils.DEBUG) {
                                    Log.d(TAG, "removing mRequest with id = " + id);
                                }
                            }

                            // The listener is read and removed under the lock and then run on
                            // mHandler, so its work happens outside the socket callback.
                            mHandler.post(() -> {
                                if (listener != null) {
                                    try {
                                        listener.onRequestResult(success, Utils.compress(text), false);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // Every result frame, matched or not, moves the action queue on by one
                        // step.
                        handleActionsQueue();
                    } else {
                        synchronized (mRequests) {
                            // The reference is taken before the entry is removed, so removing it
                            // right after posting does not affect the posted callback.
                            final IResultRequestListener listener = mRequests.get(mRequestResult.id);
                            final boolean success = mRequestResult.success;
                            mHandler.post(() -> {
                                if (listener != null) {
                                    try {
                                        listener.onRequestResult(success, Utils.compress(text), false);
                                    } catch (Exception ex) {
                                        Log.e(TAG, "exception = " + ex.toString());
                                    }
                                }
                            });
                            mRequests.remove(mRequestResult.id);
                            if (Utils.DEBUG) {
                                Log.d(TAG, "removing mRequest with id = " + mRequestResult.id);
                                Log.d(TAG, "mRequests size is now = " + mRequests.size());
                            }
                        }

                        handleActionsQueue();
                    }
                    break;

                case "event":
                    // The event payload is deserialized again from the raw text, and its
                    // event_type chooses how it is handled.
                    final EventResult event = Ason.deserialize(new Ason(text), EventResult.class);

                    /*
                     * Update listeners
                     */
                    if ("lovelace_updated".equals(event.event.event_type)) {
                        if (mCallback != null) {
                            mCallback.onLovelaceConfigurationChanged();
                        }
                    } else if ("call_service".equals(event.event.event_type)) {
                        // Only mqtt publish service calls are forwarded, as topic and payload.
                        // payload wins over payload_template, and a call with neither forwards an
                        // empty string. A missing domain, service or topic key throws and ends in
                        // the outer catch.
                        final JSONObject mobileBus = new JSONObject(text)
                                .getJSONObject("event")
                                .getJSONObject("data");
                        if ("mqtt".equals(mobileBus.getString("domain")) &&
                                "publish".equals(mobileBus.getString("service"))) {
                            JSONObject serviceData = mobileBus.getJSONObject("service_data");
                            String topic = serviceData.getString("topic");
                            String messageContent = "";

                            //Either message content is in payload or payload_template
                            if (serviceData.has("payload")) {
                                messageContent = serviceData.getString("payload");
                            }
                            else if  (serviceData.has("payload_template")) {
                                messageContent = serviceData.getString("payload_template");
                            }

                            if (mCallback != null) {
                                mCallback.onMQTTTopicReceived(topic, messageContent);
                            }
                            else {
                                Log.e(TAG, "null mqtt topic callback");
                            }
                        }

                        // call_service events never update entities.
                        return;
                    }

                    // Reached by state_changed, lovelace_updated and any other event type; only
                    // call_service returns before this point.
                    synchronized (mEntityMap) {
                        HassUtils.updateEntityFromEventResult(event.event.data, mEntityMap);
                    }

                    /*
                     * Update listeners
                     */
                    if (mCallback != null) {
                        // Listeners get the raw frame text, not the parsed event.
                        mCallback.onEntityUpdated(text);
                    }
                    break;
            }

        } catch (Throwable ex) {
            Log.e(TAG, "Error in onMessage()", ex);
        }
    }

    /**
     * A normal close can pass through both onClosing and onClosed, so listeners may get
     * onWebsocketDisconnected twice. Both reset the flags so that a new connectServer call is
     * allowed.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.e(TAG, "onClosing: code = " + code + " reason = " + reason);
        mConnecting.set(false);
        mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
        if (mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }
    }
    
    /**
     * Repeats the onClosing reset. mHassSocket stays set here, so getAuthState depends on
     * mAuthenticationState being reset.
     */
    @Override
    public void onClosed(final WebSocket webSocket, final int code, final String reason) {
        Log.e(TAG, "onClosed: called(). Code = " + code + " reason = " + reason);
        mConnecting.set(false);
        mAuthenticationState.set(Constants.AUTH_STATE_NOT_AUTHENTICATED);
        if (mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }
    }

    /**
     * Unlike a close, a failure also drops mHassSocket through disconnect, so getAuthState reports
     * not authenticated and both send methods log a null socket until connectServer runs again.
     */
    @Override
    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        Log.e(TAG, "Error from onFailure()", t);
        disconnect();
        if (mCallback != null) {
            mCallback.onWebsocketDisconnected();
        }
    }

    /**
     * Scans the array and compares each entry as a string. A null or empty array gives false, and
     * an entry that cannot be read is skipped.
     */
    private boolean isComponentAvailable(final JSONArray jsonArray, final String component) {
        if (jsonArray == null || jsonArray.length() == 0) {
            Log.e(TAG, "isComponentAvailable: components is null");
            return false;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (component.equals(jsonArray.getString(i))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The reply handler stores the home coordinates, component flags, version and unit system,
     * then runs sendDeviceInfo and getCurrentUser. Any early return or parse failure skips those
     * two follow-ups.
     */
    private void checkConfiguration() {
        /*
         * Requests the server configuration and stores
         * the relevant settings.
         */
        send(new ConfigRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] rawMessage, boolean compressed) {
                String msg = Utils.getDecompressedText(rawMessage, compressed);

                if (Utils.DEBUG)
                    Log.d(TAG, "checkConfiguration = " + msg);

                try {
                    JSONObject jsonObject = new JSONObject(msg);

                    if (jsonObject.has("success")) {
                        boolean isSuccess = jsonObject.getBoolean("success");
                        if (isSuccess) {
                            if (jsonObject.has("result")) {
                                JSONObject mResult = jsonObject.getJSONObject("result");
                                if (mResult == null) {
                                    Log.e(TAG, "checkConfiguration: null result");
                                    return;
                                }

                                double lat = 0, lon = 0;

                                if (mResult.has("latitude")) {
                                    lat = mResult.getDouble("latitude");
                                }

                                if (mResult.has("longitude")) {
                                    lon = mResult.getDouble("longitude");
                                }

                                // Saved only when both are non-zero. For example, a latitude of 0
                                // with a longitude of 5 keeps whatever values were stored before.
                                if (lat != 0 && lon != 0) {
                                    //Save the home location
                                    Utils.setSharedValue(mContext, "VALUE_CONFIG_HOME_LAT", String.valueOf(lat));
                                    Utils.setSharedValue(mContext, "VALUE_CONFIG_HOME_LONG", String.valueOf(lon));
                                }

                                if (Utils.DEBUG)
                                    Log.d(TAG, "checkConfiguration: lat = " + lat + " long = " + lon);

                                //Check the available components
                                if (mResult.has("components")) {
                                    // Without components in the reply, the stored component flags
                                    // keep their earlier values.
                                    JSONArray components = mResult.getJSONArray("components");
                                    boolean hasShoppingList = isComponentAvailable(components, "shopping_list");
                                    Utils.setSharedBooleanValue(mContext, "SETTING_KEY_HAS_SHOPPING_LIST", hasShoppingList);

                                    boolean hasAPIComponent = isComponentAvailable(components, "api");
                                    Utils.setSharedBooleanValue(mContext, "SETTING_KEY_HAS_API_COMPONENT", hasAPIComponent);

                                    if (Utils.DEBUG)
                                        Log.d(TAG, "checkConfiguration: shopping_list = " + hasShoppingList +
                                                " api = " + hasAPIComponent);
                                }

                                // Without unit_system, nothing after this point runs, including
                                // sendDeviceInfo and getCurrentUser.
                                if (!mResult.has("unit_system")) {
                                    Log.e(TAG, "checkConfiguration: no unit system");
                                    return;
                                }

                                //Check unit system
                                JSONObject unitSystemObj = mResult.getJSONObject("unit_system");
                                if (unitSystemObj == null) {
                                    Log.e(TAG, "checkConfiguration: unit system is null");
                                    return;
                                }

                                // Each default applies on its own when the server omits that
                                // field; a unit system with only length set to mi stores mi, g, °C
                                // and L.
                                String lengthUnit = "km";
                                if (unitSystemObj.has("length")) {
                                    lengthUnit = unitSystemObj.getString("length");
                                }

                                String massUnit = "g";
                                if (unitSystemObj.has("mass")) {
                                    massUnit = unitSystemObj.getString("mass");
                                }

                                String temperatureUnit = "°C";
                                if (unitSystemObj.has("temperature")) {
                                    temperatureUnit = unitSystemObj.getString("temperature");
                                }

                                String volumeUnit = "L";
                                if (unitSystemObj.has("volume")) {
                                    volumeUnit = unitSystemObj.getString("volume");
                                }

                                if (Utils.DEBUG) {
                                    Log.d(TAG, "checkConfiguration: length = " + lengthUnit +
                                            " mass = " + massUnit + " temp = " + temperatureUnit +
                                            " volume = " + volumeUnit);
                                }

                                //Check version of HA
                                if (mResult.has("version")) {
                                    // Overwrites the version stored during authentication with the
                                    // config's version field.
                                    Utils.setSharedValue(mContext, "SETTING_KEY_HA_VERSION", mResult.getString("version"));
                                }

                                //Check external url
                                if (mResult.has("external_url")) {
                                    final String externalUrl = mResult.getString("external_url");
                                    Log.e(TAG, "checkConfiguration: external url = " + externalUrl);
                                }

                                // The units are written only after all four have been resolved.
                                Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_LENGTH", lengthUnit);
                                Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_MASS", massUnit);
                                Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", temperatureUnit);
                                Utils.setSharedValue(mContext, "SETTING_KEY_UNIT_VOLUME", volumeUnit);

                                //Send device information
                                sendDeviceInfo();
                                //Save the current user
                                getCurrentUser();
                            }
                        }
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "checkConfiguration: exception = " + ex.toString());
                }
            }
        });
    }

    /**
     * Stores the user's id and name when the reply has a result and success is true. A missing id
     * or name throws, is logged, and leaves the earlier values in place.
     */
    private void getCurrentUser() {
        send(new CurrentUserRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] raw, boolean compressed) {
                String msg = Utils.getDecompressedText(raw, compressed);

                if (Utils.DEBUG)
                    Log.d(TAG, "getCurrentUser: message = " + msg);

                try {
                    JSONObject jsonObject = new JSONObject(msg);

                    if (jsonObject.has("result") && jsonObject.getBoolean("success")) {
                        JSONObject result = jsonObject.getJSONObject("result");

                        String id = result.getString("id");
                        String name = result.getString("name");

                        Utils.setSharedValue(mContext, "setting_user_id", id);
                        Utils.setSharedValue(mContext, "setting_user_name", name);
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "getCurrentUser(): exception = " + ex.toString());
                }
            }
        });
    }

    /**
     * Registers or updates this device over plain HTTP, outside the socket. The first call POSTs a
     * registration, and once a response returns webhook_id the saved flag flips, so later calls
     * post update_registration to that webhook. Returns early when the mobile API flag is off or
     * no server URL is stored.
     */
    private void sendDeviceInfo() {
        try {
            if (!Utils.getMobileAPI(mContext)) {
                Log.e(TAG, "sendDeviceInfo: mobile app api not supported");
                return;
            }

            boolean mobileAppSaved = Utils.getSharedBooleanValue(mContext, "setting_key_mobile_app_saved", false);
            final String tracker_name = Utils.getTrackingName(mContext);
            JSONObject data = new JSONObject();
            String server = Utils.getServerURL(mContext);
            if (TextUtils.isEmpty(server)) {
                return;
            }

            // Stays Unknown if the package lookup fails.
            String versionName = "Unknown";
            try {
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            //Add mobile app page
            String requestURL;

            // The registration body carries app and device identity plus a push token from
            // FirebaseInstanceId; os_name and os_version both hold the release string.
            if (!mobileAppSaved) {
                requestURL = server + "/api/" + "mobile_app/registrations";

                data.put("app_id", mContext.getPackageName());
                data.put("app_name", "Ariela");
                data.put("app_version", versionName);
                data.put("device_name", tracker_name);
                data.put("manufacturer", Build.MANUFACTURER);
                data.put("model", Build.DEVICE);
                data.put("os_name", Build.VERSION.RELEASE);
                data.put("os_version", Build.VERSION.RELEASE);
                data.put("supports_encryption", false);

                JSONObject appData = new JSONObject();
                appData.put("push_token", FirebaseInstanceId.getInstance().getToken());
                appData.put("push_url", "https://push-relay.example/notification/");
                data.put("app_data", appData);
            } else {
                //Existing configuration update device information
                final String webhookId = Utils.getSharedStringValue(mContext, "setting_key_mobile_app_id", "");
                // Update requests go to the webhook id saved from the earlier registration
                // response.
                requestURL = server + "/api/" + "webhook/" + webhookId;

                data.put("type", "update_registration");
                JSONObject json = new JSONObject();
                json.put("app_version", versionName);
                json.put("device_name", tracker_name);
                json.put("manufacturer", Build.MANUFACTURER);
                json.put("model", Build.DEVICE);
                json.put("os_version", Build.VERSION.RELEASE);

                JSONObject appData = new JSONObject();
                appData.put("push_token", FirebaseInstanceId.getInstance().getToken());
                appData.put("push_url", "https://push-relay.example/notification/");
                json.put("app_data", appData);

                data.put("data", json);
            }

            boolean tokenAuth = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

            Request.Builder builder = new Request.Builder()
                    .url(requestURL)
                    .post(body);

            String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
            if (Utils.DEBUG)
                Log.d(TAG, "sendDeviceInfo: url = " + requestURL);

            // Password mode uses the x-ha-access header here rather than Basic credentials; token
            // mode uses Bearer, as on the socket.
            if (!tokenAuth) {
                builder.addHeader("x-ha-access", password);
            } else {
                final String credential = "Bearer " + password;
                builder.addHeader(AUTHORIZATION_TEXT, credential);
            }

            try {
                Request request = builder.build();
                // The call is asynchronous: its callback runs on an OkHttp thread and nothing here
                // waits for it.
                if (client != null)
                    client.newCall(request).enqueue(new Callback() {
                                                        @Override
                                                        public void onFailure(Call call, IOException e) {
                                                            Log.e(TAG,
                                                                    "sendDeviceInfo: failure = " + (e != null ? e.toString() : ""));
                                                        }

                                                        @Override
                                                        public void onResponse(Call call, Response response) throws IOException {
                                                            InputStream in = (response.body() == null) ? null : response.body().byteStream();

                                                            if (in == null) {
                                                                Log.e(TAG, "onResponse: null input");
                                                                return;
                                                            }

                                                            // Reads the body in 8192-byte chunks, and the stream
                                                            // is closed even when a read throws.
                                                            StringBuilder sb = new StringBuilder();
                                                            byte[] raw = new byte[8192];

                                                            try {
                                                                for (int len; (len = in.read(raw)) != -1; ) {
                                                                    sb.append(new String(raw, 0, len));
                                                                }
                                                            } finally {
                                                                in.close();
                                                            }
                                                            String msg = sb.toString();

                                                            if (Utils.DEBUG)
                                                                Log.d(TAG, "sendDeviceInfo: message = " + msg);

                                                            if (TextUtils.isEmpty(msg)) {
                                                                Log.e(TAG, "sendDeviceInfo: invalid response");
                                                                return;
                                                            }

                                                            //Retrieve the response
                                                            try {
                                                                JSONObject result = new JSONObject(msg);

                                                                // Only a response containing webhook_id updates the
                                                                // stored registration. remote_ui_url and
                                                                // cloudhook_url are set to empty strings when
                                                                // absent, so earlier values do not linger.
                                                                if (result.has("webhook_id")) {
                                                                    Utils.setSharedBooleanValue(mContext, "setting_key_mobile_app_saved", true);
                                                                    Utils.setSharedValue(mContext, "setting_key_mobile_app_id", result.getString("webhook_id"));
                                                                    Utils.setSharedValue(mContext, "setting_key_mobile_app_secret", result.getString("secret"));

                                                                    if (result.has("remote_ui_url")) {
                                                                        Utils.setSharedValue(mContext, "setting_key_mobile_app_remote_ui_url", result.getString("remote_ui_url"));
                                                                    } else {
                                                                        Utils.setSharedValue(mContext, "setting_key_mobile_app_remote_ui_url", "");
                                                                    }

                                                                    if (result.has("cloudhook_url")) {
                                                                        Utils.setSharedValue(mContext, "setting_key_mobile_app_cloudhook_url", result.getString("cloudhook_url"));
                                                                    } else {
                                                                        Utils.setSharedValue(mContext, "setting_key_mobile_app_cloudhook_url", "");
                                                                    }
                                                                }

                                                            } catch (JSONException ex) {
                                                                Log.e(TAG, "sendDeviceInfo: exception = " + ex.toString());
                                                            }
                                                        } //end response
                                                    }
                        );

            } catch (Exception ex) {
                Log.e(TAG, "sendDeviceInfo: exception = " + ex.toString());
            }

        } catch (JSONException ex) {
            Log.e(TAG, "sendDeviceInfo: json exception = " + ex.toString());
        } catch (IllegalStateException ex2) {
            Log.e(TAG, "sendDeviceInfo: ex = " + ex2.toString());
        }
    }

    /**
     * Raw-JSON counterpart of the typed send, and it does not check the auth state. It takes the
     * next id even when the socket is null, adds the id to the parsed message, and stores the
     * listener before sending so an immediate reply can find it. Example: with the counter at 5,
     * the message {"type":"ping"} goes out with id 6.
     */
    @Override
    public boolean send(final String message, final IResultRequestListener listener) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        final int id = mLastId.incrementAndGet();

        if (Utils.DEBUG)
            Log.d(TAG, "send: id = " + id + " message = " + message);

        if (mHassSocket != null) {
            if (listener != null) {
                synchronized (mRequests) {
                    mRequests.put(id, listener);
                }
            }

            boolean result = false;
            try {
                JSONObject root = new JSONObject(message);
                root.put(ID_TEXT, id);
                result = mHassSocket.send(root.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            //Remove listener if we cannot send the data
            if (!result && listener != null) {
                synchronized (mRequests) {
                    mRequests.remove(id);
                }
            }

            if (Utils.DEBUG)
                Log.d(TAG, "send: result = " + result + " request id = " + mLastId.get());

            return result;
        } else {
            Log.e(TAG, "send: null socket");
        }

        return false;
    }
}
