/*
 * Shows one entity as a glance tile with its name, formatted state and an icon tinted by on/off
 * state, and turns taps and long presses into actions. updateViews honours optional "show_name"
 * and "show_state" booleans, which default to true, and loads the icon asynchronously, applying
 * the tint in the load callback. Both gestures parse a JSON action string, "tap_action" or
 * "hold_action", and pass it to performClickAction, which opens more info, toggles, calls a
 * service or does nothing. A tap without a tap_action opens more info; a long press without a
 * hold_action does nothing.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GlanceViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(GlanceViewHolder.class);

    private final TextView status;
    /**
     * Set from the item view's context; it hides the inherited field of the same name, so every
     * mContext in this class refers to it.
     */
    private final Context mContext;

    private static final String ACTION = "action";

    /**
     * Recognised values of the "action" key; navigate and none are accepted but do nothing.
     */
    private static final String MORE_INFO = "more-info";
    private static final String TOGGLE = "toggle";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";
    private static final String NONE = "none";

    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    private static final String ICON = "icon";

    public GlanceViewHolder(View itemView) {
        super(itemView);

        mContext = itemView.getContext();
        status = itemView.findViewById(R.id.status);
        LinearLayout parent = itemView.findViewById(R.id.parent);

        // Without a parent view in the layout, the tile gets no tap or long-press handling.
        if (parent != null) {
            parent.setOnClickListener(view -> handleOnClickListener());
            // Returning true consumes the long press, so a click does not also fire after it.
            parent.setOnLongClickListener(view -> {
                handleLongPressListener();
                return true;
            });
        }
    }

    @Override
    protected void updateViews() {


        if (name != null) {
            // A hidden or empty name is made INVISIBLE rather than GONE, so the tile keeps its
            // layout space.
            boolean showName = entity.attributes.has("show_name") ? entity.attributes.getBool("show_name") :true;
            if (showName) {
                if (!TextUtils.isEmpty(entity.getFriendlyName())) {
                    name.setText(entity.getFriendlyName());
                    name.setVisibility(View.VISIBLE);
                    Utils.validateTextViewScroll(name);
                } else {
                    name.setVisibility(View.INVISIBLE);
                }
            } else {
                name.setVisibility(View.INVISIBLE);
            }
        }
        if (status != null) {
            boolean showState = entity.attributes.has("show_state") ? entity.attributes.getBool("show_state") :true;
            if (showState) {
                status.setText(Utils.getEntityFormattedState(entity, mContext));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.INVISIBLE);
            }
        }

        if (logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                // The tint is applied only after a drawable arrives; a null drawable leaves the
                // previous image and tint in place.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, (drawable) -> {
                    if (drawable == null){
                        Log.e(TAG, "updateView: null drawable");
                        return;
                    }
                    logo.setImageDrawable(drawable);
                    updateColor();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Cameras keep their icon untouched, and entities with a non-default icon have any filter
     * cleared. Default icons use sensor_tint_on when on; when off they use white if the tile has
     * no name view, else sensor_tint_off.
     */
    private void updateColor() {
        if (entity == null) {
            Log.e(TAG, "updateColor: null entity");
            return;
        }
        if (entity.type == EntityType.CAMERA)
            return;

        boolean stateOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
        if (!entity.hasDefaultIcon()) {
            logo.setColorFilter(null);
            return;
        }

        if (!stateOn) {
            if (name == null) {
                logo.setColorFilter(Utils.getColorFilter(Color.WHITE));
            } else {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            }
        } else {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }

    }


    private void handleOnClickListener() {
        // The action is stored as a JSON string and parsed here; malformed JSON is only logged.
        String actionString = entity.attributes.getString("tap_action");
        if (TextUtils.isEmpty(actionString)) {
            showMoreInfoDialog();
            return;
        }
        try {
            JSONObject actionObject = new JSONObject(actionString);
            performClickAction(actionObject);
        } catch (JSONException exception) {
            Log.e(TAG, "handleOnClickListener: exception = " + exception.toString());
        }

    }

    private void showMoreInfoDialog() {
        // Cameras open BaseFragmentActivity with a fragment id and the entity id instead of the
        // info dialog.
        if (entity.type == EntityType.CAMERA) {
            Intent intent = new Intent(mContext, BaseFragmentActivity.class);
            intent.putExtra("extra_fragment_id", 9);
            intent.putExtra("extra_entity_id", entity.id);
            mContext.startActivity(intent);
        } else {
            AbstractInfoDialog.showInfoDialog(entity, mContext);
        }
    }

    private void handleLongPressListener() {
        String actionString = entity.attributes.getString("hold_action");
        if (TextUtils.isEmpty(actionString))
            return;
        try {
            JSONObject actionObject = new JSONObject(actionString);
            performClickAction(actionObject);
        } catch (JSONException exception) {
            Log.e(TAG, "handleLongPressListener: exception = " + exception.toString());
        }
    }

    private void performClickAction(JSONObject actionObject) {
        try {
            // A missing "action" key throws and is logged, so nothing happens; unknown action
            // values fall through the switch.
            String actionType = actionObject.getString(ACTION);
            switch (actionType) {
                case MORE_INFO:
                    showMoreInfoDialog();
                    break;
                case NONE:
                    break;
                case TOGGLE:
                    // Any state other than the entity's on state counts as off, so the request
                    // asks for the opposite of the current state.
                    boolean isStateOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));
                    mClient.send(new ToggleRequest(entity, !isStateOn), null);
                    break;
                case CALL_SERVICE:
                    // The service must be "domain.service": "light.turn_on" splits into "light"
                    // and "turn_on". Without a dot nothing is sent, and parts after the second are
                    // ignored.
                    String service = actionObject.has(SERVICE) ? actionObject.getString(SERVICE) : "";
                    if (TextUtils.isEmpty(service))
                        break;
                    String data = actionObject.has(SERVICE_DATA) ? actionObject.getString(SERVICE_DATA) : "";
                    ServiceData serviceData = new ServiceData("");
                    // Each top-level key of service_data is copied into the request payload with
                    // its parsed value.
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject dataObject = new JSONObject(data);
                        Iterator<String> keys = dataObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = dataObject.get(key);
                            serviceData.put(key, value);
                        }
                    }

                    String[] serviceParts = service.split("\\.");
                    if (serviceParts.length < 2)
                        break;
                    ServiceRequest request = new ServiceRequest(serviceParts[0], serviceParts[1], serviceData);
                    mClient.send(request, null);
                    break;
                case NAVIGATE:
                    break;
            }
        } catch (JSONException exception) {
            Log.e(TAG, "handleLongPressListener: exception = " +exception.toString());
        }
    }

}
