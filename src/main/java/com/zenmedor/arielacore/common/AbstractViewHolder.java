/*
 * Base list row that binds to one entity and keeps it current from service-client updates. bind
 * builds a private copy of the entity, merges attributes and calls updateViews, which subclasses
 * override to draw. onViewAttached and onViewDetached add and remove the holder as a listener on
 * the shared ServiceClient, so pushed updates arrive only between those calls. onEntityUpdated
 * merges updates for the bound id into the copy while keeping lovelace name and icon overrides,
 * then redraws. send forwards requests through the same client.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractViewHolder extends RecyclerView.ViewHolder implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(AbstractViewHolder.class);

    protected ServiceClient mClient;

    protected Entity entity;
    protected Context mContext;

    public AbstractViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
        // Fetches the shared client at construction, and onViewAttached tries again if this left
        // it null.
        if (mClient == null && mContext != null) {
            mClient = ServiceClient.getInstance(mContext);
        }
    }

    /**
     * Copies id, timestamps and state into a new Entity, so later merges change only this holder's
     * copy. Attributes start empty and applyType runs first. If those steps left a lovelace_name,
     * the source friendly_name is skipped during the copy, so the override stays.
     */
    public final void bind(Entity entity) {
        this.entity = new Entity();
        this.entity.id = entity.id;
        this.entity.last_changed = entity.last_changed;
        this.entity.last_updated = entity.last_updated;
        this.entity.updateState(entity.getCurrentState());
        this.entity.attributes = new Ason();

        this.entity.applyType();
        boolean alreadyOverridden =  this.entity.attributes.has("lovelace_name");
        //copy the rest
        if (entity.attributes != null) {
            // Keys are copied one at a time from the stock JSON. A key that fails to read is
            // logged and skipped, and the remaining keys are still copied.
            JSONObject json = entity.attributes.toStockJson();
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        if (!alreadyOverridden || !"friendly_name".equals(key)) {
                            this.entity.attributes.put(key, json.get(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Runs once every attribute is copied and before drawing.
        HassUtils.applyDefaultIcon(this.entity);
        // Exceptions from subclass drawing are logged, so they do not propagate out of bind.
        try {
            updateViews();
        } catch (Exception e) {
            Log.e(TAG, "bind: exception = " + e.toString());
        }

    }
    /**
     * Subclass hook, called after bind and after each matching update, with the entity copy
     * already merged.
     */
    protected void updateViews() {
    }

    /**
     * Without a client the request is dropped with a log, and the listener is never called.
     */
    protected void send(HassRequest request, IResultRequestListener listener) {
        if (mClient != null) {
            mClient.send(request, listener);
        } else {
            Log.e(TAG, "send: null service client");
        }
    }

    /**
     * Pair each call with onViewDetached, or the holder stays registered on the shared client.
     */
    public void onViewAttached() {
        if (mClient == null) {
            mClient = ServiceClient.getInstance(mContext);
        }
        if (mClient != null) {
            mClient.addListener(this);
        } else {
            Log.e(TAG, "onViewAttached: null client");
        }
    }

    public void onViewDetached() {
        if (mClient != null) {
            mClient.removeListener(this);
        } else {
            Log.e(TAG, "onViewDetached: null client");
        }
    }

    /**
     * These callbacks are empty by default, and subclasses override the ones they need.
     */
    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {

    }

    @Override
    public void onEntityUpdated(Entity entityUpdated) {
        // Does nothing before bind or for a null update. Updates for other entity ids are ignored.
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
        } else if (entityUpdated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
        } else {
            if (TextUtils.equals(entity.id, entityUpdated.id)) {
                try {
                    // Empty timestamps in the update keep the previous values instead of blanking
                    // them.
                    if (!TextUtils.isEmpty(entityUpdated.last_changed)) {
                        entity.last_changed = entityUpdated.last_changed;
                    }
                    if (!TextUtils.isEmpty(entityUpdated.last_updated)) {
                        entity.last_updated = entityUpdated.last_updated;
                    }
                    entity.updateState(entityUpdated.getCurrentState());
                    // Recreates attributes if they are null, so the has() checks below cannot
                    // throw.
                    if (entity.attributes == null) {
                        entity.attributes = new Ason();
                    }
                    entity.applyType();
                    // Example: with lovelace_name and lovelace_icon present, an update carrying
                    // friendly_name, name and icon changes none of them, while any other key such
                    // as unit is copied.
                    boolean alreadyOverridden_name = entity.attributes.has("lovelace_name");
                    boolean alreadyOverridden_icon = entity.attributes.has("lovelace_icon");
                    //copy the rest, keeping lovelace overrides of name and icon
                    if (entityUpdated.attributes != null) {
                        JSONObject json = entityUpdated.attributes.toStockJson();
                        if (json != null) {
                            Iterator<String> keys = json.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    if ((alreadyOverridden_icon && "icon".equals(key))
                                            || (alreadyOverridden_name && ("friendly_name".equals(key) || "name".equals(key)))) {
                                    } else {
                                        entity.attributes.put(key, json.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    HassUtils.applyDefaultIcon(entity);
                    updateViews();
                } catch (Exception e) {
                    Log.e(TAG, "onEntityUpdated: exception = " + e.toString());
                }
            }
        }
    }

    @Override
    public void onSwitchServerEvent() {

    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

}
