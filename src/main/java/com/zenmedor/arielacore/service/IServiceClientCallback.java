/*
 * Callbacks a service client receives: connection up and down, the full entity map, single entity
 * updates, service binding, server switch and configuration changes.
 */
package com.zenmedor.arielacore.service;

import com.zenmedor.arielacore.Entity;

import java.util.Map;

public interface IServiceClientCallback {
	void onWebsocketConnected();
	void onWebsocketDisconnected();

    void onEntitiesAvailable(Map<String, Entity> mStates);
    void onEntityUpdated(Entity entity);
    void onServiceConnected();
    void onSwitchServerEvent();
    void onLovelaceConfigurationChanged();
}
