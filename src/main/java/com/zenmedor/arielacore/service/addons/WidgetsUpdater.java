/*
 * Refreshes the home-screen sensor widgets whenever the service reports that actions finished, an
 * entity changed or entities became available; websocket events do nothing. Each refresh asks the
 * widget manager for every instance of the sensor widget class and reads the item ID stored in
 * that instance's options. For each ID it posts a job to a private background thread that looks up
 * the entity and redraws the widget. The thread starts in the constructor and is stopped by
 * cleanup, after which refreshes stop at the first widget.
 */
package com.zenmedor.arielacore.service.addons;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class WidgetsUpdater extends AbstractAddon {
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public WidgetsUpdater(ArielaStateMachine service) {
        super(service);
        mHandlerThread = new HandlerThread("WidgetsUpdaterThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public static boolean canCreate(Context context) {
        // Returns false only for wear builds; every other build may create the updater.
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        return true;
    }

    private static final String TAG = Utils.makeTAG(WidgetsUpdater.class);

    @Override
    public void cleanup() {
        // quit() stops the looper and discards queued jobs; nulling the handler makes a later
        // refresh return instead of posting to a dead thread.
        mHandlerThread.quit();
        mHandlerThread = null;
        mHandler = null;
    }

    @Override
    public void onActionsExecuteFinished() {
        updateRemoteShortcuts();
    }

    @Override
    public void onEntityUpdated(String entityID) {
        updateRemoteShortcuts();
    }

    @Override
    public void onEntitiesAvailable() {
        updateRemoteShortcuts();
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private static final String SENSOR_WIDGET_CLASS = "com.zenmedor.ariela.widgets.SensorWidget";

    private void updateRemoteShortcuts() {

        AppWidgetManager manager = AppWidgetManager.getInstance(mService.getContext().getApplicationContext());
        if (manager == null) {
            Log.e(TAG, "updateSwitchShortcuts: null manager");
            return;
        }
        ComponentName componentName = new ComponentName(mService.getContext(),
                SENSOR_WIDGET_CLASS);
        int[] items = manager.getAppWidgetIds(componentName);
        if (items == null || items.length == 0) {
            Log.e(TAG, "updateSwitchShortcuts: null items");
            return;
        }
        for (int item : items) {
            if (mHandler == null) {
                Log.e(TAG, "updateRemoteShortcuts: null handler");
                return;
            }
            Bundle bundle = manager.getAppWidgetOptions(item);
            // A widget without an item ID is skipped on its own; the loop continues with the
            // remaining widgets.
            if (bundle == null || TextUtils.isEmpty(bundle.getString("extra_item_id"))) {
                Log.e(TAG, "updateRemoteShortcuts: null bundle or empty extra item ID = " + item);
                continue;
            }
            mHandler.post(() -> {
                Entity entity = mService.getEntityByID(bundle.getString("extra_item_id"));
                // The entity found must carry exactly the ID stored on the widget; a missing
                // entity or a differing ID leaves that widget as it is.
                if (entity == null || TextUtils.isEmpty(entity.id) || !entity.id.equals(bundle.getString("extra_item_id"))) {
                    return;
                }
                Utils.updateWidgetItem(mService.getContext(), entity);
            });
        }
    }
}
