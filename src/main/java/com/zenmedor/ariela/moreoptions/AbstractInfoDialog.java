/*
 * Shows one entity in a bottom sheet and keeps it current while open. The constructor inflates the
 * subclass layout and registers the dialog with the shared ServiceClient. From then on,
 * onEntityUpdated swaps in each newer copy of the same entity and calls the subclass's updateView,
 * while a websocket disconnect or server switch closes the sheet. The static showInfoDialog picks
 * the subclass from the entity's domain. The remaining helpers filter attribute keys, reformat
 * timestamps and tint the entity icon for subclasses.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractInfoDialog extends BottomSheetDialog implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(AbstractInfoDialog.class);

    // attribute keys that are not shown in the extended info list
    private static final String[] mRejectedInfoItems = new String[]{"id", "supported_features", "icon",
            "friendly_name", "entity_picture", "battery_level", "battery_icon",
            "fan_speed", "fan_speed_list", "entity_id", "tap_action", "hold_action", "effect",
            "effect_list", "xy_color", "rgb_color", "hs_color", "plant_min_value", "plant_max_value",
            "unit_of_measurement", "device_class", "order", "hidden", "auto", "brightness", "forecast"
    };

    protected final Context mContext;
    protected final ServiceClient mServiceClient;
    /**
     * Not final because onEntityUpdated replaces it with the latest copy of the entity, so
     * subclasses should read it at use time rather than caching it.
     */
    protected Entity mEntity;

    public AbstractInfoDialog(@NonNull Context context, @NonNull Entity entity) {
        super(context);
        mEntity = entity;
        // Runs before the layout is inflated, so the entity already carries its default icon when
        // any subclass first renders it.
        HassUtils.applyDefaultIcon(mEntity);
        // getLayoutRes is called here, inside the super constructor, before any subclass
        // constructor body has run, so implementations must return a constant and not depend on
        // their own fields.
        setContentView(LayoutInflater.from(context).inflate(getLayoutRes(), null, false));
        setDismissWithAnimation(true);
        mContext = context;
        mServiceClient = ServiceClient.getInstance(context);
        // The dismiss listener below and detaching from the window remove this registration, so a
        // dialog stays a listener until it is dismissed or its window goes away.
        mServiceClient.addListener(this);

        // Unregisters first and then calls the subclass hook, so onDialogDismissed runs after this
        // dialog has stopped receiving updates.
        setOnDismissListener(dialog -> {
            if (mServiceClient != null) {
                mServiceClient.removeListener(AbstractInfoDialog.this);
            }
            onDialogDismissed();
        });

        // Reads the shared boolean preference, which defaults to false, so the dialog's window
        // follows the app-wide fullscreen setting.
        if (Utils.getSharedBooleanValue(context, "setting_fullscreenmode", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mServiceClient != null) {
            mServiceClient.removeListener(this);
        }
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    /**
     * Factory for every entity info view. A null entity or null context is logged and ignored
     * without showing anything.
     */
    public static void showInfoDialog(Entity entity, Context context) {
        if (entity == null) {
            Log.e(TAG, "showInfoDialog: null entity");
            return;
        }

        if (context == null) {
            Log.e(TAG, "showInfoDialog: null context");
            return;
        }

        AbstractInfoDialog dialog;

        switch (entity.getDomain()) {
            case "media_player":
                dialog = new MediaPlayerInfoDialog(context, entity);
                break;
            case "automation":
                dialog = new AutomationInfoDialog(context, entity);
                break;
            case "alarm_control_panel":
                dialog = new AlarmPanelInfoDialog(context, entity);
                break;
            case "climate":
                dialog = new ClimateInfoDialog(context, entity);
                break;
            case "light":
                dialog = new LightInfoDialog(context, entity);
                break;
            case "vacuum":
                dialog = new VacuumInfoDialog(context, entity);
                break;
            // Camera entities get no dialog: an activity is started with the entity id instead,
            // and the early return skips show().
            case "camera":
                Intent intent = new Intent(context, BaseFragmentActivity.class);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", entity.id);
                context.startActivity(intent);
                return;
            // These three domains fall through to the same tracker dialog.
            case "device_tracker":
            case "person":
            case "zone":
                dialog = new DeviceTrackerInfoDialog(context, entity);
                break;
            default:
                // Any other domain, for example "switch", gets GenericInfoDialog unless the entity
                // reports itself as an input date/time.
                if (entity.isInputDateTime()) {
                    dialog = new InputTimeInfoDialog(context, entity);
                } else {
                    dialog = new GenericInfoDialog(context, entity);
                }
                break;
        }
        dialog.show();
    }

    protected abstract void updateView();

    protected abstract void onDialogDismissed();

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entityMap) {
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    @Override
    public void onWebsocketConnected() {
    }

    @Override
    public void onWebsocketDisconnected() {
        // Dismissing only a visible dialog also fires the dismiss listener, which unregisters it
        // from the ServiceClient.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        // The match uses Entity.equals. The incoming object then replaces mEntity so that
        // updateView renders the fresh state.
        if (mEntity.equals(entity)) {
            mEntity = entity;
            updateView();
        }
    }

    /**
     * Linear, case-sensitive exact match against the rejected list. For example "brightness" gives
     * false, while "Brightness" or a null key gives true.
     */
    protected boolean isExtendedInfoAllowed(String itemKey) {
        boolean result = true;
        for (String rejectedInfoItem : mRejectedInfoItems) {
            if (rejectedInfoItem.equals(itemKey)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void onSwitchServerEvent() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Expects a numeric zone offset such as +0000, as the "Z" pattern requires, and formats in the
     * device's default time zone. If parsing fails, including on null input, the input string is
     * returned unchanged.
     */
    protected String formatTimestamp(String lastChanged) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            Date date = inputFormat.parse(lastChanged);

            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US);
            return outputFormat.format(date);
        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
            return lastChanged;
        }
    }

    protected void vibrateUI() {
        Utils.vibrateUI(mContext);
    }

    /**
     * Returns silently for a null view or entity. Icons that are not the default always lose their
     * color filter, so only default icons are tinted.
     */
    protected void updateColor(@Nullable Entity entity, ImageView logoView) {
        if (logoView == null) {
            return;
        }

        if (entity == null) {
            return;
        }

        if (entity.type == EntityType.SWITCH || entity.type == EntityType.SENSOR) {
            // A switch or sensor counts as on only when its state equals the "true" form of its
            // on-state. Any other value, such as an unavailable state, gets the off tint.
            boolean isOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

            int color = isOn ? Utils.getThemeColor(mContext, R.attr.sensor_tint_on) : Utils.getThemeColor(mContext, R.attr.sensor_tint_off);

            if (!entity.hasDefaultIcon()) {
                logoView.setColorFilter(null);
            } else if (!isOn) {
                logoView.setColorFilter(Utils.getColorFilter(color));
            } else {
                logoView.setColorFilter(Utils.getColorFilter(color));
            }
        } else {
            // Types other than switch and sensor ignore their state: default icons always get the
            // off tint.
            if (entity.hasDefaultIcon()) {
                logoView.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            } else {
                logoView.setColorFilter(null);
            }
        }
    }
}
