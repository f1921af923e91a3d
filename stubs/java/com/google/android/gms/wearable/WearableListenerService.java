/*
 * Stand-in for com.google.android.gms.wearable.WearableListenerService of Play services' Wear API:
 * the watch and Play services' Wear API are not on any machine here. Only the members the app
 * calls.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that hears the watch's messages. Nothing binds to it here: the host (or a run) creates
 * the service and calls onMessageReceived with the message the watch would send.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing; subclasses handle the messages they know.
     */
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
