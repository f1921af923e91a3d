/*
 * Stand-in for com.google.android.gms.wearable.MessageClient of Play services' Wear API: the watch
 * and Play services' Wear API are not on any machine here. Only the members the app calls.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sends messages to a watch. A message to a connected node is kept for the run to read
 * (Wearable.getSentMessages); one to any other node fails, as with a watch that went away.
 */
public class MessageClient {

    MessageClient() {
    }

    /**
     * An already complete task: the request id of the message, or the failure when the node is
     * not connected.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        int requestId = Wearable.deliver(nodeId, path, data);
        if (requestId < 0) {
            return Tasks.forException(new IllegalStateException("node " + nodeId + " is not connected"));
        }
        return Tasks.forResult(requestId);
    }
}
