/*
 * Retries the server connection after the websocket drops, using its own handler thread so that
 * retries run off the caller's thread. Each disconnect cancels any pending retry and schedules a
 * new one after mDelay. The delay starts at 10 s, grows by 5 s for each scheduled attempt up to
 * 120 s, and goes back to 10 s on connect. A retry connects only while the service reports not
 * authenticated, and a failed connect schedules the next retry the same way. cleanup stops the
 * thread's looper, so no retry can run after it.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class AutoReconnectionModule extends AbstractAddon {
    private final static String TAG = Utils.makeTAG(AutoReconnectionModule.class);

    private static final int MSG_RECONNECT = 1;

    private final HandlerThread mHandlerThread;
    private Handler mHandler = null;
    private int mDelay;

    /**
     * Refuses wear builds and otherwise follows the stored auto-reconnect setting.
     */
    public static boolean canCreate(Context context){
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }

        boolean enabled = Utils.isAutoReconnectEnabled(context);
        if (Utils.DEBUG) Log.d(TAG, "canCreate: auto - reconnection = " + enabled);
        return  enabled;
    }

    public AutoReconnectionModule(ArielaStateMachine service){
        super(service);
        if (Utils.DEBUG) Log.d(TAG, "onCreate: called");

        // The backoff starts at 10000 ms. The thread must be started before getLooper can hand its
        // looper to the handler.
        mDelay = 10000;mHandlerThread = new HandlerThread("AutoReconnectionThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RECONNECT: {
                        handleAutoReconnect();
                        break;
                    }
                    default: {
                        Log.e(TAG, "unhandled message = " + msg.what);
                    }
                }
            }
        };
    }

    @Override
    public void cleanup(){
        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");
        // Pending retries are dropped before the looper quits, and the handler delivers nothing
        // afterwards.
        mHandler.removeMessages(MSG_RECONNECT);

        mHandlerThread.quit();
    }

    @Override
    public void onWebsocketConnected(){mDelay = 10000;
    }

    @Override
    public void onWebsocketDisconnected() {
        if (Utils.DEBUG) Log.d(TAG, "onWebsocketDisconnected: called");
        // Initiate the new reconnect
        mHandler.removeMessages(MSG_RECONNECT);
        // Removing first keeps at most one retry queued, however many disconnects arrive.
        Message msg = mHandler.obtainMessage(MSG_RECONNECT);
        mHandler.sendMessageDelayed(msg, mDelay);
        // The check runs before the add, so the delay steps 10000, 15000, … 115000, 120000 and
        // then stays at 120000.
        if (mDelay < 120000) mDelay += 5000;
    }

    @Override
    public void onEntitiesAvailable() {

    }

    @Override
    public void onEntityUpdated(String entityID) {

    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void handleAutoReconnect(){
        if (mService == null) {
            Log.e(TAG, "handleAutoReconnect: null service");
            return;
        }

        if (Utils.DEBUG) Log.d(TAG, "handleAutoReconnect: trying to reconnect to server");

        // In any other auth state the method only logs and schedules nothing, which ends the retry
        // loop.
        if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
            // Trying to connect
            boolean result = mService.connectServer();
            if (Utils.DEBUG) Log.d(TAG, "handleAutoReconnect: result = " + result);

            // A failed connect reschedules with the current delay and then grows it, matching
            // onWebsocketDisconnected.
            if (!result) {
                if (Utils.DEBUG) Log.d(TAG, "handleAutoReconnect: failed, postponing the connection");

                mHandler.removeMessages(MSG_RECONNECT);
                Message msg = mHandler.obtainMessage(MSG_RECONNECT);
                mHandler.sendMessageDelayed(msg, mDelay);
                if (mDelay < 120000) mDelay += 5000;
            }
        } else {
            Log.e(TAG, "handleAutoReconnect: server is connected");
        }
    }
}
