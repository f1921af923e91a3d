/*
 * Keeps an insertion-ordered map of entities keyed by id and fills it through loadStates.
 * loadStates sends a states request; its reply is decompressed, parsed, and merged into the map by
 * HassUtils, and the callback is then told that entities are available. Every read and the merge
 * lock on mEntityMap, so callers on other threads see a consistent map. In this class the
 * connection, auth and send methods do nothing and report success, so a subclass must supply the
 * actual transport.
 */
package com.zenmedor.arielacore.interfaces;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

public class AbstractAPIModule extends WebSocketListener  {

    private static final String TAG = Utils.makeTAG(AbstractAPIModule.class);

    /**
     * Shared by the getters and the loadStates merge; guard every access with synchronized on this
     * map.
     */
    protected final Map<String, Entity> mEntityMap = new LinkedHashMap<>();
    /**
     * The callback may be null; loadStates checks it before notifying.
     */
    protected Context mContext;
    protected IHAEventListener mCallback;

    public AbstractAPIModule(Context context, IHAEventListener callback) {
        mContext = context;
        mCallback = callback;
    }

    public int getEntitiesCount() {
        synchronized (mEntityMap) {
            return mEntityMap.size();
        }
    }

    /**
     * Returns null for an unknown id without logging; getEntityByID adds an empty-id check and
     * error logs.
     */
    public Entity getEntityById(String id) {
        synchronized (mEntityMap) {
            return mEntityMap.containsKey(id) ? mEntityMap.get(id) : null;
        }
    }

    public List<String> getEntitiesIds() {
        synchronized(mEntityMap) {
            // Returns a copy in insertion order, so callers can iterate it after the lock is
            // released.
            return new ArrayList<>(mEntityMap.keySet());
        }
    }

    public Entity getEntityByID(String id) {
        // Null and empty ids are rejected before the map is locked.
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
     * The result arrives only if send delivers it to the listener, and here send returns true
     * without calling it.
     */
    public void loadStates() {
        send(new StatesRequest(), new IResultRequestListener.Stub() {

            @Override
            public void onRequestResult(boolean success, byte[] result, boolean isCompressed) throws RemoteException {
                // The payload is decompressed only when isCompressed is set, then parsed; a parse
                // failure gives null and stops here.
                Object object = Utils.getObjectResultFromString(Utils.getDecompressedText(result, isCompressed));
                if (object == null) {
                    Log.e(TAG, "onRequestResult: null result");
                    return;
                }

                boolean extracted;

                synchronized (mEntityMap) {
                    // The merge runs even when success is false, so a partial reply can still
                    // change the map.
                    extracted = HassUtils.extractEntitiesFromStateResult(object, mEntityMap);
                    if (Utils.DEBUG) {
                        Log.e(TAG, "loadStates: have entities = " + mEntityMap.size());
                    }
                }

                if (Utils.DEBUG) {
                    Log.e(TAG, "loadStates: extracted = " + extracted + " success = " + success);
                }

                // Listeners are notified only when the request succeeded and extraction reported
                // entities; the notification happens outside the map lock.
                if (success && extracted) {
                    if (mCallback != null) {
                        mCallback.onEntitiesAvailable();
                    }
                }
            }
        });
    }

    // lifecycle

    public boolean connectServer() {
        return true;
    }

    public void cleanup() {
    }

    public int getAuthState() { return Constants.AUTH_STATE_AUTHENTICATED; }

    public void addQueueAction(Intent intent) {
    }

    public boolean send(String text, IResultRequestListener listener) {
        return true;
    }

    public boolean send(HassRequest request, IResultRequestListener listener) {
        return true;
    }
}
