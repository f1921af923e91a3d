/*
 * Draws an entity-button card for a child entity named by the card's "entity" attribute and runs
 * the card's tap and hold actions against it. updateViews looks up the child once in the client's
 * entity map and then shows or hides the state, name and icon by the card's show_state, show_name
 * and show_icon flags. It also picks a blue background when the child's state equals its on state.
 * A tap with no tap_action opens a camera screen for camera entities and the info dialog
 * otherwise; a hold with no hold_action opens the info dialog. Otherwise the action JSON is handed
 * to performClickAction. onEntityUpdated replaces the child when the ids match and redraws.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceEntityButtonHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceEntityButtonHolder.class);

    /**
     * Child entity driving state, name, icon and actions; null until found in the client's entity
     * map or delivered by a matching update.
     */
    private Entity mChildEntity;

    // UI
    private final TextView mName;
    private final TextView mStatusView;
    private final LinearLayout mBackgroundParent;
    private final LinearLayout mParentLayout;

    private static final String ACTION = "action";

    private static final String ICON = "icon";

    /**
     * Values recognised in the "action" key of tap_action and hold_action; any other value matches
     * no case and does nothing.
     */
    private static final String MORE_INFO = "more-info";
    private static final String TOGGLE = "toggle";
    private static final String NAVIGATE = "navigate";
    private static final String CALL_SERVICE = "call-service";
    private static final String NONE = "none";

    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";


    public LovelaceEntityButtonHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        mStatusView = itemView.findViewById(R.id.tvStatus);
        mBackgroundParent = itemView.findViewById(R.id.backgroundLayout);
        mParentLayout = itemView.findViewById(R.id.parent);
        // Tap and hold handlers are attached only when the layout has the parent view; a long
        // press is always consumed.
        if (mParentLayout != null) {
            mParentLayout.setOnClickListener(v -> handleOnClickListener());
            mParentLayout.setOnLongClickListener(onLongClickListener -> {
                handleLongPressListener();
                return true;
            });
        }

    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "updateViews: called");
        }
        try {
            if (mChildEntity == null) {
                String entityId = (String) this.entity.attributes.get("entity");
                // The child is taken from the client's entity map by the card's "entity" id;
                // exceptions are logged and fall through to the null check.
                this.mChildEntity = (Entity) mClient.getEntities().get(entityId);
                if (mChildEntity != null) {
                    HassUtils.applyDefaultIcon(mChildEntity);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child");
            return;
        }

        if (this.entity.attributes.getBool("show_state")) {
            if (mStatusView != null) {
                String currentState = mChildEntity.getCurrentState();
                mStatusView.setVisibility(View.VISIBLE);
                mStatusView.setText(currentState);
            }
        } else {
            if (mStatusView != null) {
                mStatusView.setVisibility(View.GONE);
            }
        }

        // The card's own "name" wins; an absent or empty name falls back to the child's friendly
        // name.
        if (this.entity.attributes.getBool("show_name")) {
            if (mName != null) {
                String name = this.entity.attributes.has("name") ? this.entity.attributes.getString("name") : "";
                if (TextUtils.isEmpty(name)) {
                    name = mChildEntity.getFriendlyName();
                }
                mName.setText(name);
                mName.setVisibility(View.VISIBLE);
            }
        }
        else {
            mName.setVisibility(View.GONE);
        }

        if (this.entity.attributes.getBool("show_icon")) {

            // An empty icon or the placeholder icon on the card is replaced by the child's icon
            // and entity_picture. These are written into the card's attributes, so later redraws
            // find a non-empty icon and stop copying once the child had one.
            String icon_str = this.entity.attributes.has(ICON)?this.entity.attributes.getString(ICON):"";
            if ("mdi:google-circles-communities".equals(icon_str) || TextUtils.isEmpty(icon_str)) {
                // We need to get the actual icon.
                if (mChildEntity.attributes != null) {
                    if (mChildEntity.attributes.has(ICON)) {
                        String mServerIcon = mChildEntity.attributes.getString(ICON);
                        this.entity.attributes.put(ICON, mServerIcon);
                    }
                    if (mChildEntity.attributes.has("entity_picture")) {
                        String mIconResource = mChildEntity.attributes.getString("entity_picture");
                        this.entity.attributes.put("entity_picture", mIconResource);
                    }
                }
            }

            if (logo != null) {
                try {
                    // The drawable is loaded for the card entity, which now carries the child's
                    // icon; the callback shows the logo and recolours it from the child.
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, this.entity, drawable -> {
                        logo.setImageDrawable(drawable);
                        logo.setVisibility(View.VISIBLE);
                        updateColor(mChildEntity);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        else {
            logo.setVisibility(View.GONE);
        }

        // Blue layered background only when the current state equals the on state HassUtils
        // reports for the child; otherwise the plain layered background.
        if (mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true))) {
            mBackgroundParent.setBackground(
                    ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.background_layered_shapes_blue, null
                    ));
        }
        else {
            mBackgroundParent.setBackground(
                    ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.background_layered_shapes, null
                    ));
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (this.entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }

        // Check entity id.
        String entityId = (String) this.entity.attributes.get("entity");
        String updateId = entity_updated.id;
        if (TextUtils.equals(entityId, updateId)) {
            mChildEntity = entity_updated;
            if (mChildEntity != null) {
                updateViews();
            }
        }
    }

    private void handleOnClickListener() {

        // tap_action is stored as a JSON object string; parse failures are logged and the tap then
        // does nothing.
        String action = this.entity.attributes.getString("tap_action");
        if (TextUtils.isEmpty(action)) {

            // Check camera entity
            if (mChildEntity != null && mChildEntity.isCamera()) {
                // Camera children skip the info dialog and open BaseFragmentActivity with the
                // child's id as an extra.
                Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", mChildEntity.id);
                mContext.startActivity(intent);
                return;
            }
            // Show more info dialog.
            showMoreInfoDialog();
        }
        else {
            // Handle click action
            try {
                performClickAction(new JSONObject(action));
            } catch (JSONException e) {
                Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
            }
        }
    }

    private void handleLongPressListener() {
        // Same flow as a tap but without the camera case: an empty hold_action always falls back
        // to the info dialog.
        String action = this.entity.attributes.getString("hold_action");
        if (TextUtils.isEmpty(action)) {
            // Show more info dialog.
            showMoreInfoDialog();
        }
        else {
            // Handle click action
            try {
                performClickAction(new JSONObject(action));
            } catch (JSONException e) {
                Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
            }
        }
    }

    /**
     * A missing "action" key throws JSONException, which is logged and nothing happens. A toggle
     * sends the opposite of whether the state is currently on, routing groups through the client's
     * send. navigate does nothing.
     */
    private void performClickAction(JSONObject actionJsonObj) {
        try {
            switch (actionJsonObj.getString(ACTION)) {
                case MORE_INFO:
                    showMoreInfoDialog();
                    break;
                case TOGGLE:
                    final boolean on = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));
                    if (mChildEntity.isGroup()) {
                        mClient.send(new GroupToggleRequest(mChildEntity, !on), null);
                    } else {
                        send(new ToggleRequest(mChildEntity, !on), null);
                    }
                    break;
                case NAVIGATE:
                    break;
                case CALL_SERVICE:
                    String service_id = actionJsonObj.has(SERVICE) ? actionJsonObj.getString(SERVICE) : "";

                    // service must have at least two dot-separated parts, e.g. "light.turn_on"
                    // gives domain "light" and service "turn_on"; otherwise the action is dropped.
                    if (TextUtils.isEmpty(service_id) || service_id.split("\\.").length < 2) {
                        return;
                    }

                    String service_data = actionJsonObj.has(SERVICE_DATA) ? actionJsonObj.getString(SERVICE_DATA) : "";

                    final ServiceData data = new ServiceData("");

                    // service_data is itself a JSON object string, and each of its top-level keys
                    // is copied into the request data.
                    if (!TextUtils.isEmpty(service_data)) {
                        JSONObject jsonObject = new JSONObject(service_data);

                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            data.put(key, jsonObject.get(key));
                        }
                    }

                    ServiceRequest req = new ServiceRequest(service_id.split("\\.")[0], service_id.split("\\.")[1], data);
                    send(req, null);

                case NONE:
                    break;

            }
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }

    /**
     * Does nothing while the child is unresolved.
     */
    private void showMoreInfoDialog() {
        if (mChildEntity == null) {
            return;
        }
        AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);
    }




}
