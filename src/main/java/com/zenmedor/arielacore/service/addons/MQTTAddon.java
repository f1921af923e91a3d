/*
 * Links the state machine's websocket lifecycle to an optional built-in MQTT client, and publishes
 * sensor data either directly to the broker or through the websocket. When the websocket connects,
 * connectMQTTClient tears down any existing client and reads preferences for the client choice,
 * server URL and credentials. It then opens a new connection that subscribes to every topic and
 * passes incoming messages to the state machine. When the websocket drops, the client is torn down
 * unless the keep-alive preference is set. The client field is shared by all these paths and is
 * reset to null on each teardown.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.common.ArielaTrustManager;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.mqttclient.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MQTTAddon extends AbstractAddon{
    /**
     * Set only by connectMQTTClient and nulled after each cleanup, so the null checks in
     * publishData, onWebsocketDisconnected and the connect callback skip a client that is gone.
     */
    private MqttAndroidClient mMqttAndroidClient;
    private final static String                 TAG  = Utils.makeTAG(MQTTAddon.class);
    private static final String MQTT_CLIENTID         = "ArielaMQTTClient";

    //region AbstractAddon Members
    public MQTTAddon(ArielaStateMachine service){
        super(service);
        if(Utils.DEBUG){
            Log.d(TAG, "onCreate: called");
        }
    }

    /**
     * Needs a non-wear build, a non-empty sensor list and MQTT enabled. The sensor check runs
     * before the enabled flag is returned, so an empty list rejects the addon even when MQTT is
     * on.
     */
    public static boolean canCreate(Context context){
        //watch not supported
        if(Utils.getWearBuild(context)){
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        boolean mqtt_enabled = Utils.isMQTTEnabled(context);
        String sensors = Utils.getSharedStringValue(context, "setting_active_mqtt_sensors", "");
        if(Utils.DEBUG){
            Log.d(TAG, "canCreate: sensors = " + sensors);
        }
        if(TextUtils.isEmpty(sensors)){//no sensors selected, do not allow MQTT addon
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow MQTT addon");
            return false;
        }
        if(Utils.DEBUG){
            Log.d(TAG, "canCreate: MQTT = " + mqtt_enabled);
        }
        return mqtt_enabled;
    }

    @Override
    public void cleanup(){
        if(Utils.DEBUG){
            Log.d(TAG, "cleanup: called");
        }
        // Nulling after cleanup stops later publishData calls from using a client that has been
        // torn down.
        if(mMqttAndroidClient != null){
            mMqttAndroidClient.cleanup();
            mMqttAndroidClient = null;
        }
    }

    @Override
    public String getTAG(){
        return TAG;
    }
    //endregion

    //region AbstractAddon Members, Event Handlers
    @Override
    public void onEntityUpdated(String entityId){
        //not used
    }

    @Override
    public void onEntitiesAvailable(){
        //not used
    }

    @Override
    public void onWebsocketConnected(){
        if(Utils.DEBUG){
            Log.d(TAG, "onWebsocketConnected");
        }
        // Each websocket connect replaces the client, so a reconnect gives a fresh MQTT connection
        // rather than reusing a stale one.
        connectMQTTClient();
    }

    @Override
    public void onWebsocketDisconnected(){
        // The default is false, so the MQTT client stops with the websocket unless the user opted
        // to keep it.
        boolean keep_mqtt = Utils.getSharedBooleanValue(getContext(), "setting_keep_mqtt_alive", false);
        if(Utils.DEBUG){
            Log.d(TAG, "onWebsocketDisconnected: called. Keep MQTT = " + keep_mqtt);
        }
        if(!keep_mqtt){
            if(mMqttAndroidClient != null){
                mMqttAndroidClient.cleanup();
                mMqttAndroidClient = null;
            }
        }
    }

    @Override
    public void onActionsExecuteFinished(){
        //not used
    }
    //endregion

    //region Public API
    public void publishData(String topic, JSONObject data){
        if(TextUtils.isEmpty(topic)){
            Log.e(TAG, "publishData: null or empty topic");
            return;
        }
        if(data == null){
            Log.e(TAG, "publishData: null data");
            return;
        }
        if(Utils.DEBUG){
            Log.d(TAG, "publishData: topic = " + topic + " data = " + data.toString());
        }
        // Read on every call and used both for the direct publish and in the websocket fallback
        // message.
        boolean mqtt_retain = Utils.getSharedBooleanValue(getContext(), "setting_mqtt_retain", false);
        boolean publish_result = false;

        if(mMqttAndroidClient != null && mMqttAndroidClient.isConnected()){
            try{
                // Publishes at QoS 0 with the JSON text as bytes in the platform default charset.
                // A non-null token counts as success, while a missing or unconnected client or an
                // exception leaves publish_result false.
                IMqttDeliveryToken pub_token = mMqttAndroidClient.publish(topic, data.toString().getBytes(), 0, mqtt_retain);
                publish_result = pub_token != null;
            }catch(MqttException ex){
                Log.e(TAG, "publishData: exception = " + ex.toString());
            }
        }
        // The fallback sends an "mqtt"/"publish" service request over the websocket carrying
        // topic, payload and retain, so data still goes out when the built-in client is off or
        // failed.
        if(!publish_result){//send over websocket
            ServiceData messageData = new ServiceData("");
            messageData.put("topic", topic);
            messageData.put("payload", data.toString());
            messageData.put("retain", mqtt_retain);
            mService.send(new ServiceRequest("mqtt", "publish", messageData), null);
        }
    }

    /**
     * Unlike the JSON variant, this never retains and has no websocket fallback: the data is
     * dropped with a log when the client is not connected.
     */
    public void publishData(String topic, byte[] data){
        if(TextUtils.isEmpty(topic)){
            Log.e(TAG, "publishData: null or empty topic");
            return;
        }
        if(data == null){
            Log.e(TAG, "publishData: null data");
            return;
        }
        if(mMqttAndroidClient != null && mMqttAndroidClient.isConnected()){
            try{
                mMqttAndroidClient.publish(topic, data, 0, false);
            }catch(MqttException ex){
                Log.e(TAG, "publishData: exception = " + ex.toString());
            }
        }else{
            Log.e(TAG, "publishData: build in MQTT client not connected");
        }
    }
    //endregion

    //region Private API
    private void connectMQTTClient(){
        if(mMqttAndroidClient != null){
            mMqttAndroidClient.cleanup();
            mMqttAndroidClient = null;
        }
        // "0" means the built-in client is disabled, and it is also the default. With no
        // preference set, no client is created and the JSON publishData always falls back to the
        // websocket.
        String current_client = Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_client", "0");
        if(Utils.DEBUG){
            Log.d(TAG, "connectMQTTClient: current client = " + current_client);
        }
        if(current_client.equals("0")){
            Log.e(TAG, "connectMQTTClient: build in MQTT client not enabled, using HA instead");
            return;
        }
        String serverUri = Utils.getMQTTServerURL(mService.getContext());
        if(TextUtils.isEmpty(serverUri)){
            Log.e(TAG, "connectMQTTClient: failed to retrieve server URL");
            return;
        }
        // For manufacturer "X", device "y" and release "9", this gives
        // "ArielaMQTTClientandroid_X_y_9"; there is no separator between the prefix and
        // "android_".
        String clientId = MQTT_CLIENTID + "android_" + Build.MANUFACTURER + "_" + Build.DEVICE + "_" + Build.VERSION.RELEASE;
        mMqttAndroidClient = new MqttAndroidClient(mService.getContext(), serverUri, clientId);
        // Only messageArrived does work, passing the topic and the payload's string form to the
        // state machine; the others just log. Automatic reconnect is off, so a lost connection
        // stays down until the next websocket connect calls connectMQTTClient again.
        mMqttAndroidClient.setCallback(new MqttCallbackExtended(){
            @Override
            public void connectComplete(boolean reconnect, String serverURI){
                Log.e(TAG, "connectComplete: " + serverURI);
            }

            @Override
            public void connectionLost(Throwable cause){
                Log.e(TAG, "connectionLost: " + (cause == null?"":cause.getMessage()));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception{
                if(message != null){
                    Log.e(TAG, "messageArrived: topic = " + topic + " message =" + message.toString());
                    mService.onMQTTTopicReceived(topic, message.toString());
                }else{
                    Log.e(TAG, "messageArrived: topic = " + topic + " null message ");
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token){

            }
        });
        // The callback is set before connecting, so messages from the subscription made in
        // onSuccess reach messageArrived.
        connect(serverUri);
    }

    private void connect(final String serverUri){
        String stored_username = Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_username", "");
        String stored_password = Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_password", "");
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(false);
        // A clean session keeps no subscriptions on the broker between connections, which is why
        // onSuccess subscribes again on every connect.
        mqttConnectOptions.setCleanSession(true);
        // Empty stored values become null so no credentials are sent, rather than empty ones.
        String username = TextUtils.isEmpty(stored_username) ? null : stored_username;
        String password = TextUtils.isEmpty(stored_password) ? null : stored_password;
        mqttConnectOptions.setUserName(username);
        mqttConnectOptions.setPassword(password != null ? password.toCharArray() : null);
        if(serverUri.startsWith("ssl://")){
            ArielaTrustManager tm = new ArielaTrustManager(mService.getContext(), "MQTTKeyStore.bks");
            mqttConnectOptions.setSocketFactory(tm.getSocketFactory());
        }
        try{
            mMqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken){
                    if(Utils.DEBUG){
                        Log.d(TAG, "onSuccess: called");
                    }
                    // Holds up to 100 outgoing messages in memory only while disconnected. With
                    // deleteOldestMessages false, publishing when the buffer is full fails instead
                    // of dropping the oldest message.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    // Connect completes asynchronously, so cleanup may already have nulled the
                    // field before this runs.
                    if(mMqttAndroidClient != null){
                        mMqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                        try{
                            // The "#" wildcard matches every topic, so every message the broker
                            // delivers reaches messageArrived and the state machine.
                            mMqttAndroidClient.subscribe("#", 0);//subscribe with lower qos
                        }catch(MqttException ex){
                            Log.e(TAG, "onSuccess: subscribe exception = " + ex.toString());
                        }
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception){
                    // Failure is only logged, with no retry. The field keeps an unconnected
                    // client, so JSON publishes take the websocket path.
                    Log.e(TAG, "onFailure: Failed to connect to: " + serverUri + exception.toString());
                }
            });
        }catch(MqttException ex){
            // Covers errors thrown by the connect call itself rather than reported to onFailure.
            // The client stays assigned but unconnected, with the same effect on publishData.
            Log.e(TAG, "connect: ex = " + ex.toString());
        }
    }
    //endregion
}
