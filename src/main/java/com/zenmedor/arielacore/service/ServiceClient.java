/*
 * Binds to ArielaService and exposes its remote interface to the app, holding one client through
 * the static singleton. Service events arrive through an AIDL callback stub, which refreshes a
 * local entity map and posts each event to the registered listeners on the main looper. The first
 * listener added triggers binding, and removing the last one unregisters the stub and unbinds. The
 * client also fetches a Lovelace dashboard config, building one from the entity groups when the
 * server reply has no usable "result", and caches it until a config change or unbind clears it.
 */
package com.zenmedor.arielacore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IArielaService;
import com.zenmedor.arielacore.IArielaServiceCallback;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.LovelaceRequest;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenmedor.arielacore.common.Utils.DEBUG;
import static com.zenmedor.arielacore.common.Utils.makeTAG;

/**
 * A bound-service connection that mirrors the service's entities locally and forwards each
 * callback to all listeners. Most remote calls log and return a neutral value (false or
 * not-authenticated) when no service is bound or a RemoteException occurs.
 */
public class ServiceClient implements ServiceConnection {

    private static final String TAG = makeTAG(ServiceClient.class);
    /**
     * Created by getInstance and cleared by stopService, so the next getInstance with a context
     * builds a fresh, newly bound client.
     */
    private static ServiceClient sServiceClient = null;
    /**
     * Keyed by entity id, in the order the service listed the ids; the map itself is the lock for
     * every read and write.
     */
    private final Map<String, Entity> mEntityMap = new LinkedHashMap<>();
    /**
     * Guarded by synchronizing on the list itself; add and remove take that lock.
     */
    private final ArrayList<IServiceClientCallback> mCallbacks = new ArrayList<>();
    /**
     * Bound to the main looper, so every listener call posted through runOnUiThread runs on the
     * main thread whichever thread raised the event.
     */
    private final Handler mMainThreadHandler;
    private String mHomeString;
    private Context mContext;
    private IArielaService mService = null;
    /**
     * Registered with the service in onServiceConnected and removed in removeListener or
     * stopService. Its methods re-post events to mCallbacks through the main-thread handler.
     */
    private final IArielaServiceCallback mServiceCallback = new IArielaServiceCallback.Stub() {
        @Override
        public void onWebsocketConnected() {
            if (DEBUG) Log.d(TAG, "onWebsocketConnected");
            // The whole loop runs on the main thread under the lock, so listeners are called in
            // registration order.
            runOnUiThread(() -> {
                synchronized (mCallbacks) {
                    if (DEBUG)
                        Log.d(TAG, "onWebsocketConnected: callbacks size = " + mCallbacks.size());
                    for (IServiceClientCallback callback : mCallbacks) {
                        if (callback != null) {
                            callback.onWebsocketConnected();
                        }
                    }
                }
            });
        }

        @Override
        public void onWebsocketDisconnected() {
            if (DEBUG) Log.d(TAG, "onWebsocketDisconnected");
            synchronized (mCallbacks) {
                for (int i = 0; i < mCallbacks.size(); i++) {
                    IServiceClientCallback callback = mCallbacks.get(i);
                    // Each listener gets its own posted runnable; callback is captured per
                    // iteration, so a listener removed after posting still receives this event.
                    runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onWebsocketDisconnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onEntitiesAvailable() {
            if (DEBUG) Log.d(TAG, "onEntitiesAvailable");

            // Rebuilds the map from scratch: the ids come first, then each entity by a separate
            // service call. If any call throws, the catch below logs it and no listener is told.
            try {
                List<String> entitiesId = mService.getEntitiesIds();
                Log.e(TAG, "onEntitiesAvailable: size = " + entitiesId.size());
                synchronized (mEntityMap) {
                    // Clearing first drops entities the service no longer lists; an id whose
                    // entity comes back null is left out rather than stored as null.
                    mEntityMap.clear();

                    for (String id : entitiesId) {
                        Entity entity = mService.getEntityById(id);
                        if (entity != null) {
                            mEntityMap.put(id, entity);
                        }
                    }
                }

                synchronized (mCallbacks) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        IServiceClientCallback callback = mCallbacks.get(i);
                        runOnUiThread(() -> {
                            if (callback != null) {
                                // The live map is passed, not a copy, so receivers see later
                                // changes made to it. The lock keeps the worker from changing it
                                // while a receiver reads it.
                                synchronized (mEntityMap) {
                                    callback.onEntitiesAvailable(mEntityMap);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onEntitiesAvailable: exception = " + e.toString());
            }
        }

        // The json is parsed into an EventResult, and its event data is applied to the shared map
        // under the map's lock. The entity handed back then gets its type and default icon set
        // before being passed to listeners.
        @Override
        public void onEntityUpdated(String json) {

            Entity updatedEntity;
            EventResult eventResult = Ason.deserialize(new Ason(json), EventResult.class);
            synchronized (mEntityMap) {
                updatedEntity = HassUtils.updateEntityFromEventResult(eventResult.event.data, mEntityMap);
            }
            // A null result means the event changed nothing the client reports, so no listener
            // call is made.
            if (updatedEntity != null) {
                if (DEBUG) Log.d(TAG, "onEntityUpdated: updated = " + updatedEntity.toString());
                updatedEntity.applyType();
                HassUtils.applyDefaultIcon(updatedEntity);
                synchronized (mCallbacks) {
                    runOnUiThread(() -> {
                        for (int i = 0; i < mCallbacks.size(); i++) {
                            IServiceClientCallback callback = mCallbacks.get(i);
                            if (callback != null) {
                                callback.onEntityUpdated(updatedEntity);
                            }
                        }
                    });
                }
            }
        }

        // Returns the class log tag as this callback's identifier string.
        @Override
        public String getID() {
            return TAG;
        }

        // Unlike the other events, listeners are walked from last to first, so the posted calls
        // run in reverse registration order.
        @Override
        public void onSwitchServerEvent() {
            synchronized (mCallbacks) {
                for (int i = mCallbacks.size() - 1; i >= 0; i--) {
                    IServiceClientCallback callback = mCallbacks.get(i);
                    if (callback != null) {
                        runOnUiThread(callback::onSwitchServerEvent);
                    }
                }
            }
        }

        @Override
        public void onLovelaceConfigurationChanged() {
            // The cached config is stale now; listeners reloading it get the server's new one.
            clearCurrentLovelaceData();
            synchronized (mCallbacks) {
                runOnUiThread(() -> {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        IServiceClientCallback callback = mCallbacks.get(i);
                        if (callback != null) {
                            callback.onLovelaceConfigurationChanged();
                        }
                    }
                });
            }
        }
    };
    /**
     * Cached dashboard config; null means the next getLovelaceConfig must fetch it again. Cleared
     * on config change, when the last listener is removed and in stopService.
     */
    private JSONObject mLovelaceConfig = null;

    /**
     * Binding starts as soon as the client is built; onServiceConnected runs later, once the
     * system delivers the binder. The application context is kept, so an Activity passed in is not
     * held.
     */
    public ServiceClient(Context applicationContext) {
        mContext = applicationContext.getApplicationContext();
        Intent intent = new Intent(mContext, ArielaService.class);
        if (!mContext.bindService(intent, this,
                Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind to ArielaService");
        }
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null context returns the current instance, which may itself be null. Otherwise the first
     * call creates the client; later calls ignore their context.
     */
    public static ServiceClient getInstance(Context context) {

        if (context == null) return sServiceClient;

        if (sServiceClient == null) {
            sServiceClient = new ServiceClient(context);
        }

        return sServiceClient;
    }

    /**
     * Does nothing if the handler is null, so the runnable is then dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        if (mMainThreadHandler != null) {
            mMainThreadHandler.post(runnable);
        }
    }

    /**
     * Runs on the main thread, so registration is ordered with the posted event calls. A listener
     * already in the list is not added twice. If the service is bound the listener is told at
     * once; otherwise it binds again, and the listener hears of the connection from
     * onServiceConnected's loop.
     */
    public void addListener(IServiceClientCallback callback) {

        runOnUiThread(() -> {
            if (mContext == null) {
                Log.e(TAG, "addListener: null context");
                return;
            }

            synchronized (mCallbacks) {
                if (!mCallbacks.contains(callback)) {
                    mCallbacks.add(callback);
                }
            }

            if (mService == null && mContext != null) {
                Intent intent = new Intent(mContext, ArielaService.class);
                // Passes the singleton as the connection, which is this object as long as it is
                // the current instance.
                if (!mContext.bindService(intent, sServiceClient,
                        Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "Could not bind to ArielaService");
                }
            } else {
                if (callback != null) {
                    callback.onServiceConnected();
                }
            }

        });
    }

    /**
     * Removing the last listener tears down the link: the stub is unregistered, the service
     * unbound, and the cached config dropped. The entity map is kept, so getEntities still returns
     * the old entities until stopService clears them.
     */
    public void removeListener(IServiceClientCallback callback) {

        boolean shouldDisconnect;
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
            shouldDisconnect = mCallbacks.isEmpty();

            if (DEBUG)
                Log.d(TAG, "removeListener: number of clients = " + mCallbacks.size());
        }

        if (shouldDisconnect && mService != null) {
            try {
                mService.removeListener(mServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "removeListener: remote exception = " + e.toString());
            }

            mContext.unbindService(this);
            mService = null;
            mLovelaceConfig = null;
        }

    }

    /**
     * Falls back to AUTH_STATE_NOT_AUTHENTICATED both when no service is bound and when the remote
     * call fails.
     */
    public int getAuthState() {
        if (mService == null) {
            Log.e(TAG, "getAuthState: null service");
            return Constants.AUTH_STATE_NOT_AUTHENTICATED;
        }

        try {
            return mService.getAuthState();
        } catch (RemoteException e) {
            Log.e(TAG, "getAuthState: remote exception = " + e.toString());
        }

        return Constants.AUTH_STATE_NOT_AUTHENTICATED;
    }

    /**
     * True only when a service is bound and reports AUTH_STATE_AUTHENTICATED; a remote failure
     * counts as not authenticated through getAuthState's fallback.
     */
    public boolean isAuthenticated() {
        if (mService == null) {
            Log.e(TAG, "isAuthenticated: null service");
            return false;
        }

        return getAuthState() == Constants.AUTH_STATE_AUTHENTICATED;
    }

    /**
     * The request crosses the process boundary as its Ason JSON string. The reply comes back later
     * through requestListener, and the return value only tells whether the service accepted the
     * send.
     */
    public boolean send(HassRequest request, IResultRequestListener requestListener) {
        if (mService == null) {
            Log.e(TAG, "send: null service");
            return false;
        }

        try {
            return mService.send(request.toAson().toString(), requestListener);
        } catch (RemoteException e) {
            Log.e(TAG, "send: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Returns the service's answer, or false when nothing is bound or the call fails; the retry in
     * onServiceConnected uses the same remote call.
     */
    public boolean connectServer() {
        if (mService == null) {
            Log.e(TAG, "connectServer: null service");
            return false;
        }

        try {
            return mService.connectServer();
        } catch (RemoteException e) {
            Log.e(TAG, "connectServer: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while the binder thread
     * rebuilds the map.
     */
    public Map<String, Entity> getEntities() {

        Map<String, Entity> clonedMap;
        synchronized (mEntityMap) {
            clonedMap = new LinkedHashMap<>(mEntityMap);
        }

        // With an empty copy the caller still gets the empty map now; the refreshed entities
        // arrive later through onEntitiesAvailable.
        if (clonedMap.isEmpty() && mService != null) {
            try {
                mService.refreshEntities();
            } catch (RemoteException e) {
                Log.e(TAG, "getEntities: exception = " + e.toString());
            }
        }

        return clonedMap;
    }

    /**
     * Reads the live map, so the result is whatever the last rebuild or update stored, or null for
     * an unknown id.
     */
    public Entity getEntityById(String entityId) {
        synchronized (mEntityMap) {
            return mEntityMap.get(entityId);
        }
    }

    /**
     * No result is returned; the outcome shows up later through onSwitchServerEvent.
     */
    public void switchServer() {
        if (mService == null) {
            Log.e(TAG, "switchServer: null service");
            return;
        }

        try {
            mService.switchServer();
        } catch (RemoteException e) {
            Log.e(TAG, "switchServer: remote exception = " + e.toString());
        }
    }

    /**
     * Passes the flag and addon code straight through; false means no service, a remote failure,
     * or the service's own refusal.
     */
    public boolean enableServiceAddon(boolean enable, int addon) {
        if (mService == null) {
            Log.e(TAG, "enableServiceAddon: null service");
            return false;
        }

        try {
            return mService.enableServiceAddon(enable, addon);
        } catch (RemoteException e) {
            Log.e(TAG, "enableServiceAddon: remote exception = " + e.toString());
        }

        return false;
    }

    /**
     * Same pass-through as enableServiceAddon, with the extra sub-addon code.
     */
    public boolean enableServiceSubAddon(boolean enable, int addon, int subAddon) {
        if (mService == null) {
            Log.e(TAG, "enableServiceSubAddon: null service");
            return false;
        }

        try {
            return mService.enableServiceSubAddon(enable, addon, subAddon);
        } catch (RemoteException e) {
            Log.e(TAG, "enableServiceSubAddon: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Asks the service to reload; new data reaches this client through onEntitiesAvailable, not
     * through this return value.
     */
    public boolean refreshEntities() {
        if (mService == null) {
            Log.e(TAG, "refreshEntities: null service");
            return false;
        }

        try {
            return mService.refreshEntities();
        } catch (RemoteException e) {
            Log.e(TAG, "refreshEntities: remote exception = " + e.toString());
        }
        return false;
    }

    /**
     * Full shutdown: listeners are dropped first so no later event reaches them, then the service
     * is told to stop and unbound, and all cached state is cleared.
     */
    public void stopService() {

        synchronized (mCallbacks) {
            mCallbacks.clear();
        }

        if (mService != null) {

            try {
                mService.removeListener(mServiceCallback);
                mService.stopService();
            } catch (RemoteException e) {
                Log.e(TAG, "removeListener: remote exception = " + e.toString());
            }
            mContext.unbindService(this);
            mService = null;
        }

        clearCurrentLovelaceData();

        synchronized (mEntityMap) {
            mEntityMap.clear();
        }

        // With the context and the singleton both null, a later getInstance with a context builds
        // and binds a new client.
        mContext = null;
        sServiceClient = null;
    }

    /**
     * Adds one "entities" card listing the ids of a single category. An empty or null list adds no
     * card, so categories with no members leave no empty box.
     */
    private void updateViewFromList(JSONArray cards, List<Entity> entities,
                                    String titleHeader, boolean isToggle) {

        if (entities == null || entities.isEmpty()) return;

        JSONArray entitiesArray = new JSONArray();
        for (Entity entity : entities) {
            entitiesArray.put(entity.id);
        }

        JSONObject entitiesCard = new JSONObject();
        try {
            entitiesCard.put("type", "entities");
            entitiesCard.put("entities", entitiesArray);
            entitiesCard.put("title", titleHeader);
            entitiesCard.put("show_header_toggle", isToggle);

            cards.put(entitiesCard);
        } catch (JSONException e) {
            Log.e(TAG, "updateViewFromList: exception = " + e.toString());
        }
    }

    /**
     * Same card with the header toggle off; only the Switch and Light cards turn it on.
     */
    private void updateViewFromList(JSONArray cards, List<Entity> entities, String titleHeader) {
        updateViewFromList(cards, entities, titleHeader, false);
    }

    /**
     * Builds a dashboard config locally with one view per group name found in the entities.
     * setHomeString must already have been called, because mHomeString is compared against each
     * group name. A JSONException in one group logs and skips only that view.
     */
    private JSONObject createLovelaceConfig(String hand_management) {
        JSONObject lovelaceConfig = new JSONObject();

        // Uses getEntities' copy, so building the views does not hold the map lock.
        Map<String, Entity> ents = getEntities();
        List<String> groups = new ArrayList<>();
        HassUtils.extractGroupsName(ents, groups);

        JSONArray viewsArray = new JSONArray();

        for (int k = 0; k < groups.size(); k++) {
            JSONObject viewConfig = new JSONObject();
            JSONArray cards = new JSONArray();
            try {
                Entity entity = ents.get("group." + groups.get(k));
                // Starting title: hand_management only for "default_view" with no
                // "group.default_view" entity, otherwise empty until a group entity is found.
                String groupTitle = "default_view".equals(groups.get(k)) && entity == null ? hand_management : "";
                String groupIcon = "";

                if (entity != null) {
                    boolean shouldCheckDefaultView = "default_view".equals(groups.get(k));
                    // Title rules: default_view uses the friendly name unless it is empty or
                    // literally "default_view", else hand_management. Other groups use the
                    // friendly name, else the group name capitalised, so "kitchen" becomes
                    // "Kitchen".
                    groupTitle = shouldCheckDefaultView
                            ? (!TextUtils.isEmpty(entity.getFriendlyName())
                            && !"default_view".equals(entity.getFriendlyName())
                            ? entity.getFriendlyName() : hand_management)
                            : !TextUtils.isEmpty(entity.getFriendlyName())
                            ? entity.getFriendlyName() : groups.get(k).substring(0, 1).toUpperCase() + groups.get(k).substring(1);
                    // The group entity's icon attribute becomes the view icon; without it the view
                    // gets an empty string.
                    if (entity.attributes != null && entity.attributes.has("icon")) {
                        groupIcon = entity.attributes.getString("icon");
                    }
                }

                List<Pair<Entity, List<Entity>>> output = new ArrayList<>();

                String groupName = groups.get(k);
                // The home group is expanded through extractGroups, every other group through
                // extractGroupEntities.
                if (mHomeString.equals(groupName)) {
                    HassUtils.extractGroups(groupName, ents, output, true, true);
                } else {
                    HassUtils.extractGroupEntities(groupName, ents, output);
                }

                List<Entity> switches = new ArrayList<>();
                List<Entity> scripts = new ArrayList<>();
                List<Entity> lights = new ArrayList<>();
                List<Entity> input_booleans = new ArrayList<>();
                List<Entity> input_numbers = new ArrayList<>();
                List<Entity> input_date_times = new ArrayList<>();
                List<Entity> scenes = new ArrayList<>();
                List<Entity> covers = new ArrayList<>();
                List<Entity> input_select = new ArrayList<>();
                List<Entity> input_text = new ArrayList<>();
                List<Entity> people = new ArrayList<>();
                JSONArray badges = new JSONArray();
                List<Entity> members = new ArrayList<>();
                // Flattens all member lists and drops repeats, so an entity in two subgroups gets
                // one card or slot.
                for (Pair<Entity, List<Entity>> group : output)
                    for (Entity member : group.second)
                        if (!members.contains(member)) members.add(member);
                // Climate, media, camera, weather, alarm-panel and plant entities each get their
                // own card at once. The others are gathered by category and added after the loop,
                // so single-entity cards come before all list cards.
                for (Entity e : members) {
                    JSONObject entityCard = new JSONObject();
                    switch (e.type) {
                        case CLIMATE:
                            entityCard.put("type", "thermostat");
                            entityCard.put("entity", e.id);
                            cards.put(entityCard);
                            break;
                        case MEDIA_PLAYER:
                            entityCard.put("type", "media-control");
                            entityCard.put("entity", e.id);
                            cards.put(entityCard);
                            break;
                        case CAMERA:
                            entityCard.put("type", "picture-entity");
                            entityCard.put("entity", e.id);
                            cards.put(entityCard);
                            break;
                        case WEATHER:
                            entityCard.put("type", "weather-forecast");
                            entityCard.put("entity", e.id);
                            cards.put(entityCard);
                            break;
                        case COVER:
                            covers.add(e);
                            break;
                        case SWITCH:
                            // These checks run in order and the first match wins; a switch-type
                            // entity matching none of them is dropped without a log.
                            if (e.isLight()) {
                                lights.add(e);
                            } else if (e.isSwitch()) {
                                switches.add(e);
                            } else if (e.isScript()) {
                                scripts.add(e);
                            } else if (e.isInputBoolean()) {
                                input_booleans.add(e);
                            }
                            break;
                        case INPUT_TEXT:
                            input_text.add(e);
                            break;
                        case INPUT_SELECT:
                            input_select.add(e);
                            break;
                        case INPUT_NUMBER:
                            input_numbers.add(e);
                            break;
                        case SCENE:
                            scenes.add(e);
                            break;
                        // Sensors go into the view's badge row as bare ids rather than cards.
                        // Entities matching no check are only logged.
                        default:
                            if (e.isInputDateTime()) {
                                input_date_times.add(e);
                            } else if (e.isSensor()) {
                                badges.put(e.id);
                            } else if (e.isPerson()) {
                                people.add(e);
                            } else if (e.isAlarmPanel()) {
                                entityCard.put("type", "alarm-panel");
                                entityCard.put("entity", e.id);
                                cards.put(entityCard);
                            } else if (e.isPlant()) {
                                entityCard.put("type", "plant-status");
                                entityCard.put("entity", e.id);
                                cards.put(entityCard);
                            } else {
                                Log.e(TAG, "createLovelace: entity = " + e);
                            }
                            break;
                    }
                }

                // The order of these calls fixes the order of the list cards in the view.
                updateViewFromList(cards, switches, "Switch", true);
                updateViewFromList(cards, lights, "Light", true);
                updateViewFromList(cards, input_numbers, "Input Number");
                updateViewFromList(cards, input_date_times, "Input Date Time");
                updateViewFromList(cards, input_booleans, "Input Boolean");
                updateViewFromList(cards, scenes, "Scene");
                updateViewFromList(cards, scripts, "Script");
                updateViewFromList(cards, covers, "Cover");
                updateViewFromList(cards, input_select, "Input Select");
                updateViewFromList(cards, input_text, "Input Text");
                updateViewFromList(cards, people, "Person");
                viewConfig.put("badges", badges);

                viewConfig.put("title", groupTitle);
                viewConfig.put("icon", groupIcon);

                viewConfig.put("cards", cards);

                viewsArray.put(viewConfig);
            } catch (JSONException e) {
                Log.e(TAG, "createLovelaceConfig: exception1 = " + e.toString());
            }
        }

        // A view-level error has already been logged and skipped, so "views" is always written,
        // possibly as an empty array.
        try {
            lovelaceConfig.put("views", viewsArray);
        } catch (JSONException e) {
            Log.e(TAG, "createLovelaceConfig: exception2 = " + e.toString());
        }

        return lovelaceConfig;
    }

    /**
     * The next getLovelaceConfig call will fetch from the server again.
     */
    public void clearCurrentLovelaceData() {
        mLovelaceConfig = null;
    }

    /**
     * Asks the server for the dashboard config at url. The reply is decompressed if flagged and
     * parsed, and its "result" object is cached and handed to the callback.
     */
    private void retrieveLovelaceConfig(final ILovelaceConfigCallback callback, String url) {
        HassRequest request = LovelaceRequest.getLovelaceRequest(mContext, url);

        send(request, new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] response, boolean isCompressed) {

                // The success flag is not read here; every reply goes through the same parse and
                // fallback path.
                String jsonText = Utils.getDecompressedText(response, isCompressed);
                JSONObject lovelaceConfig = Ason.deserialize(new Ason(jsonText), JSONObject.class);
                if (DEBUG) {
                    try {
                        Log.e(TAG, "getLovelaceConfig: json =  " + lovelaceConfig.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    JSONObject resultObject = null;
                    try {
                        // Any failure here, whether a missing "result" or a null parse, falls back
                        // to the locally built config.
                        resultObject = lovelaceConfig.getJSONObject("result");
                    } catch (Exception e) {
                        Log.e(TAG, "getLovelaceConfig: exception = " + e.toString());
                        try {
                            // If building the fallback also throws, resultObject stays null and
                            // the callback receives null.
                            resultObject = createLovelaceConfig(mHomeString);
                        } catch (Exception e1) {
                            Log.e(TAG, "getLovelaceConfig: exception2 = " + e1.toString());
                        }
                    }

                    // Cached only when a callback exists, so a call with a null callback leaves
                    // the cache empty.
                    mLovelaceConfig = resultObject;
                    callback.onReceivedLovelaceConfig(resultObject);
                } else {
                    Log.e(TAG, "getLovelaceConfig: null callback");
                }
            }
        });
    }

    public void setHomeString(String text) {
        mHomeString = text;
    }

    /**
     * Serves the cached config straight away, on the caller's thread. Otherwise it fetches, and
     * the callback then runs on whatever thread delivers the service's reply.
     */
    public void getLovelaceConfig(final ILovelaceConfigCallback callback, String url) {

        if (DEBUG) Log.d(TAG, "getLovelaceConfig: called");

        if (mLovelaceConfig != null) {
            if (callback != null) {
                callback.onReceivedLovelaceConfig(mLovelaceConfig);
            }
        } else {
            retrieveLovelaceConfig(callback, url);
        }
    }

    /**
     * The outcome is delivered through listener; with no service it is only logged and listener is
     * never called.
     */
    public void checkMQTTCredentials(String address, String username, String password, IMQTTSetupListener listener) {
        if (mService != null) {
            try {
                mService.checkMQTTCredentials(address, username, password, listener);
            } catch (RemoteException e) {
                Log.e(TAG, "checkMQTTCredentials: remote exception = " + e.toString());
            }
        } else {
            Log.e(TAG, "checkMQTTCredentials: null service");
        }
    }

    /**
     * Runs on the main thread. It wraps the binder, registers the event stub and, when not yet
     * authenticated, schedules one connection retry. Listeners are told the service is connected
     * in every case except a null interface.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IArielaService.Stub.asInterface(service);
        if (mService == null) {
            Log.e(TAG, "onServiceConnected - service is null");
            return;
        }

        try {
            mService.addListener(mServiceCallback);
            if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
                // After 5000 ms the state is checked again. If still not authenticated it tries
                // connectServer once, and if that returns false listeners get
                // onWebsocketDisconnected. The handler uses this thread's looper.
                new Handler().postDelayed(() -> {
                    try {
                        // The service may have been unbound during the delay, so it is checked
                        // again before use.
                        if (mService == null) {
                            Log.e(TAG, "onServiceConnected : null service");
                            return;
                        }
                        if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
                            if (!mService.connectServer()) {
                                synchronized (mCallbacks) {
                                    for (int i = 0; i < mCallbacks.size(); i++) {
                                        IServiceClientCallback callback = mCallbacks.get(i);
                                        runOnUiThread(() -> {
                                            if (callback != null) {
                                                callback.onWebsocketDisconnected();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "onServiceConnected: remote exception = " + e.toString());
                    }
                }, 5000L);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: remoteException = " + e.toString());
        }

        // Posted rather than called directly, so it runs after any pending addListener
        // registrations on the main thread.
        runOnUiThread(() -> {
            synchronized (mCallbacks) {
                for (int i = 0; i < mCallbacks.size(); i++) {
                    IServiceClientCallback callback = mCallbacks.get(i);
                    if (callback != null) {
                        callback.onServiceConnected();
                    }
                }
            }
        });
    }

    /**
     * The service process went away: the stale interface is dropped and binding is requested
     * again, so onServiceConnected runs once the system restarts it.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        Intent intent = new Intent(mContext, ArielaService.class);
        if (!mContext.bindService(intent, this,
                Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind to ArielaService");
        }
    }

    /**
     * Receives the dashboard config; root may be null when both the server reply and the local
     * fallback failed.
     */
    public interface ILovelaceConfigCallback {

        void onReceivedLovelaceConfig(JSONObject root);

    }
}
