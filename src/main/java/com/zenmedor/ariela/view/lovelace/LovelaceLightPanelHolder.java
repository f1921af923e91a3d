/*
 * Controls one light from a dashboard card. The card's "entity" attribute is resolved once into
 * mChildEntity, and every control acts on that child. The arc sends a brightness of 0–255 when a
 * drag ends, a tap on the icon toggles the light, and the more button or a long press opens its
 * info dialog. updateViews shows the child's name, brightness, icon and on/off background.
 * onEntityUpdated swaps in a fresh child and redraws only when the update is for the card's
 * entity.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import static com.zenmedor.arielacore.common.Utils.DEBUG;

public class LovelaceLightPanelHolder extends LovelaceGroupViewHolder {


    private static final String TAG = Utils.makeTAG(LovelaceLightPanelHolder.class);

    private final SeekArc mSeekArk;
    private final TextView mName;
    private final ImageButton mMoreButton;
    private final RelativeLayout mMainContent;
    /**
     * Null until updateViews finds the card's entity. Every listener checks for null, so input
     * before then does nothing.
     */
    private Entity mChildEntity;

    public LovelaceLightPanelHolder(View itemView) {
        super(itemView);
        mMoreButton = itemView.findViewById(R.id.moreBtn);
        mName = itemView.findViewById(R.id.name);
        mSeekArk = itemView.findViewById(R.id.seekArc);
        // 255 matches the brightness attribute range that updateViews reads back into the arc.
        mSeekArk.setMax(255);
        mSeekArk.setTouchInSide(false);
        mSeekArk.setProgressColor(Utils.getThemeColor(mContext, R.attr.colorAccent));
        mSeekArk.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            // Only the final position is sent, so a drag produces one request rather than one per
            // step.
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                if (mChildEntity == null) {
                    Log.e(TAG, "onStopTrackingTouch: null entity");
                    return;
                }
                send(new ToggleRequest(mChildEntity, mSeekArk.getProgress()), null);
            }
        });

        mMoreButton.setOnClickListener(view1 -> {
            if (mChildEntity != null)
                AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);
        });

        mMainContent = itemView.findViewById(R.id.mainContent);

        mMainContent.setOnLongClickListener(v -> {
            if (mChildEntity == null) {
                return false;
            }
            AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);
            // Returns false even after opening the dialog, so the long press is reported as not
            // consumed.
            return false;
        });


        if (logo != null) {
            logo.setOnClickListener(view -> {
                if (mChildEntity == null) return;

                // On/off is decided by comparing the current state with the entity's on value. Any
                // other state, including unavailable, counts as off, so a tap sends "turn on".
                boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));
                mClient.send(new ToggleRequest(mChildEntity, !isOn), null);
                vibrateUI();
            });
        }
    }

    @Override
    protected void updateViews() {
        if (DEBUG) Log.d(TAG, "updateViews: called");

        try {
            if (mChildEntity == null) {
                // A missing key or a non-String value throws. This is caught below and leaves the
                // child null, so the view stays unfilled.
                String id = (String) entity.attributes.get("entity");
                mChildEntity = mClient.getEntityById(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }


        if (mName != null) {
            // A friendly_name set on the card overrides the entity's own name. An empty one falls
            // back to it.
            String name = entity.attributes.has("friendly_name") ? entity.attributes.getString("friendly_name") : "";
            if (TextUtils.isEmpty(name)) {
                name = mChildEntity.getFriendlyName();
            }
            mName.setText(name);
            Utils.validateTextViewScroll(mName);
        }


        if (mSeekArk != null) {
            // An entity without brightness, for example one that is off, shows an empty arc.
            mSeekArk.setProgress(((Number) mChildEntity.attributes.get("brightness", 0)).intValue());
        }


        if (logo != null) {
            // Applied before loading so the drawable request sees the default icon when none is
            // set. The tint is applied only once the drawable arrives.
            HassUtils.applyDefaultIcon(mChildEntity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity, bitmapDrawable -> {
                    logo.setImageDrawable(bitmapDrawable);
                    updateColor();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));
        if (isOn) {
            mMainContent.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_layered_shapes_blue, null));
        } else {
            mMainContent.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_layered_shapes, null));
        }
    }

    private void updateColor() {
        if (mChildEntity == null) return;
        boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));

        // Custom icons keep their own colours. Only default icons are tinted, using the theme's on
        // or off sensor colour.
        if (!mChildEntity.hasDefaultIcon()) {
            logo.setColorFilter(null);
        } else {
            if (!isOn) {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            } else {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
            }
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }

        // Updates for other entities are ignored. TextUtils.equals treats two nulls as equal, and
        // a card with no "entity" attribute gets a null there.
        if (TextUtils.equals((String) entity.attributes.get("entity"), entity_updated.id)) {
            mChildEntity = entity_updated;
            if (entity_updated != null) updateViews();
        }
    }
}
