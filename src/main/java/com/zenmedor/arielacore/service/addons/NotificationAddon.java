/*
 * Shows a persistent status notification for the service: a small view with the connection state
 * as its title, and an expanded view with up to five entity slots chosen by the
 * setting_notification_entities JSON list of ids. Websocket connect and disconnect go through
 * sendNotification, which rebuilds the channel, both layouts and the builder for the running API
 * level, then calls updateNotification. updateNotification fills each slot through
 * updateNotificationEntity, which loads the slot's icon asynchronously through
 * retrieveEntityImage. The expanded RemoteViews and the builder are shared state, so every change
 * edits that layout and reposts the same builder under one notification id.
 */
package com.zenmedor.arielacore.service.addons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.R;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ArielaStateMachine;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationAddon extends AbstractAddon {
    private static final String TAG = Utils.makeTAG(NotificationAddon.class);

    /**
     * Notification id used by every notify and cancel call, so each post replaces the previous
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_TAG = 16661;
    /**
     * Rebuilt on every sendNotification and updateNotification call, and handed to the builder
     * again each time. Entity updates change this object and then post the builder again.
     */
    private RemoteViews notificationLayoutExpanded;
    /**
     * Built by sendNotification only on API 26 and up, and null before then. Every repost checks
     * this builder first, so when it exists it is used instead of the compat builder.
     */
    private Notification.Builder mNotificationBuilderO = null;
    /**
     * Built by sendNotification only below API 26, and used for reposts only while
     * mNotificationBuilderO is null.
     */
    private NotificationCompat.Builder mNotificationBuilder = null;

    public NotificationAddon(ArielaStateMachine service) {
        super(service);
        // Posts the "Connected" notification at once, so the notification exists as soon as the
        // addon is constructed.
        onWebsocketConnected();
    }

    /**
     * Returns false on a wear build or when the context is not an ArielaService; otherwise returns
     * true only from API 26 (O) on.
     */
    public static boolean canCreate(Context context) {
        if(Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        if(!(context instanceof ArielaService)) {
            Log.e(TAG, "canCreate: allowing notification addon only if created by ArielaService");
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public void cleanup() {
        if(Utils.DEBUG) Log.d(TAG, "cleanup: called");
        NotificationManager mNotificationManager = (NotificationManager)
                mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Cancelling by id removes the posted notification, and stopForeground(true) below
            // also removes the service's foreground notification.
            mNotificationManager.cancel(NOTIFICATION_TAG);
        }

        // The context is cast to ArielaService; a failed cast or any other exception from this
        // step is only logged, so the rest of the shutdown is not interrupted.
        try {
            ((ArielaService) mService.getContext()).stopForeground(true);
        }
        catch (Exception e) {
            Log.e(TAG, "cleanup: exception = " + e.toString() );
        }
    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public void onWebsocketConnected() {
        // The server URL is passed as the message argument, which only reaches the debug log; the
        // state word is the title shown in the small view.
        sendNotification(Utils.getServerURL(mService.getContext()), "Connected");
    }

    @Override
    public void onWebsocketDisconnected() {
        sendNotification(Utils.getServerURL(mService.getContext()), "Disconnected");
    }

    /**
     * Only entities listed in setting_notification_entities cause a refresh, which refills all
     * slots. Parse errors and other failures are logged and then dropped.
     */
    @Override
    public void onEntityUpdated(String data) {
        try {
            Ason ason = new Ason(data);
            // The event JSON is mapped onto EventResult and only its new_state entity is used; a
            // missing new_state ends the call without touching the notification.
            EventResult eventResult = Ason.deserialize(ason, EventResult.class);
            Entity entity = eventResult.event.data.new_state;
            if(entity == null) {
                return;
            }

            entity.applyType();
            try {
                String values = Utils.getSharedStringValue(mService.getContext(),
                        "setting_notification_entities", "");
                // An unset or empty setting means no slots are configured, so the event is
                // ignored.
                if (!TextUtils.isEmpty(values)) {
                    JSONArray jsonArray = new JSONArray(values);
                    // A stored "[]" switches the expanded view to its no_content panel and
                    // reposts, the same result updateNotification gives for an empty list.
                    if (jsonArray.length() == 0) {
                        Log.e(TAG, "onEntitiesAvailable: no items");
                        rebuildExpandedLayout();
                        notificationLayoutExpanded.setViewVisibility(R.id.content, View.GONE);
                        notificationLayoutExpanded.setViewVisibility(R.id.no_content, View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mNotificationBuilderO != null) {
                            NotificationManager mNotificationManager = (NotificationManager)
                                    mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (mNotificationManager != null) {
                                mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                            }
                        }
                        else if(mNotificationBuilder != null) {
                            NotificationManager mNotificationManager = (NotificationManager)
                                    mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (mNotificationManager != null) {
                                mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                            }
                        }
                    } else {
                        // The scan stops at the first match. The refresh then reads every listed
                        // entity from the service again, so the entity parsed above is used only
                        // for matching.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (entity.id.equals(jsonArray.getString(i))) {
                                // Each slot index is the entry's position in the saved list, so the
                                // third id in the list fills slot 2.
                                updateNotification();
                                return;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "onEntitiesAvailable: exception = " + e.toString());
            }
        }
        catch (Exception e){
            Log.e(TAG, "onEntityUpdated: exception = " + e.toString() );
        }
    }

    @Override
    public void onEntitiesAvailable() {
        // Refills every slot from the entities the service currently holds.
        updateNotification();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Replaces the expanded layout with a fresh RemoteViews, which drops every visibility, text,
     * bitmap and click action queued on the old one. It then attaches the new layout to whichever
     * builder exists, preferring the API 26 builder. The errorMsg text is gray by day and white in
     * night mode, like the other texts.
     */
    private void rebuildExpandedLayout() {
        notificationLayoutExpanded = new RemoteViews(getContext().getPackageName(),
                R.layout.notification_sensors_big);
        notificationLayoutExpanded.setTextColor(R.id.errorMsg,
                !Utils.getNightModeEnabled(mService.getContext()) ? Color.GRAY :
                        Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationBuilderO != null) {
            mNotificationBuilderO.setCustomBigContentView(notificationLayoutExpanded);
        } else if (mNotificationBuilder != null) {
            mNotificationBuilder.setCustomBigContentView(notificationLayoutExpanded);
        }
    }


    /**
     * Creates the channel, the small layout holding the title, a new expanded layout and a new
     * builder for the running API level, then hands off to updateNotification to fill the slots.
     * Below API 26 the notification is posted here first. From API 26 on this method posts nothing
     * itself and relies on updateNotification, which returns early while
     * setting_notification_entities is empty.
     */
    private void sendNotification(String message, String title) {
        if(Utils.DEBUG) Log.d(TAG, "sendNotification: message = " + message +
                " title = " + title);
        NotificationManager mNotificationManager = (NotificationManager)
                mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager == null) {
            Log.e(TAG, "sendNotification: null notification service");
            return;
        }

        final RemoteViews notificationLayout = new RemoteViews(getContext().getPackageName(),
                R.layout.notification_sensors_small);
        rebuildExpandedLayout();
        notificationLayout.setTextViewText(R.id.textView, title);
        notificationLayout.setTextColor(R.id.textView,
                Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE :
                        Color.GRAY);
        // Creates the notification channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // The id of the channel.
            CharSequence name = "Ariela";
            // Low importance keeps the channel from making sound for this persistent notification.
            int importance = NotificationManager.IMPORTANCE_LOW;

            // The channel id is "Ariela", the same id both builders pass, and the visible channel
            // name comes from the default_notification_channel_id string resource. Creating an
            // existing channel again only updates its name, so this can run on every call.
            NotificationChannel notificationChannel = new NotificationChannel(name.toString(),
                    mService.getContext().getString(R.string.default_notification_channel_id), importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mNotificationManager.cancel(NOTIFICATION_TAG);
        // Creates an explicit intent for an Activity in your app
        ComponentName cn = new ComponentName(mService.getContext().getPackageName(),
                "com.zenmedor.ariela.DashboardActivity");
        Intent resultIntent = new Intent();
        resultIntent.setComponent(cn);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE is only added from API 23 (M), where it first exists. With request code 0
        // and no update flag, a matching pending intent the system already holds is reused.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mService.getContext(), 0, resultIntent,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));


        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setOnlyAlertOnce limits the default sound to the first post, so the many reposts
            // caused by slot and icon updates stay silent.
            mNotificationBuilder = new NotificationCompat.Builder(mService.getContext(), "Ariela")
                    .setSmallIcon(R.drawable.ariela_logo_grayscale)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setCustomBigContentView(notificationLayoutExpanded)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(false)
                    .setSound(defaultSoundUri);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // PRIORITY_MIN gives the same low prominence below API 26 that the low-importance
                // channel gives from API 26 on.
                mNotificationBuilder.setPriority(Notification.PRIORITY_MIN);
            }

            // Posted before the slots are filled, so the title shows even when no entity list is
            // set.
            mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
            updateNotification();
        }
        else {
            // setOngoing stops the user from swiping the notification away, and setOnlyAlertOnce
            // keeps the repeated reposts silent.
            mNotificationBuilderO = new Notification.Builder(mService.getContext(), "Ariela")
                    .setSmallIcon(R.drawable.ariela_logo_grayscale)
                    .setContentIntent(resultPendingIntent)
                    .setOngoing(true)
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setCustomBigContentView(notificationLayoutExpanded)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setAutoCancel(false);
            // In night mode the notification is colorized black, to go with the white texts and
            // icon tints used in that mode.
            if(Utils.getNightModeEnabled(mService.getContext())) {
                mNotificationBuilderO.setColorized(true)
                        .setColor(Color.BLACK);
            }
            updateNotification();
        }
    }

    /**
     * Reads the saved id list and redraws the expanded view from scratch. An empty string returns
     * with no change, "[]" shows the no_content panel, and any other list fills the five fixed
     * slots. Malformed JSON throws before the layout is rebuilt, so the stack trace is printed and
     * the previous notification stays.
     */
    private void updateNotification() {
        String values = Utils.getSharedStringValue(mService.getContext(),
                "setting_notification_entities", "");
        if(TextUtils.isEmpty(values)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(values);
            rebuildExpandedLayout();
            if(jsonArray.length() == 0) {
                notificationLayoutExpanded.setViewVisibility(R.id.content, View.GONE);
                notificationLayoutExpanded.setViewVisibility(R.id.no_content, View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mNotificationBuilderO != null) {
                    NotificationManager mNotificationManager = (NotificationManager)
                            mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if(mNotificationManager != null) {
                        mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                    }
                }
                else if(mNotificationBuilder != null) {
                    NotificationManager mNotificationManager = (NotificationManager)
                            mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if(mNotificationManager != null) {
                        mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                    }
                }
            }
            else {
                // There are always five passes: entries after the fifth are ignored, and missing
                // ones get "" so their slot is hidden. With ["a","b"], slots 0 and 1 show a and b,
                // and slots 2 to 4 are hidden.
                for (int i = 0; i < 5; i++) {
                    if (i < jsonArray.length())
                        updateNotificationEntity(i, jsonArray.getString(i));
                    else
                        updateNotificationEntity(i, "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one slot of the expanded layout from the service's entity and reposts the whole
     * notification, so a full refresh posts five times, plus once for each icon that loads. An
     * empty id, or an id the service does not know, hides the slot. pos must be 0 to 4, the range
     * that updateNotification passes.
     */
    private void updateNotificationEntity(int pos, String entityID) {
        Entity mEntity = null;
        if(!TextUtils.isEmpty(entityID))
            mEntity = mService.getEntityByID(entityID);
        if(mEntity == null) {
            Log.e(TAG, "updateNotificationEntity: failed to retrieve entity = " + entityID);
        }
        int imageId = -1;
        int parent = -1;
        int name = -1;
        // Maps the slot index to the image, container and name view ids in the expanded layout.
        switch (pos) {
            case 0:
                imageId = R.id.entity1Image;
                parent = R.id.entity1;
                name = R.id.entity1Name;
                break;
            case 1:
                imageId = R.id.entity2Image;
                parent = R.id.entity2;
                name = R.id.entity2Name;
                break;
            case 2:
                imageId = R.id.entity3Image;
                parent = R.id.entity3;
                name = R.id.entity3Name;
                break;
            case 3:
                imageId = R.id.entity4Image;
                parent = R.id.entity4;
                name = R.id.entity4Name;
                break;
            case 4:
                imageId = R.id.entity5Image;
                parent = R.id.entity5;
                name = R.id.entity5Name;
                break;
        }
        if(Utils.DEBUG) Log.d(TAG, "updateNotificationEntity: imageId = " + imageId +
            " parent = " + parent + " pos = " + pos + " entityId = " + entityID);
        notificationLayoutExpanded.setViewVisibility(parent, mEntity == null ? View.GONE : View.VISIBLE);
        // The content panel is shown and no_content hidden on every call, whether or not this slot
        // has an entity.
        notificationLayoutExpanded.setViewVisibility(R.id.content, View.VISIBLE);
        notificationLayoutExpanded.setViewVisibility(R.id.no_content, View.GONE);
        if(mEntity != null) {
            Intent onClickIntent = new Intent();
            onClickIntent.setClassName(mService.getContext().getPackageName(),
                    "com.zenmedor.ariela.service.receivers.BootReceiver");
            // The action is set to the entity id so that each slot's intent is distinct under
            // Intent.filterEquals. Without it, request code 0 and FLAG_UPDATE_CURRENT would make
            // all slots share one PendingIntent carrying the last slot's extras.
            onClickIntent.setAction(entityID);
            onClickIntent.putExtra("extra_item_id", entityID);
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(getContext(), 0, onClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            notificationLayoutExpanded.setOnClickPendingIntent(parent, onClickPendingIntent);
            // The setting_notification_entity_value switch picks the slot label: the formatted
            // state when on, the friendly name when off. Either way the text colour follows night
            // mode.
            if (Utils.getSharedBooleanValue(mService.getContext(),
                    "setting_notification_entity_value", false)) {
                notificationLayoutExpanded.setTextViewText(name, Utils.getEntityFormattedState(mEntity));
                notificationLayoutExpanded.setTextColor(name,
                        Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE :
                                Color.GRAY);
            } else {
                notificationLayoutExpanded.setTextViewText(name, mEntity.getFriendlyName());
                notificationLayoutExpanded.setTextColor(name,
                        Utils.getNightModeEnabled(mService.getContext()) ? Color.WHITE :
                                Color.GRAY);
            }
            // The tint is set now and set again once the icon bitmap arrives.
            int tint = getColorFilter(mEntity);
            notificationLayoutExpanded.setInt(imageId, "setColorFilter", tint);

            retrieveEntityImage(mEntity, imageId);
        }

        // A failure while posting is logged, so one slot cannot stop the slots after it from
        // refreshing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mNotificationBuilderO != null) {
            NotificationManager mNotificationManager = (NotificationManager)
                    mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotificationManager != null) {
                try {
                    mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                }
                catch (Exception e) {
                    Log.e(TAG, "updateNotificationEntity: exception = " + e.toString() );
                }
            }
        }
        else if(mNotificationBuilder != null) {
            NotificationManager mNotificationManager = (NotificationManager)
                    mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotificationManager != null) {
                try {
                    mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                }
                catch (Exception e) {
                    Log.e(TAG, "updateNotificationEntity: exception = " + e.toString() );
                }
            }
        }
    }

    /**
     * Loads the entity icon through ImageUtils. In the callback it scales the icon to fit 48x48,
     * sets it on the slot with its tint and reposts. A null drawable leaves the slot image
     * unchanged. Exceptions thrown before getEntityDrawable returns are logged.
     */
    private void retrieveEntityImage(Entity entity, int imageId) {
        try {
            HassUtils.applyDefaultIcon(entity);
            ImageUtils imageUtils = ImageUtils.getInstance(getContext());
            imageUtils.getEntityDrawable(mService.getContext(), entity, (d)-> {
                if(d == null) {
                    Log.e(TAG, "retrieveEntityImage: null drawable for " + entity.id);
                    return;
                }
                Drawable drawable = d;
                // The callback expects a BitmapDrawable; any other drawable type makes this cast
                // throw.
                Bitmap bitmap = (((BitmapDrawable) drawable).getBitmap());
                bitmap = scaleBitmap(bitmap, 48, 48);
                notificationLayoutExpanded.setImageViewBitmap(imageId, bitmap);
                int tint = getColorFilter(entity);
                notificationLayoutExpanded.setInt(imageId, "setColorFilter", tint);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mNotificationBuilderO != null) {
                    NotificationManager mNotificationManager = (NotificationManager)
                            mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if(mNotificationManager != null) {
                        mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilderO.build());
                    }
                }
                else if(mNotificationBuilder != null) {
                    NotificationManager mNotificationManager = (NotificationManager)
                            mService.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if(mNotificationManager != null) {
                        mNotificationManager.notify(NOTIFICATION_TAG, mNotificationBuilder.build());
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "retrieveEntityImage: exception = " + e.toString() );
        }
    }

    /**
     * Returns white in night mode and gray otherwise. Red is used instead only for a switch or
     * sensor whose current state equals its on state and that still has its default icon. A null
     * entity gets the plain colour.
     */
    private int getColorFilter(Entity tmpEntity) {
        int iconColor = Utils.getNightModeEnabled(mService.getContext()) ?
                Color.WHITE :
                Color.GRAY;
        if(tmpEntity == null)
            return iconColor;
        if(tmpEntity.type == EntityType.SWITCH || tmpEntity.type == EntityType.SENSOR) {
            boolean isOn = tmpEntity.getCurrentState().equals(HassUtils.getOnState(tmpEntity, true));
            if (tmpEntity.hasDefaultIcon()) {
                if (isOn) {
                    iconColor = Color.RED;
                }
            }
        }
        return iconColor;
    }

    /**
     * Scales by the smaller of the two ratios, so the result fits inside the box and keeps its
     * aspect. For example, 96x64 gives ratios 0.5 and 0.75, so the result is 48x32. Smaller
     * sources are enlarged: 24x24 becomes 48x48. Sizes are truncated to ints, and filtering is
     * off.
     */
    private static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if(src == null) {
            Log.e(TAG, "scaleBitmap: input src is null");
            return null;
        }
        double widthRatio = maxWidth / (double)src.getWidth();
        double heightRatio = maxHeight / (double)src.getHeight();
        double ratio = Math.min(widthRatio, heightRatio);
        int width = (int)(src.getWidth() * ratio);
        int height = (int)(src.getHeight() * ratio);
        return Bitmap.createScaledBitmap(src, width, height, false);
    }
}
