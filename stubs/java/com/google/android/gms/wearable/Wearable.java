/*
 * Stand-in for com.google.android.gms.wearable.Wearable of Play services' Wear API: the watch and
 * Play services' Wear API are not on any machine here. Only the members the app calls, plus what a
 * run needs in place of the watch: it sets the connected nodes and reads the messages sent.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the Wear API. The connected nodes and the messages sent are kept for the whole
 * process, whatever context a client was asked with.
 */
public final class Wearable {
    private static final List<Node> sConnectedNodes = new ArrayList<>();
    private static final List<SentMessage> sSentMessages = new ArrayList<>();
    private static int sNextRequestId = 1;

    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    /**
     * The watches connected from now on, in place of the earlier ones; null or empty for none.
     */
    public static void setConnectedNodes(List<? extends Node> nodes) {
        synchronized (sConnectedNodes) {
            sConnectedNodes.clear();
            if (nodes != null) {
                sConnectedNodes.addAll(nodes);
            }
        }
    }

    /**
     * The messages sent to connected nodes so far, oldest first.
     */
    public static List<SentMessage> getSentMessages() {
        synchronized (sSentMessages) {
            return new ArrayList<>(sSentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sSentMessages) {
            sSentMessages.clear();
        }
    }

    static List<Node> connectedNodes() {
        synchronized (sConnectedNodes) {
            return new ArrayList<>(sConnectedNodes);
        }
    }

    /**
     * Keeps the message and returns its request id, or -1 when the node is not connected.
     */
    static int deliver(String nodeId, String path, byte[] data) {
        boolean connected = false;
        synchronized (sConnectedNodes) {
            for (Node node : sConnectedNodes) {
                if (node.getId() != null && node.getId().equals(nodeId)) {
                    connected = true;
                    break;
                }
            }
        }
        if (!connected) {
            return -1;
        }
        synchronized (sSentMessages) {
            int requestId = sNextRequestId++;
            sSentMessages.add(new SentMessage(nodeId, path, data == null ? new byte[0] : data.clone()));
            return requestId;
        }
    }

    /**
     * One message as the watch would have received it.
     */
    public static final class SentMessage {
        private final String mNodeId;
        private final String mPath;
        private final byte[] mData;

        SentMessage(String nodeId, String path, byte[] data) {
            mNodeId = nodeId;
            mPath = path;
            mData = data;
        }

        public String getNodeId() {
            return mNodeId;
        }

        public String getPath() {
            return mPath;
        }

        public byte[] getData() {
            return mData.clone();
        }
    }
}
