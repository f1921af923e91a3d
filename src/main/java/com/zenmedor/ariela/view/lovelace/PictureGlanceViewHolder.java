/*
 * Draws a picture-glance card: on each updateViews it looks up the child entity named by "entity",
 * shows the card's friendly name, chooses an image and loads it into the logo. As in the
 * picture-entity card, the chosen image is written into the card entity's "entity_picture"
 * attribute before loading. This holder adds no click handling and no state-based coloring.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.service.ServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureGlanceViewHolder extends LovelaceGroupViewHolder {


    private static final String TAG = Utils.makeTAG(PictureGlanceViewHolder.class);

    private Entity mChildEntity;

    public PictureGlanceViewHolder(View view) {
        super(view);
    }

    /**
     * Sources are tried in order. First, a "camera_image" that resolves to an entity wins, and
     * that entity's "entity_picture" is returned directly. Next, "state_image" JSON keyed by the
     * child's state is tried, falling back to "image"; without state images, "image" alone is
     * used. Last, a camera child's own "entity_picture" is used. Example: camera_image
     * "camera.door" found in the client returns its picture even when state_image is set.
     */
    private String getCardImage() {
        String card_image = "";
        String camera_card_image = "";
        if (entity.attributes.has("camera_image"))
            camera_card_image = entity.attributes.getString("camera_image");

        Log.e(TAG, "getCardImage: camera_card_image1 = " + camera_card_image);

        if (!TextUtils.isEmpty(camera_card_image)) {
            Entity e = ServiceClient.getInstance(mContext).getEntityById(camera_card_image);
            if (e != null) {
                card_image = e.attributes.getString("entity_picture");
                // The resolved camera picture is returned even if it is empty, and no later source
                // is tried.
                return card_image;
            }
        }

        String image_state = entity.attributes.getString("state_image");

        Log.e(TAG, "getCardImage: image_state1 = " + image_state);

        if (!TextUtils.isEmpty(image_state)) {
            if (mChildEntity != null) {
                String state = mChildEntity.getCurrentState();
                try {
                    card_image = new JSONObject(image_state).getString(state);
                } catch (JSONException e) {
                    Log.e(TAG, "getCardImage: json ex = " + e.toString());
                }
            } else {
                Log.e(TAG, "getCardImage: failed to retrieve child entity.");
            }
            if (TextUtils.isEmpty(card_image)) {
                if (entity.attributes.has("image"))
                    card_image = entity.attributes.getString("image");
            }
        } else {
            if (entity.attributes.has("image"))
                card_image = entity.attributes.getString("image");

            Log.e(TAG, "getCardImage: image1 = " + card_image);
        }

        if (TextUtils.isEmpty(card_image)) {
            if (mChildEntity != null && mChildEntity.isCamera()) {
                card_image = mChildEntity.attributes.getString("entity_picture");
            }
        }

        Log.e(TAG, "getCardImage: final = " + card_image);

        return card_image;
    }

    @Override
    protected void updateViews() {

        try {
            final String child_entity_id = (String) entity.attributes.get("entity");
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: entity = " + child_entity_id);
            // The child is fetched fresh on every call from the client's entity map, so it follows
            // the latest state. A missing id yields null, while an exception keeps the previous
            // child.
            mChildEntity = (Entity) ServiceClient.getInstance(mContext).getEntities().get(child_entity_id);
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        if (name != null && entity != null) {
            name.setText(entity.getFriendlyName());
        }
        if (logo != null) {
            final String card_image = getCardImage();

            // fake Icon for using entity.getEntityPicture()
            HassUtils.applyDefaultIcon(entity);

            // Update entity picture
            if (!TextUtils.isEmpty(card_image)) {
                // An empty image choice leaves the logo unchanged; otherwise the loader callback
                // sets whatever drawable it delivers, including null.
                entity.attributes.remove("entity_picture");
                entity.attributes.put("entity_picture", card_image);

                try {
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, logo::setImageDrawable);
                } catch (Exception e) {
                    Log.e(TAG, "updateView: ex = " + e.toString());
                }
            }
        }
    }
}
