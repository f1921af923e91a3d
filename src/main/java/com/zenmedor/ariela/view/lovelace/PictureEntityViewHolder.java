/*
 * Draws a card bound to one child entity, which is named by the card's "entity" attribute. The
 * card picks an image from its own attributes and the child's state, loads it into the logo, and
 * greys it out when the child is not on. The child is looked up lazily in updateViews and replaced
 * in onEntityUpdated when a pushed entity's id matches, and the view is then redrawn. Taps and
 * long presses on the content layout read "tap_action" and "hold_action" JSON from the card
 * attributes and dispatch them through performClickAction. Choosing an image writes into the card
 * entity's own "entity_picture" attribute, so the card entity is changed in place.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class PictureEntityViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(PictureEntityViewHolder.class);

    /**
     * Key read from each action JSON object; its value is matched against the constants below in
     * performClickAction.
     */
    private static final String ACTION = "action";

    private static final String NONE = "none";
    private static final String MORE_INFO = "more-info";
    private static final String TOGGLE = "toggle";
    private static final String CALL_SERVICE = "call-service";
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    private static final String NAVIGATE = "navigate";
    private static final String ICON = "icon";

    private final TextView mStatusView;
    private final LinearLayout mHeaderLayout;
    /**
     * The entity the card displays; it stays null until updateViews or onEntityUpdated resolves
     * it, and the code checks it for null before each use.
     */
    private Entity mChildEntity;

    public PictureEntityViewHolder(View view) {
        super(view);

        mStatusView = view.findViewById(R.id.status);
        mHeaderLayout = view.findViewById(R.id.headerLayout);

        RelativeLayout content = view.findViewById(R.id.content);
        // Listeners are attached only if the layout has a content view; the long-press handler
        // returns true so the press is consumed and does not also fire the click.
        if (content != null) {
            content.setOnClickListener(v -> handleOnClickListener());
            content.setOnLongClickListener(v -> {
                handleLongPressListener();
                return true;
            });
        }

    }

    /**
     * Chooses the image source. When "state_image" is set, it is parsed as a JSON object mapping
     * states to images and looked up by the child's current state, falling back to "image" and
     * then "camera_image". Without it, "image" and then "camera_image" are tried. If the result is
     * still empty and the child is a camera, the child's id is returned. Example: state_image
     * {"on":"/local/on.png"} with the child in state "off" throws JSONException for the missing
     * key, which is logged, and "image" is used instead.
     */
    private String getCardImage() {
        String image_state = entity.attributes.getString("state_image");
        String card_image = "";

        if (!TextUtils.isEmpty(image_state)) {
            // With state images configured but no child yet, this returns the empty string without
            // trying "image" or the camera fallback.
            if (mChildEntity == null) return card_image;
            String state = mChildEntity.getCurrentState();
            try {
                card_image = new JSONObject(image_state).getString(state);
            } catch (JSONException e) {
                Log.e(TAG, "getCardImage: json ex = " + e.toString());
            }
            if (TextUtils.isEmpty(card_image)) {
                card_image = entity.attributes.getString("image");
            }
            if (TextUtils.isEmpty(card_image) && entity.attributes.has("camera_image")) {
                card_image = entity.attributes.getString("camera_image");
            }
        } else {
            card_image = entity.attributes.getString("image");
            if (TextUtils.isEmpty(card_image) && entity.attributes.has("camera_image")) {
                card_image = entity.attributes.getString("camera_image");
            }
        }

        if (TextUtils.isEmpty(card_image)) {
            if (mChildEntity != null && mChildEntity.isCamera()) {
                // The child's id is returned instead of an image path; updateViews sends values
                // that are empty or start with "camera." to getEntityById rather than treating
                // them as paths.
                card_image = mChildEntity.id;
            }
        }

        return card_image;
    }

    @Override
    protected void updateViews() {

        try {
            // The child is looked up only while it is null; later changes arrive through
            // onEntityUpdated. Any exception here, such as a failed cast of the attribute, is
            // logged and leaves the child unset.
            if (mChildEntity == null) {
                String child_entity_id = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(child_entity_id);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        boolean showName = entity.attributes.getBool("show_name", true);
        boolean showState = entity.attributes.getBool("show_state", true);

        // If either name or state is turned off, the whole header is hidden, so inside the else
        // branch both flags are true.
        if (!showName || !showState) {
            if (mHeaderLayout != null) mHeaderLayout.setVisibility(View.GONE);
        } else {
            if (name != null) {
                name.setVisibility(showName ? View.VISIBLE : View.GONE);
                if (showName) {
                    // The card's own "name" attribute takes precedence; the child's friendly name
                    // is used only when it is empty.
                    String n = entity.attributes.getString("name");
                    if (TextUtils.isEmpty(n) && mChildEntity != null) {
                        n = mChildEntity.getFriendlyName();
                    }
                    name.setText(n);
                }
            }
            if (mStatusView != null && mChildEntity != null) {
                mStatusView.setVisibility(showState ? View.VISIBLE : View.GONE);
                mStatusView.setText(Utils.getEntityFormattedState(mChildEntity, mContext));
            }
            if (mHeaderLayout != null) mHeaderLayout.setVisibility(View.VISIBLE);
        }
        if (logo != null) {
            // Update entity picture
            String card_image = getCardImage();
            Log.e(TAG, "getCardImage = " + card_image);

            // fake Icon for using entity.getEntityPicture()
            HassUtils.applyDefaultIcon(entity);

            Entity entity1;
            // A non-empty value not starting with "camera." is treated as an image path and
            // written into the card entity's entity_picture so the loader fetches it from the card
            // entity. Otherwise the value is looked up as an entity id; for example "camera.front"
            // yields that camera entity, whose own picture is loaded.
            if (!TextUtils.isEmpty(card_image) && !card_image.startsWith("camera.")) {
                // Replacing the attribute on every pass means the card always loads the image
                // chosen for the child's current state.
                entity.attributes.remove("entity_picture");
                entity.attributes.put("entity_picture", card_image);
                entity1 = entity;
            } else {
                entity1 = mClient.getEntityById(card_image);
            }

            // When the lookup finds nothing, the method returns and the logo keeps whatever it
            // showed before.
            if (entity1 == null) return;

            try {
                // The loader answers through a callback. A null drawable shows the no_camera_image
                // placeholder, and the on/off filter is reapplied only after a successful load.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity1, drawable -> {
                    if (drawable == null) {
                        Log.e(TAG, "updateViews: failed to retrieve image");
                        logo.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.no_camera_image, null));
                    } else {
                        logo.setImageDrawable(drawable);
                        updateColor();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Greys out the logo with a zero-saturation color matrix when the child is not on, and clears
     * the filter when it is on. Camera children and cards with a non-empty "state_image" return
     * early, leaving the logo's current filter untouched.
     */
    private void updateColor(){
        if(mChildEntity == null) {
            Log.e(TAG, "updateColor: null child entity");
            return;
        }

        if(mChildEntity.isCamera()) {
            Log.e(TAG, "updateColor: not apply for camera entity");
            return;
        }

        if (entity.attributes.has("state_image") && !TextUtils.isEmpty(entity.attributes.getString("state_image"))) {
            return;
        }

        // "On" means the state equals the value HassUtils.getOnState gives for the child; device
        // trackers instead count as on only in state "home".
        boolean state = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));

        if (mChildEntity.isDeviceTracker()) state = "home".equals(mChildEntity.getCurrentState());

        if (!state){
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            logo.setColorFilter(filter);

        } else {
            logo.setColorFilter(null);
        }
    }

    /**
     * Updates for entities other than the child id in the card's "entity" attribute are ignored. A
     * match becomes the new child and triggers a full redraw, including the image lookup.
     */
    @Override
    public void onEntityUpdated(final Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }

        String child_entity_id = (String) entity.attributes.get("entity");
        if (TextUtils.equals(child_entity_id,entity_updated.id)) {
            mChildEntity = entity_updated;
            if (mChildEntity != null) updateViews();
        }

    }

    /**
     * The tap action is stored as a JSON string attribute. When it is empty, a camera child opens
     * BaseFragmentActivity with fragment id 9 and the child's id, and any other child shows the
     * info dialog. Malformed JSON is logged and nothing else happens.
     */
    private void handleOnClickListener() {

        String tap_action = entity.attributes.getString("tap_action");

        // default action
        if (TextUtils.isEmpty(tap_action)) {
            if (mChildEntity != null && mChildEntity.isCamera()) {
                Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", mChildEntity.id);
                mContext.startActivity(intent);
            } else {
                showMoreInfoDialog();
            }
            return;
        }

        try {
            performClickAction(new JSONObject(tap_action));
        } catch (JSONException e) {
            Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
        }

    }

    /**
     * Works like the tap handler, but the default for an empty "hold_action" is always the info
     * dialog, camera or not.
     */
    private void handleLongPressListener() {

        String hold_action = entity.attributes.getString("hold_action");

        // default action
        if (TextUtils.isEmpty(hold_action)) {
            showMoreInfoDialog();
            return;
        }

        try {
            performClickAction(new JSONObject(hold_action));
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }

    }

    /**
     * The "action" value selects the branch. "none" and "navigate" do nothing, and unrecognised
     * values match no case and fall through silently. A missing "action" key throws JSONException,
     * which is caught and logged below.
     */
    private void performClickAction(JSONObject tab_action) {

        try {
            switch (tab_action.getString(ACTION)) {
                case NONE:
                    break;
                case MORE_INFO:
                    showMoreInfoDialog();
                    break;
                case TOGGLE:
                    if (mChildEntity == null) break;
                    // The toggle request asks for the opposite of the child's current on state;
                    // groups go through GroupToggleRequest and everything else through
                    // ToggleRequest, both without a response callback.
                    boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));

                    if (mChildEntity.isGroup()) {
                        mClient.send(new GroupToggleRequest(mChildEntity, !isOn), null);
                    } else {
                        mClient.send(new ToggleRequest(mChildEntity, !isOn), null);
                    }

                    break;
                case CALL_SERVICE:

                    // "service" must look like "domain.service". For example, "light.turn_on"
                    // splits into domain "light" and service "turn_on". A value without a dot
                    // returns without sending, and only the first two parts are used.
                    String value = "";
                    if(tab_action.has(SERVICE)) {
                        value = tab_action.getString(SERVICE);
                    }
                    if (TextUtils.isEmpty(value)) return;

                    String service_data = "";

                    if(tab_action.has(SERVICE_DATA)) {
                        service_data = tab_action.getString(SERVICE_DATA);
                    }

                    // "service_data" is read as a string and parsed again as JSON, and each of its
                    // top-level keys is copied into the ServiceData that is sent.
                    ServiceData serviceData = new ServiceData("");

                    if (!TextUtils.isEmpty(service_data)) {

                        JSONObject d = new JSONObject(service_data);
                        Iterator<String> keys = d.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            serviceData.put(key, d.get(key));
                        }

                    }

                    String[] parts = value.split("\\.");
                    if (parts.length < 2) return;
                    send(new ServiceRequest(parts[0], parts[1], serviceData), null);

                    break;
                case NAVIGATE:
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }

    }

    /**
     * The dialog is shown for the child entity, not the card; nothing happens while the child is
     * unresolved.
     */
    private void showMoreInfoDialog() {

        if(mChildEntity == null) return;

        AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);

    }

}
