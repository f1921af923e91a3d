/*
 * Home screen widget provider that shows one entity's name, value and icon, driven by an options
 * bundle per widget that AddWidgetActivity first fills. Standard updates redraw each widget from
 * its stored options. A broadcast with the custom update action loads the icon asynchronously and,
 * for every widget whose stored item id matches the intent, writes the new name and value into the
 * options and persists them as JSON under "widget_" plus the widget id. onEnabled reads that JSON
 * back into the options bundles. Both redraw paths in updateAppWidget build the same click intent
 * and text size mapping.
 */
package com.zenmedor.ariela.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import org.json.JSONObject;

public class SensorWidget extends AppWidgetProvider {

    private final static String TAG = Utils.makeTAG(SensorWidget.class);

    /**
     * Custom broadcast action handled in onReceive; its extras carry item id, value, name and
     * image name and URL.
     */
    public final static String WIDGET_SENSOR_COMPONENT_UPDATE = "com.zenmedor.ariela.sensorupdate";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onUpdate: called");
        for (int counter=0;counter<appWidgetIds.length;counter++) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetIds[counter], null, null);
            } catch (Exception ex) {
                Log.e(TAG, "onUpdate: exception = " + ex.toString());
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onEnabled: called");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, SensorWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
        if(appWidgetIds == null || appWidgetIds.length == 0) {
            Log.e(TAG, "onEnabled: null items");
            return;
        }
        for(int id:appWidgetIds) {
            // Key written by updateAppWidget whenever a matching update arrives.
            String sharedPref = Utils.getSharedStringPrefValue(context, "widget_" + id, "");
            if(TextUtils.isEmpty(sharedPref)) {
                Log.e(TAG, "onEnabled: failed to retrieve config for widget id = " + id);
                continue;
            }
            if(com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "onEnabled: updating widget id = " + id);
            try {
                Bundle extras = new Bundle();
                // getString and getInt throw on a missing key, so an incomplete entry leaves that
                // widget's options untouched while the loop continues.
                JSONObject jsonObject = new JSONObject(sharedPref);
                String value = jsonObject.getString("value");
                String name = jsonObject.getString("name");
                String imageName = jsonObject.getString("imageName");
                String imageUrl = jsonObject.getString("imageLink");
                int textSize = jsonObject.getInt("size");
                String entityId = jsonObject.getString("id");
                extras.putString("extra_item_value", value);
                extras.putString("extra_item_id", entityId);
                extras.putString("extra_item_name", name);
                extras.putString("extra_image_name", imageName);
                extras.putString("extra_image_url", imageUrl);
                extras.putInt("extra_item_text_size", textSize);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    appWidgetManager.updateAppWidgetOptions(id, extras);
                }
            } catch (Exception ex) {
                Log.e(TAG, "onEnabled: exception = " + ex.toString());
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onDisabled: called");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the custom action is handled here; every other broadcast goes to the base class.
        if(WIDGET_SENSOR_COMPONENT_UPDATE.equals(intent.getAction())) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getClass()));
            Bundle appWidgetOptions = null;
            // Every widget whose stored item id equals the intent's id is refreshed, so several
            // widgets for one entity all update from a single broadcast.
            for(int counter=0;counter<appWidgetIds.length; counter++) {
                // Options are only available on API 16 or higher
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetIds[counter]);

                if (appWidgetOptions != null &&
                        intent.getExtras().getString("extra_item_id", "").equals(appWidgetOptions.getString("extra_item_id"))) {

                    try {
                        String imageName = intent.getStringExtra("extra_image_name");
                        String imageUrl = intent.getStringExtra("extra_image_url");
                        // The lambda needs an effectively final copy of the loop index to pick the
                        // widget id when the drawable arrives.
                        final int counter2 = counter;
                        // The image name and URL come from the intent, not from the stored
                        // options, and the drawable may arrive after onReceive has returned.
                        ImageUtils.getInstance(context).getEntityDrawable(context, imageName, imageUrl,
                                drawable -> {
                                    try {
                                        updateAppWidget(context, appWidgetManager, appWidgetIds[counter2], intent,
                                                drawable);
                                    } catch (Exception ex) {
                                        Log.e(TAG, "onReceive: exception = " + ex.toString());
                                        Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } catch (Exception ex) {
                        Log.e(TAG, "updateWidgetItem: exception = " + ex.toString());
                        ex.printStackTrace();
                    }

                }
            }

        } else {
            // The base AppWidgetProvider dispatches standard widget broadcasts to onUpdate,
            // onEnabled and onDisabled.
            super.onReceive(context, intent);
        }
    }

    /**
     * Intent and drawable are both null when called from onUpdate. The widget is redrawn only when
     * shouldUpdate ends up true; otherwise it keeps whatever views it already has.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId, Intent intent, Drawable drawable) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sensor);

        Bundle appWidgetOptions = null;

        // Options are only available on API 16 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

        boolean shouldUpdate = false;

        // Intent path: runs only when the broadcast names an item, then checks it against this
        // widget's stored id.
        if (intent != null && !TextUtils.isEmpty(intent.getCharSequenceExtra("extra_item_id"))) {
            Bundle extras = intent.getExtras();
            String itemId = extras.getString("extra_item_id", "");

            if(com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "updateAppWidget: itemId = " + itemId + " bundle id = " + appWidgetOptions.get("extra_item_id"));

            if (!itemId.equals(appWidgetOptions.get("extra_item_id"))) {
                shouldUpdate = false;
            } else {
                shouldUpdate = true;

                String value = extras.getString("extra_item_value", "");
                String name = extras.getString("extra_item_name", "");
                // The new value and name are written back so later redraws from stored options
                // show the latest state.
                appWidgetOptions.putString("extra_item_value", value);
                appWidgetOptions.putString("extra_item_name", name);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    appWidgetManager.updateAppWidgetOptions(appWidgetId, appWidgetOptions);
                try {
                    // Uses the same key names onEnabled parses, so the stored widget can be
                    // restored later.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", name);
                    jsonObject.put("value", value);
                    jsonObject.put("id", appWidgetOptions.getString("extra_item_id"));
                    jsonObject.put("size", appWidgetOptions.getInt("extra_item_text_size"));
                    jsonObject.put("imageName", appWidgetOptions.getString("extra_image_name"));
                    jsonObject.put("imageLink", appWidgetOptions.getString("extra_image_url"));
                    Utils.setSharedPrefValue(context, "widget_" + appWidgetId, jsonObject.toString());
                } catch (Exception ex) {
                    Log.d(TAG, "updateAppWidget: exception = " + ex.toString());
                }

                Bitmap bmp = Utils.drawableToBitmap(drawable);
                Intent updateWidgetIntent = new Intent(context, BootReceiver.class);
                updateWidgetIntent.setAction(itemId);
                updateWidgetIntent.putExtra("extra_item_id", itemId);
                // Same action-as-entity-id scheme as AddWidgetActivity, so the click intents of
                // different entities stay distinct despite the shared request code 0.
                PendingIntent clickPI = PendingIntent.getBroadcast(context, 0,
                        updateWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                views.setOnClickPendingIntent(R.id.switchWidgetLayout, clickPI);
                views.setTextViewText(R.id.switchName, name);
                views.setTextViewText(R.id.valueView, value);

                if(bmp != null) {
                    views.setImageViewBitmap(R.id.switchImgView, null);
                    if(com.zenmedor.arielacore.common.Utils.DEBUG)
                        Log.d(TAG, "updateAppWidget: having image for item id = " + itemId + " w = " + bmp.getWidth() + " h = " + bmp.getHeight());
                    // Only the exact values "locked" and "on" tint the icon; any other value shows
                    // the bitmap as loaded.
                    if(value.equals("locked") ||
                            value.equals("on")) {
                        bmp = Utils.tintImage(bmp, context.getResources().getColor(R.color.sensor_tint_on_dark_theme));
                        views.setImageViewBitmap(R.id.switchImgView, bmp);
                    } else {
                        views.setImageViewBitmap(R.id.switchImgView, bmp);
                    }
                } else {
                    Log.e(TAG, "updateAppWidget: no image for item id = " + itemId);
                }

                // -1 marks a missing size and falls through the switch to the 18/16 sp default.
                int textSize = appWidgetOptions.getInt("extra_item_text_size", -1);

                int nameSize = 18;
                int valueSize = 16;
                // Maps the dialog index to name and value sizes in sp, for example 1 gives 14 and
                // 12, and 4 gives 22 and 20.
                switch (textSize) {
                    case 0: {
                        nameSize = 10;
                        valueSize = 8;
                        break;
                    }
                    case 1: {
                        nameSize = 14;
                        valueSize = 12;
                        break;
                    }
                    case 2: {
                        nameSize = 16;
                        valueSize = 14;
                        break;
                    }
                    // Index 3 ("Large") keeps the 18/16 defaults.
                    case 3:
                    {
                        break;
                    }
                    case 4: {
                        nameSize = 22;
                        valueSize = 20;
                        break;
                    }
                }

                // setTextViewTextSize on RemoteViews requires API 16.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.switchName, TypedValue.COMPLEX_UNIT_SP, nameSize);
                    views.setTextViewTextSize(R.id.valueView, TypedValue.COMPLEX_UNIT_SP, valueSize);
                }
            }
        } else if (TextUtils.isEmpty(appWidgetOptions.getString("extra_item_name"))) {
            shouldUpdate = false;
        } else {
            shouldUpdate = true;
            String name = appWidgetOptions.getString("extra_item_name");
            String value = appWidgetOptions.getString("extra_item_value");
            int textSize = appWidgetOptions.getInt("extra_item_text_size", -1);

            Intent updateWidgetIntent = new Intent(context, BootReceiver.class);
            updateWidgetIntent.setAction(appWidgetOptions.get("extra_item_id").toString());
            updateWidgetIntent.putExtra("extra_item_id",
                    appWidgetOptions.get("extra_item_id").toString());
            PendingIntent clickPI = PendingIntent.getBroadcast(context, 0,
                    updateWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            views.setOnClickPendingIntent(R.id.switchWidgetLayout, clickPI);
            views.setTextViewText(R.id.switchName, name);
            views.setTextViewText(R.id.valueView, value);

            int nameSize = 18;
            int valueSize = 16;
            switch (textSize) {
                case 0: {
                    nameSize = 10;
                    valueSize = 8;
                    break;
                }
                case 1: {
                    nameSize = 14;
                    valueSize = 12;
                    break;
                }
                case 2: {
                    nameSize = 16;
                    valueSize = 14;
                    break;
                }
                case 3:
                {
                    break;
                }
                case 4: {
                    nameSize = 22;
                    valueSize = 20;
                    break;
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.switchName, TypedValue.COMPLEX_UNIT_SP, nameSize);
                views.setTextViewTextSize(R.id.valueView, TypedValue.COMPLEX_UNIT_SP, valueSize);
            }
        }

        // Only the branches that filled views reach the manager; one failing update shows a toast
        // instead of crashing the receiver.
        if(shouldUpdate) {
            try {
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception ex) {
                Log.e(TAG, "updateAppWidget: exception = " + ex.toString());
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
