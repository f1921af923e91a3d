/*
 * Stand-in for com.google.android.gms.wearable.Node of Play services' Wear API: the watch and
 * Play services' Wear API are not on any machine here. Only the members the app calls.
 */
package com.google.android.gms.wearable;

/**
 * A device connected to this one (the watch). A run makes its own and hands them to
 * Wearable.setConnectedNodes.
 */
public interface Node {
    String getId();
}
