/*
 * Stand-in for com.google.android.gms.wearable.MessageEvent of Play services' Wear API: the watch
 * and Play services' Wear API are not on any machine here. Only the members the app calls.
 */
package com.google.android.gms.wearable;

/**
 * A message from the watch, as WearableListenerService.onMessageReceived gets it. A run builds one
 * with the path and bytes the watch would send.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();
}
