/*
 * Declares the callbacks that an add-on bound to an ArielaStateMachine implements: websocket
 * connect and disconnect, entities becoming available or updated, finished action runs, and
 * cleanup. MQTT messages and sub-add-on toggling have defaults that do nothing.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;

import com.zenmedor.arielacore.service.ArielaStateMachine;

public abstract class AbstractAddon {

    protected final ArielaStateMachine mService;

    AbstractAddon(ArielaStateMachine service) {
        mService = service;
    }

    /**
     * Returns null when the add-on was built with a null service, so callers must handle a null
     * Context.
     */
    public Context getContext(){
        if (mService != null) {
            return  mService.getContext();
        }

        return null;
    }

    public abstract void onWebsocketConnected();

    public abstract void onWebsocketDisconnected();

    public abstract String getTAG();

    public abstract void onEntitiesAvailable();

    public abstract void cleanup();

    public abstract void onEntityUpdated(String entityID);

    public abstract void onActionsExecuteFinished();

    public void onMQTTTopicReceived(String message, String payload){
    };

    /**
     * The default ignores both arguments and returns false.
     */
    public boolean enableServiceSubAddon(boolean enabled, int sub_id) {
        return false;
    }

}
