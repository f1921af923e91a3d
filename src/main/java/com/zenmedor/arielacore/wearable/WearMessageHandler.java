/*
 * Sends one Wearable Data Layer message, a path plus a string payload, to every currently
 * connected node on a thread of its own. sendMessage creates a handler and starts it, so the
 * caller never blocks. run first waits for the list of connected nodes, then sends to each node in
 * turn and waits for each send. A failure or interrupt while sending to one node is logged and the
 * loop moves on to the next node. A failure while fetching the node list ends the run with nothing
 * sent.
 */
package com.zenmedor.arielacore.wearable;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zenmedor.arielacore.common.Utils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class WearMessageHandler extends Thread {
    private static final String TAG = Utils.makeTAG(WearMessageHandler.class);

    /**
     * These are the message paths both ends share; each starts with "/ariela_", the prefix
     * WearableArielaService matches on.
     */
    public static final String MSG_SEND_COMMAND = "/ariela_msg_send_command";
    public static final String MSG_GET_ENTITIES = "/ariela_msg_get_entities";
    public static final String MSG_SET_ENTITIES = "/ariela_msg_set_entities";
    public static final String MSG_GET_BATTERY_INFO = "/ariela_msg_get_battery_info";
    public static final String MSG_SET_BATTERY_INFO = "/ariela_msg_set_battery_info";
    public static final String MSG_GET_HEART_RATE_INFO = "/ariela_msg_get_heart_rate_info";
    public static final String MSG_SET_HEART_RATE_INFO = "/ariela_msg_set_heart_rate_info";

    private final String mMessage;
    private final String mData;
    private final Context mContext;

    public static void sendMessage(final Context context, final String path, final String data) {
        new WearMessageHandler(context, path, data).start();
    }

    public WearMessageHandler(Context context, String message, String data) {
        mMessage = message;
        mContext = context;
        mData = data;
    }

    @Override
    public void run() {
        // Tasks.await must not be called on the main thread and blocks until its task ends, so
        // this work runs on a thread of its own.
        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(mContext.getApplicationContext()).getConnectedNodes();

        try {
            List<Node> nodes = Tasks.await(nodeListTask);
            for (Node node : nodes) {
                Task<Integer> sendMessageTask =

                        Wearable.getMessageClient(mContext)
                                .sendMessage(node.getId(), mMessage, mData.getBytes());

                try {
                    Integer result = Tasks.await(sendMessageTask);
                    Log.e(TAG, "run: task result with message = " + mMessage + " = " + result);
                } catch (ExecutionException exception) {
                    Log.e(TAG, "run: ExecutionException" + exception.toString());

                } catch (InterruptedException exception) {
                    Log.e(TAG, "run: InterruptedException" + exception.toString());
                }
            }

        } catch (ExecutionException exception) {
            Log.e(TAG, "run: ExecutionException2" + exception.toString());

        } catch (InterruptedException exception) {
            Log.e(TAG, "run: InterruptedException2" + exception.toString());
        }
    }
}
