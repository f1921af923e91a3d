/*
 * Drives a vacuum control card. Each refresh resolves a child vacuum entity from the card's
 * "entity" attribute, then updates the title, the background image, a row of control buttons and a
 * set of status lines. Buttons send vacuum service calls for the child entity. Status lines show
 * child attributes with a label and unit. The child entity and the button and info wrappers are
 * created on the first refresh that needs them and then reused, so click listeners are attached
 * once.
 */
package com.zenmedor.ariela.view.customcards;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

import java.util.ArrayList;

public class LovelaceXiaomiVacuumViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceXiaomiVacuumViewHolder.class);

    private final View mView;
    private final ArrayList<XiaomiButton> mRemoteButtons = new ArrayList<>();
    private final ArrayList<XiaomiInfo> mRemoteInfos = new ArrayList<>();
    private final LinearLayout mButtonsLayout;
    private final ImageView mBackgroundImage;

    /**
     * Cached once found; while it stays null, each refresh tries the lookup again.
     */
    private Entity mChildEntity;

    public LovelaceXiaomiVacuumViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        mButtonsLayout = itemView.findViewById(R.id.buttonsLayout);
        mBackgroundImage = itemView.findViewById(R.id.backgroundImage);
    }

    @Override
    protected void updateViews() {
        try {
            if (mChildEntity == null) {
                // A non-string "entity" value fails the cast, is logged and leaves the child null.
                String entityId = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(entityId);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception child= " + e.toString());
        }

        if (name != null) {
            String title = entity.attributes.getString("name");
            // A title of "false" in any case hides the name; an empty title falls back to the
            // child's friendly name.
            boolean hideTitle = "false".equalsIgnoreCase(title);

            if (TextUtils.isEmpty(title) && mChildEntity != null)
                title = mChildEntity.getFriendlyName();

            if (hideTitle) {
                name.setVisibility(View.GONE);
            }
            else {
                name.setVisibility(View.VISIBLE);
                name.setText(title);
            }
        }

        String bgImage = entity.attributes.getString("image");

        // Shown unless the value is empty or "false"; "mdi:x" loads under the name "x", and any
        // other value is used unchanged.
        if (!TextUtils.isEmpty(bgImage) && !bgImage.equalsIgnoreCase("false")) {
            mBackgroundImage.setVisibility(View.VISIBLE);

            String name = bgImage.startsWith("mdi:") ? bgImage.substring(4) : bgImage;

            String mdiImageLink = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, bgImage);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, name, mdiImageLink,
                        drawable -> mBackgroundImage.setImageDrawable(drawable));
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception image = " + e.toString());
            }
        }
        else {
            mBackgroundImage.setVisibility(View.GONE);
        }

        String buttonsAttr = entity.attributes.getString("buttons");
        // True for any value except "false" in any case, so a missing or empty value still shows
        // the buttons.
        boolean buttonsVisible = "true".equalsIgnoreCase(buttonsAttr) || !"false".equalsIgnoreCase(buttonsAttr);

        if (buttonsVisible) {
            // Built once; each constructor attaches a click listener to its view.
            if (mRemoteButtons.isEmpty()) {
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.START));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.PAUSE));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.STOP));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.SPOT));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.LOCATE));
                mRemoteButtons.add(new XiaomiButton(VACUUM_BUTTON.HOME));
            }

            // Each button is refreshed inside its own try, so one failure does not stop the rest.
            for (XiaomiButton button : mRemoteButtons) {
                try {
                    button.updateView();
                } catch (Exception e) {
                    Log.e(TAG, "updateViews: exception button = " + e.toString());
                }
            }

            mButtonsLayout.setVisibility(View.VISIBLE);
        }
        else {
            mButtonsLayout.setVisibility(View.GONE);
        }

        // Info lines are built and refreshed even when the buttons are hidden.
        if (mRemoteInfos.isEmpty()) {
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.STATUS));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.BATTERY));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.MODE));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.MAIN_BRUSH));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.SIDE_BRUSH));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.FILTER));
            mRemoteInfos.add(new XiaomiInfo(VACUUM_INFO.SENSOR));
        }

        for (XiaomiInfo info : mRemoteInfos) {
            try {
                info.updateView();
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception info = " + e.toString());
            }
        }
    }

    private class XiaomiButton {

        /**
         * Not final because they are assigned inside the try; if the constructor fails they stay
         * null and later calls on this wrapper fail, which is caught in updateViews.
         */
        private ImageView mImageView;
        private VACUUM_BUTTON mData;

        XiaomiButton(VACUUM_BUTTON btnId) {
            try {
                mImageView = mView.findViewById(btnId.buttonId);
                mData = btnId;

                mImageView.setOnClickListener(v -> handleOnClickListener());
            }
            catch (Exception e) {
                Log.e(TAG,"XiaomiButton: onCreate ex = " + e.toString());
            }
        }

        private void updateView() {
            // Same naming rule as the background image: "mdi:play" gives "play".
            String imagePath = mData.imageSource.startsWith("mdi:") ?
                    mData.imageSource.substring(4) : String.valueOf(mData);

            String mdiImageLink = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, mData.imageSource);
            Log.e(TAG, "imageURL = " + mdiImageLink);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, imagePath, mdiImageLink,
                        drawable -> {
                            if (drawable != null) {
                                mImageView.setImageDrawable(drawable);
                                // Button icons are always tinted white, regardless of state.
                                mImageView.setColorFilter(getColorFilter(Color.WHITE));
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "updateView: exception = " + e.toString());
            }
        }

        private void handleOnClickListener() {
            // Without a child entity a tap gives no vibration and sends nothing.
            if (mChildEntity == null) {
                Log.e(TAG,"handleOnClickListener: null child entity");
                return;
            }
            vibrateUI();
            // Calls the vacuum service named by serviceData on the child entity, e.g. HOME gives
            // vacuum "return_to_base".
            send(new VacuumControlRequest(mChildEntity, mData.serviceData), null);
        }
    }

    private class XiaomiInfo {
        private TextView mTextView;
        private VACUUM_INFO mData;

        XiaomiInfo(VACUUM_INFO txtId) {
            try {
                mTextView = mView.findViewById(txtId.viewId);
                mData = txtId;
            }
            catch (Exception e) {
                Log.e(TAG,"XiaomiInfo: onCreate ex = " + e.toString());
            }
        }

        /**
         * Formats one line as label, value and unit; for example, a battery_level of 80 gives
         * "Battery : 80 %". Without a child entity the value is empty.
         */
        void updateView() {
            String state = "";

            if (mChildEntity != null) {
                try {
                    state = mChildEntity.attributes.getString(mData.attrId, "");
                }
                catch (ClassCastException e) {
                    // numeric attributes are read as int
                    state = String.valueOf(mChildEntity.attributes.getInt(mData.attrId));
                }
            }

            mTextView.setText(String.format("%s : %s %s", mData.textData, state, mData.uom));
        }
    }

    /**
     * Builds a "vacuum" domain call whose service name comes from the button's serviceData and
     * targets the given entity's id.
     */
    private static class VacuumControlRequest extends ServiceRequest {
        VacuumControlRequest(Entity entity, String method) {
            super("vacuum", method, entity.id);
        }
    }

    /**
     * Each constant holds its layout view id, its icon and the vacuum service it calls.
     */
    private enum VACUUM_BUTTON {
        START(R.id.startBtn,"mdi:play", "start"),
        PAUSE(R.id.pauseBtn,"mdi:pause", "pause"),
        STOP(R.id.stopBtn,"mdi:stop", "stop"),
        SPOT(R.id.spotBtn,"mdi:broom", "clean_spot"),
        LOCATE(R.id.locateBtn,"mdi:map-marker", "locate"),
        HOME(R.id.homeBtn,"mdi:home-map-marker", "return_to_base");

        public final String imageSource;
        public final int buttonId;
        public final String serviceData;

        VACUUM_BUTTON(int viewId, String imgSource, String servData) {
            this.buttonId = viewId;
            this.imageSource = imgSource;
            this.serviceData = servData;
        }
    }

    /**
     * Each constant holds its TextView id, its label, the child attribute it reads and its unit
     * suffix; "h" marks the remaining-hours counters.
     */
    private enum VACUUM_INFO {
        STATUS(R.id.statusView, "Status", "status", ""),
        BATTERY(R.id.batteryView,"Battery", "battery_level", "%"),
        MODE(R.id.modeView,"Mode", "fan_speed", ""),
        MAIN_BRUSH(R.id.mainBrushView,"Main Brush", "main_brush_left", "h"),
        SIDE_BRUSH(R.id.sideBrushView,"Side Brush", "side_brush_left", "h"),
        FILTER(R.id.filterView,"Filter", "filter_left", "h"),
        SENSOR(R.id.sensorView,"Sensor", "sensor_dirty_left", "h");

        public final String textData;
        public final int viewId;
        public final String attrId;
        public final String uom;

        VACUUM_INFO(int viewId, String text, String attr, String uom) {
            this.viewId = viewId;
            this.textData = text;
            this.attrId = attr;
            this.uom = uom;
        }
    }
}
