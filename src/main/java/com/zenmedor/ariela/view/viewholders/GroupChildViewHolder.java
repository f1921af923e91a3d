/*
 * Shows one member of a group as a row with either an on/off switch or formatted state text.
 * updateViews chooses the control from the state, then redraws the name and icon. With a switch,
 * that redraw is skipped while the switch position matches the last bind. Flipping the switch
 * sends a GroupToggleRequest with the switch disabled. On success the entity state is updated and
 * the icon recolored; on failure the switch is flipped back.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;

public class GroupChildViewHolder extends TextViewHolder implements View.OnClickListener {

    private static final String TAG = Utils.makeTAG(GroupChildViewHolder.class);

    private TextView mStateView;
    private SwitchMaterial stateSwitch;

    public GroupChildViewHolder(View v) {
        super(v);

        // If any lookup or listener setup throws, the exception is logged and the remaining setup
        // in this block is skipped.
        try {
            stateSwitch = v.findViewById(R.id.state_switch);
            stateSwitch.setOnClickListener(this);
            mStateView = v.findViewById(R.id.stateView);

            RelativeLayout mLayout = v.findViewById(R.id.mainContent);

            // Returning true consumes long presses, so they do nothing and do not also trigger the
            // click that opens the info dialog.
            mLayout.setOnLongClickListener(v1 -> true);

            mLayout.setOnClickListener(v12 -> AbstractInfoDialog.showInfoDialog(entity, mContext));
        } catch (Exception e) {
            Log.e(TAG, "GroupChildViewHolder: exception = " + e.toString());
        }
    }

    /**
     * These remember the switch position from the last bind, so name and icon are redrawn only
     * when it changes or after a state without a switch.
     */
    private boolean mFirstTime = true;
    private boolean mCurrentState = false;

    @Override
    protected void updateViews() {
        // Only the literal states "on" and "off" get a switch; any other state is shown as
        // formatted text.
        boolean hasSwitch = "on".equals(entity.getCurrentState()) || "off".equals(entity.getCurrentState());
        if (hasSwitch) {
            stateSwitch.setVisibility(View.VISIBLE);
            stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
            mStateView.setVisibility(View.GONE);
        } else {
            stateSwitch.setVisibility(View.GONE);
            mStateView.setVisibility(View.VISIBLE);
            mStateView.setText(Utils.getEntityFormattedState(entity, mContext));
            // Resetting here forces a full redraw the next time a switch state is bound.
            mFirstTime = true;
        }
        if (hasSwitch) {
            // Example: binding "on" for the first time draws everything and stores true. Binding
            // "on" again returns before touching the name or icon. Binding "off" next draws again.
            if (!mFirstTime && mCurrentState == stateSwitch.isChecked())
                return;
            else {
                mCurrentState = stateSwitch.isChecked();
                mFirstTime = false;
            }
        }

        if (name != null)
            name.setText(entity.getFriendlyName());
        if (logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    // A null drawable leaves the previous image and tint in place.
                    if (drawable == null)
                        return;
                    logo.setImageDrawable(drawable);
                    updateColor();
                });
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
    }

    /**
     * Custom icons keep their own colors, so the filter is cleared. Default icons get the on tint
     * only when the switch is visible and checked, and the off tint otherwise.
     */
    private void updateColor() {
        boolean state = stateSwitch.getVisibility() == View.VISIBLE && stateSwitch.isChecked();
        if (!entity.hasDefaultIcon()) {
            logo.setColorFilter(null);
            return;
        }
        if (!state) {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
        } else
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
    }


    @Override
    public void onClick(View v) {
        // By the time onClick runs, the click has already flipped the switch, so isChecked() is
        // the requested state. Disabling the switch stops a second toggle while the request is
        // pending.
        stateSwitch.setEnabled(false);
        mClient.send(new GroupToggleRequest(entity, stateSwitch.isChecked()), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                // The result is posted to the UI thread through runOnUiThread before any view is
                // touched. The switch is re-enabled on both success and failure.
                runOnUiThread(() -> {
                    if (result) {
                        entity.updateState(HassUtils.getOnState(entity, stateSwitch.isChecked()));
                        updateColor();
                    } else
                        stateSwitch.toggle();
                    stateSwitch.setEnabled(true);
                });
            }
        });
    }
}
