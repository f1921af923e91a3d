/*
 * Renders a picture card and carries out its tap and hold actions. updateViews chooses the image
 * source from the card's "image" attribute. A non-empty value that does not start with "camera."
 * is treated as an image address. It is copied into the card's own entity_picture, and the card
 * entity is handed to ImageUtils. Any other value is looked up as an entity id through mClient.
 * The drawable arrives through a callback. Taps and long presses parse the tap_action or
 * hold_action JSON and pass it to performClickAction, which sends a ServiceRequest only for
 * call-service actions.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureCardViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(PictureCardViewHolder.class);

    public PictureCardViewHolder(final View itemView) {
        super(itemView);
        RelativeLayout maincontent = itemView.findViewById(R.id.content);
        if (null != maincontent) {
            maincontent.setOnClickListener(v -> {
                handleOnClickListener();
            });
            // Returning true consumes the long press, so a hold does not also fire the tap action.
            maincontent.setOnLongClickListener(v -> {
                handleLongPressListener();
                return true;
            });
        }
    }

    private String getCardImage() {

        return entity.attributes.getString("image");
    }

    @Override
    protected void updateViews() {
        if (logo != null) {
            String imageUrl = getCardImage();
            Entity entity2 = null;

            HassUtils.applyDefaultIcon(this.entity);

            if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("camera.")) {
                // use the image URL as entity_picture so the card entity itself supplies the image
                this.entity.attributes.remove("entity_picture");
                // entity_picture is replaced on every update, so a changed "image" value takes
                // effect the next time the card is rendered.
                this.entity.attributes.put("entity_picture", imageUrl);
                entity2 = this.entity;
            } else {
                // An id such as "camera.front_door" is resolved to that entity, and so are an
                // empty or missing image value.
                entity2 = mClient.getEntityById(imageUrl);
            }

            // If no entity is found, the logo keeps whatever drawable it already showed.
            if (entity2 == null) {
                return;
            }
            try {
                ImageUtils.getInstance(mContext).
                        getEntityDrawable(mContext, entity2, drawable -> {
                            // A failed load shows the no_camera_image placeholder instead of
                            // leaving the old picture.
                            if (drawable == null) {
                                Log.e(TAG, "updateViews: failed to retrieve image");
                                this.logo.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                                        R.drawable.no_camera_image, null));
                            } else {
                                this.logo.setImageDrawable(drawable);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleOnClickListener() {
        // The action is stored as a JSON string. Text that is not valid JSON is logged and the tap
        // does nothing.
        String tap = entity.attributes.getString("tap_action");
        try {
            JSONObject action = new JSONObject(tap);
            performClickAction(action);
        } catch (JSONException e) {
            Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
        }
    }

    private void handleLongPressListener() {
        String hold = entity.attributes.getString("hold_action");
        try {
            JSONObject action = new JSONObject(hold);
            performClickAction(action);
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }

    private static final String ACTION = "action";
    private static final String NONE = "none";
    private static final String CALL_SERVICE = "call-service";
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    private static final String NAVIGATE = "navigate";

    /**
     * Only call-service produces a request. "none" and "navigate" return at once, and any other
     * action value falls out of the switch and does nothing. A missing "action" key throws a
     * JSONException, which is logged.
     */
    private void performClickAction(JSONObject tab) {
        try {
            String action = tab.getString(ACTION);
            switch (action) {
                case NONE:
                    return;
                case CALL_SERVICE:
                    String service = "";
                    if (tab.has(SERVICE)) {
                        service = tab.getString(SERVICE);
                    }
                    // A call-service action without a service name is dropped silently.
                    if (TextUtils.isEmpty(service)) {
                        return;
                    }
                    String service_data = "";
                    if (tab.has(SERVICE_DATA)) {
                        service_data = tab.getString(SERVICE_DATA);
                    }
                    // Each top-level key of the service_data JSON is copied into the request data
                    // unchanged. An empty service_data sends the request with no extra fields.
                    ServiceData data = new ServiceData("");
                    if (!TextUtils.isEmpty(service_data)) {
                        JSONObject jsonData = new JSONObject(service_data);
                        Iterator<?> keys = jsonData.keys();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            data.put(key, jsonData.get(key));
                        }
                    }

                    // "light.turn_on" splits into domain "light" and service "turn_on". A name
                    // with no dot sends nothing, and segments after the second are ignored, so
                    // "a.b.c" calls service b in domain a.
                    String[] parts = service.split("\\.");
                    if (parts.length < 2) {
                        return;
                    }
                    String domain = parts[0];
                    String service_type = parts[1];
                    ServiceRequest request = new ServiceRequest(domain, service_type, data);
                    send(request, null);
                    return;
                case NAVIGATE:
                    // navigation is not handled
                    return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
        }
    }
}
