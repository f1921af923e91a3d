/*
 * Stand-in for com.google.android.gms.wearable.NodeClient of Play services' Wear API: the watch and
 * Play services' Wear API are not on any machine here. Only the members the app calls.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Tells which watches are connected: those a run set with Wearable.setConnectedNodes.
 */
public class NodeClient {

    NodeClient() {
    }

    /**
     * An already complete task with the nodes connected now (an empty list when none).
     */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Wearable.connectedNodes());
    }
}
