/*
 * Runs queued background work for item-id, location-update and NFC tag-read intents by handing
 * each intent to an ArielaStateMachine and blocking the worker thread until the state machine
 * reports back or 20 seconds pass. The service registers itself as the state machine's websocket
 * listener, so onActionsExecuteFinished and onWebsocketDisconnected are the signals that set the
 * shared mActionExecuted flag that the polling loop in onHandleWork waits on. A boot-completed
 * intent only schedules server updates and never touches the state machine. The state machine is
 * created lazily on the first matching intent and kept across work items until onDestroy cleans it
 * up and closes the current database.
 */
package com.zenmedor.ariela.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.addons.HassWebSocket;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.zenmedor.arielacore.common.Utils.DEBUG;
import static com.zenmedor.arielacore.common.Utils.closeCurrentDB;

public class ArielaJobIntentService extends JobIntentService
        implements HassWebSocket.IWebsocketListener {
    private static final String TAG = Utils.makeTAG(ArielaJobIntentService.class);

    /**
     * Created on first use in onHandleWork and reused for later work items; released and set to
     * null in onDestroy.
     */
    private ArielaStateMachine mStateMachine;

    /**
     * Completion flag shared between the polling loop in onHandleWork and the listener callbacks
     * that set it; atomic so a value written by a callback is seen by the loop.
     */
    private final AtomicBoolean mActionExecuted = new AtomicBoolean(false);

    /**
     * Fixed job id passed with every enqueue, so all work for this service goes into one queue.
     */
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        if (work == null) {
            Log.e(TAG, "enqueueWork: null work intent");
            return;
        }

        if (DEBUG)
            Log.d(TAG, "enqueueWork: work = " + work.getAction());

        enqueueWork(context, ArielaJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            Log.d(TAG, "onDestroy(): called");

        if (mStateMachine != null) {
            mStateMachine.cleanup();
            mStateMachine = null;
        }

        closeCurrentDB();

        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onHandleWork: null intent");
            return;
        }

        final String action = intent.getAction();

        if (DEBUG)
            Log.d(TAG, "onHandleWork: action = " + action);

        // Only these three kinds of intent go through the state machine; an intent carrying an
        // item id qualifies whatever its action is.
        if (intent.hasExtra("extra_item_id") || "com.zenmedor.arielacore.location.update".equals(action) ||
            "com.zenmedor.arielacore.nfc.tagread".equals(action)) {

            if (mStateMachine == null)
                mStateMachine = new ArielaStateMachine(this, this, false);

            if (mStateMachine == null) {
                Log.e(TAG, "onHandleWork: null state machine");
                return;
            }

            // Cleared before queueing so a completion signal left from an earlier work item cannot
            // end this wait at once.
            mActionExecuted.set(false);
            mStateMachine.addQueueAction(intent);

            // Wait up to 20 seconds for the queued action to finish
            int timeOut = 20000;

            // Polls every 100 ms, so the 20000 ms budget allows 200 sleeps before the timeout
            // branch breaks out; an interrupted sleep is only logged and the countdown goes on.
            while (!mActionExecuted.get()) {
                if (timeOut > 0) {
                    timeOut -= 100;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Log.e(TAG, "onHandleWork: timeout occurred");
                    break;
                }
            }

            Log.e(TAG, "onHandleWork: finish");
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            Utils.scheduleServerUpdates(this);
    }

    @Override
    public void onWebsocketConnected() {
    }

    @Override
    public void onWebsocketDisconnected() {
        // A dropped connection also ends the wait in onHandleWork, so the worker does not sit out
        // the full timeout.
        mActionExecuted.set(true);
    }

    @Override
    public void onEntityUpdated(String message) {
    }

    @Override
    public void onEntitiesAvailable() {
    }

    @Override
    public void onLovelaceConfigurationChanged() {
    }

    @Override
    public void onActionsExecuteFinished() {
        if (DEBUG)
            Log.d(TAG, "onActionsExecuteFinished: called()");

        // Normal completion signal from the state machine once the queued action has run.
        mActionExecuted.set(true);
    }
}
