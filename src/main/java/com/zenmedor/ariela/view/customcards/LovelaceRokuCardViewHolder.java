/*
 * Drives a remote-control card for a Roku-style player. On the first refresh it builds one
 * RokuButton per key in ROKU_BUTTON. Each button finds its ImageView, parses its own JSON config
 * from the card attribute named by the key's serviceData (for example "power"), and wires tap and
 * hold listeners. Every refresh then reloads the icons and applies each button's "show" flag; the
 * two app buttons take their icons from the "apps" list instead. A tap or hold parses the button's
 * "tap_action" or "hold_action" and runs a more-info dialog, a toggle or a service call against
 * the client.
 */
package com.zenmedor.ariela.view.customcards;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceRokuCardViewHolder extends LovelaceGroupViewHolder {

    /**
     * Log tag shared by every message in this class, including those from the inner RokuButton.
     */
    private static final String TAG = Utils.makeTAG(LovelaceRokuCardViewHolder.class);
    /**
     * Keys and action names read from a button's action JSON, matched in performClickAction.
     */
    private static final String SERVICE = "service";
    private static final String SERVICE_DATA = "service_data";
    private static final String CALL_SERVICE = "call-service";
    private static final String MORE_INFO = "more-info";
    private static final String NAVIGATE = "navigate";
    private static final String TOGGLE = "toggle";
    private static final String ACTION = "action";
    private static final String NONE = "none";

    private final View mView;
    /**
     * Filled once and then reused, so each view's listeners are attached only on the first
     * refresh.
     */
    private final ArrayList<RokuButton> mRemoteButtons = new ArrayList<>();

    public LovelaceRokuCardViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
    }

    @Override
    protected void updateViews() {
        if (name != null)
            name.setText(entity.getFriendlyName());

        // Buttons are built lazily here rather than in the constructor because RokuButton reads
        // entity.attributes, which is only available once updateViews runs; the per-button config
        // is therefore parsed from the first entity snapshot and not reloaded on later refreshes.
        if (mRemoteButtons.isEmpty())
            initButtons();

        Log.e(TAG, "entity = " + entity.toString());

        // Refreshes run in the order the buttons were added in initButtons.
        for (RokuButton btn : mRemoteButtons) {
            btn.updateView();
        }

    }

    /**
     * Creates exactly one wrapper per ROKU_BUTTON constant; a key left out here gets no listeners
     * and no icon.
     */
    private void initButtons() {
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.POWER));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.BACK));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.STAR));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.HOME));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.UP));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.LEFT));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.PUSH));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.RIGHT));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.DOWN));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.PREV));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.PAUSE));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.NEXT));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.MUTE));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.VOLDOWN));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.VOLUP));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.APP1));
        mRemoteButtons.add(new RokuButton(ROKU_BUTTON.APP2));
    }

    /**
     * Wraps one remote key: its ImageView, its enum constant and its parsed config object.
     */
    private class RokuButton {
        private final ImageView mImageView;
        private final ROKU_BUTTON mData;
        /**
         * Stays null if the config text is not valid JSON; then taps and holds do nothing and the
         * "show" flag is never applied.
         */
        private JSONObject mBtnData;

        public RokuButton(ROKU_BUTTON btnId) {
            mImageView = mView.findViewById(btnId.buttonId);
            mData = btnId;
            // A missing attribute becomes "{}", so the button is shown by default and a tap only
            // logs the missing "tap_action" key.
            String btnDataAttr = entity.attributes.has(btnId.serviceData) ?
                    entity.attributes.getString(btnId.serviceData) : "{}";
            try {
                mBtnData = new JSONObject(btnDataAttr);
            } catch (JSONException e) {
                Log.e(TAG, "RokuBtn: exception = " + e.toString());
            }

            mImageView.setOnClickListener(v -> handleOnClickListener());
            // Returning true consumes the long press, so no click follows on release: a hold
            // runs only hold_action.
            mImageView.setOnLongClickListener(v -> {
                handleLongPressListener();
                return true;
            });
        }

        /**
         * Loads the icon, then applies visibility: the drawable callback makes the view visible
         * when a drawable arrives, and the "show" flag set at the end can hide it again.
         */
        private void updateView() {
            boolean tintView = true;

            // app buttons take their icon from the entity's "apps" list and are not tinted
            if (ROKU_BUTTON.APP1 == mData || ROKU_BUTTON.APP2 == mData) {

                // With no "apps" attribute, the app button is hidden and no icon is loaded.
                if (!entity.attributes.has("apps")) {
                    mImageView.setVisibility(View.GONE);
                    return;
                }

                // Hidden until the drawable callback below makes it visible, so an app button with
                // no icon never shows.
                mImageView.setVisibility(View.GONE);

                tintView = false;

                try {
                    JSONArray appList = new JSONArray(entity.attributes.getString("apps"));

                    if (appList.length() == 0) {
                        mImageView.setVisibility(View.GONE);
                        return;
                    }

                    // APP1 uses the first app's icon and APP2 the second; with a one-entry list,
                    // APP1 is shown and APP2 stays hidden.
                    if (mData == ROKU_BUTTON.APP1)
                        mData.imageSource = appList.getJSONObject(0).getString("icon");

                    if (mData == ROKU_BUTTON.APP2) {
                        if (appList.length() == 1) {
                            mImageView.setVisibility(View.GONE);
                            return;
                        }
                        // The icon is stored on the enum constant itself, which every instance of
                        // this card shares.
                        mData.imageSource = appList.getJSONObject(1).getString("icon");
                    }

                    Log.e(TAG, "updateView: apps = " + appList.toString());
                }
                catch (Exception e) {
                    // A missing "icon" key or bad JSON lands here, and the button stays hidden.
                    Log.e(TAG, "updateView: exception = " + e.toString());
                    return;
                }
            }

            // With no icon source, neither the icon nor the "show" flag is applied.
            if (TextUtils.isEmpty(mData.imageSource))
                return;

            // "mdi:power" gives "power"; any other source falls back to the constant's name, such
            // as "APP1".
            String imagePath = mData.imageSource.startsWith("mdi:") ?
                    mData.imageSource.substring(4) : String.valueOf(mData);

            String mdiImageLink = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, mData.imageSource);

            Log.e(TAG, "imageURL = " + mdiImageLink);

            try {
                // Copied into a final local so the callback lambda can read it.
                final boolean applyTint = tintView;
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, imagePath, mdiImageLink,
                        drawable -> {
                            if (drawable != null) {
                                mImageView.setImageDrawable(drawable);

                                if (applyTint)
                                    mImageView.setColorFilter(getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));

                                mImageView.setVisibility(View.VISIBLE);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mBtnData != null) {
                    // "show" defaults to true, so only an explicit {"show": false} hides the key.
                    boolean show = mBtnData.has("show") ? mBtnData.getBoolean("show") : true;
                    mImageView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Vibrates before reading the config, so the user gets feedback even when no tap action is
         * set.
         */
        private void handleOnClickListener() {
            vibrateUI();
            if (mBtnData != null) {
                try {
                    // The value is read as text and parsed again, so it must hold a JSON object
                    // with an "action" key.
                    String btnAction = mBtnData.getString("tap_action");
                    JSONObject actionJSON = new JSONObject(btnAction);
                    performClickAction(actionJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "handleOnClickListener: exception = " + e.toString());
                }
            }
        }

        /**
         * Unlike a tap, a hold gives no vibration; a missing "hold_action" only logs.
         */
        private void handleLongPressListener() {
            if (mBtnData != null) {
                try {
                    String btnAction = mBtnData.getString("hold_action");
                    JSONObject actionJSON = new JSONObject(btnAction);
                    performClickAction(actionJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
                }
            }
        }

        /**
         * Dispatches on the "action" value. Each branch that needs an entity uses the action's own
         * "entity" and falls back to the card's "entity" attribute when that is absent or empty.
         */
        private void performClickAction(JSONObject actionData) {
            if (actionData == null) {
                Log.e(TAG, "null object");
                return;
            }

            try {
                String actionId = actionData.getString(ACTION);

                switch (actionId) {
                    case MORE_INFO:
                        String entityId = actionData.has("entity") ? actionData.getString("entity") : "";
                        if (TextUtils.isEmpty(entityId)) {
                            entityId = entity.attributes.getString("entity");
                        }
                        // showMoreInfoDialog ignores a null entity, so an unknown id opens
                        // nothing.
                        showMoreInfoDialog(mClient.getEntityById(entityId));
                        break;

                    case TOGGLE:
                        String toggleId = actionData.has("entity") ? actionData.getString("entity") : "";
                        if (TextUtils.isEmpty(toggleId)) {
                            toggleId = entity.attributes.getString("entity");
                        }

                        Entity toggleEntity = mClient.getEntityById(toggleId);
                        if (toggleEntity != null) {
                            // Compares the current state with the entity's on-state and requests
                            // the opposite; for example, an entity in its on-state gets a request
                            // with false.
                            boolean isOn = toggleEntity.getCurrentState().equals(HassUtils.getOnState(toggleEntity, true));
                            send(new ToggleRequest(toggleEntity, !isOn), null);
                        }
                        break;

                    case CALL_SERVICE:
                        String service = actionData.has(SERVICE) ? actionData.getString(SERVICE) : "";

                        // A call-service action with no "service" does nothing.
                        if (TextUtils.isEmpty(service))
                            return;

                        String serviceData = actionData.has(SERVICE_DATA) ? actionData.getString(SERVICE_DATA) : "";

                        // Starts empty and copies every top-level key of service_data into it; for
                        // example {"entity_id":"media_player.tv"} adds one entry.
                        ServiceData data = new ServiceData("");

                        if (!TextUtils.isEmpty(serviceData)) {
                            JSONObject serviceDataJSON = new JSONObject(serviceData);
                            Iterator<String> dataCollection = serviceDataJSON.keys();

                            while (dataCollection.hasNext()) {
                                String dataKey = dataCollection.next();
                                data.put(dataKey, serviceDataJSON.get(dataKey));
                            }
                        }

                        // The service must be "domain.service", e.g. "media_player.volume_up"
                        // gives domain "media_player" and service "volume_up". A value without
                        // both parts is ignored.
                        String[] serviceParts = service.split("\\.");
                        // For "a.b.c", only "a" and "b" are used as domain and service.
                        if (serviceParts.length < 2)
                            return;
                        ServiceRequest request = new ServiceRequest(serviceParts[0], serviceParts[1], data);
                        send(request, null);
                        break;

                    // none, navigate and any unknown action do nothing.
                    case NONE:
                    case NAVIGATE:
                    default:
                        break;
                }
            } catch (JSONException e) {
                // A JSON error in any branch abandons the action with only a log line.
                Log.e(TAG, "handleLongPressListener: exception = " + e.toString());
            }
        }

        private void showMoreInfoDialog(Entity entity) {

            // A null entity, such as one the client did not find, opens no dialog.
            if (entity == null) return;

            AbstractInfoDialog.showInfoDialog(entity, mContext);
        }
    }

    /**
     * Each key holds its layout view id, its default icon and the card attribute that carries its
     * button config.
     */
    private enum ROKU_BUTTON {
        POWER(R.id.powerBtn,"mdi:power", "power"),
        BACK(R.id.backBtn, "mdi:arrow-left", "back"),
        STAR(R.id.starBtn, "mdi:asterisk", "info"),
        HOME(R.id.homeBtn, "mdi:home", "home"),
        UP(R.id.upBtn, "mdi:chevron-up", "up"),
        LEFT(R.id.leftBtn, "mdi:chevron-left", "left"),
        PUSH(R.id.pushBtn, "mdi:checkbox-blank-circle", "select"),
        RIGHT(R.id.rightBtn, "mdi:chevron-right", "right"),
        DOWN(R.id.downBtn, "mdi:chevron-down", "down"),
        PREV(R.id.prevBtn, "mdi:rewind", "reverse"),
        PAUSE(R.id.pauseBtn, "mdi:play-pause", "play"),
        NEXT(R.id.nextBtn, "mdi:fast-forward", "forward"),
        MUTE(R.id.muteBtn, "mdi:volume-mute", "volume_mute"),
        VOLDOWN(R.id.volDownBtn, "mdi:volume-minus", "volume_down"),
        VOLUP(R.id.volUpBtn, "mdi:volume-plus", "volume_up"),
        /**
         * App keys start with a placeholder icon that updateView replaces from the "apps" list.
         */
        APP1(R.id.appBtn1, "mdi:volume-plus", ""),
        APP2(R.id.appBtn2, "mdi:volume-plus", ""),
        ;

        /**
         * Not final because updateView assigns it for APP1 and APP2; as enum state, the last value
         * written is seen by every card of this type.
         */
        public String imageSource;
        public final int buttonId;
        public final String serviceData;

        ROKU_BUTTON(int btnId, String imgSource, String servData) {
            this.buttonId = btnId;
            this.imageSource = imgSource;
            this.serviceData = servData;
        }
    }
}
