/*
 * Callbacks a module raises to its owner for socket, entity, configuration, action-queue and MQTT
 * events.
 */
package com.zenmedor.arielacore.interfaces;

public interface IHAEventListener {

    void onWebsocketConnected();
    void onWebsocketDisconnected();
    void onEntityUpdated(String entityId);
    void onEntitiesAvailable();
    void onActionsExecuteFinished();
    void onMQTTTopicReceived(String topic, String message);
    void onLovelaceConfigurationChanged();
}
