/*
 * Binds a camera entity's dashboard tile: its friendly name, plus a picture from ImageUtils with
 * no_camera_image shown when no picture comes back. Tapping the tile opens CameraStreamingFragment
 * for the entity, inside the GroupFragment when one was given and otherwise in a new
 * BaseFragmentActivity.
 */
package com.zenmedor.ariela.dashboard.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.ariela.dashboard.infofragments.CameraStreamingFragment;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class CameraViewHolder extends TextViewHolder {
    private final static String TAG = Utils.makeTAG(CameraViewHolder.class);
    private final GroupFragment mGroupFragment;

    public CameraViewHolder(View v, GroupFragment fragment) {
        super(v);
        mGroupFragment = fragment;

        RelativeLayout native_parent = v.findViewById(R.id.camera_parent);
        // Both branches pass the entity id under extra_entity_id, the key CameraStreamingFragment
        // reads. The listener reads this.entity at click time, so it follows whatever entity the
        // holder is bound to then.
        native_parent.setOnClickListener(view -> {
            Log.e(TAG, "onClick: parent = " + (mGroupFragment != null));
            if (mGroupFragment != null) {
                CameraStreamingFragment cameraFragment = new CameraStreamingFragment();
                Bundle extras = new Bundle();
                extras.putString("extra_entity_id", this.entity.id);
                cameraFragment.setArguments(extras);
                mGroupFragment.addAndShowFragment(cameraFragment);
            } else {
                final Intent intent = new Intent(mContext, BaseFragmentActivity.class);
                intent.putExtra("extra_fragment_id", 9);
                intent.putExtra("extra_entity_id", this.entity.id);
                mContext.startActivity(intent);
            }
        });
    }
    @Override
    protected void updateViews() {
        if (name != null) {
            name.setText(entity.getFriendlyName());
        }

        try {
            // Fetched once per bind, unlike the streaming fragment's 500 ms poll; an exception
            // from the fetch is only printed, leaving the previous picture in logo.
            ImageUtils.getInstance(mContext).getEntityDrawable(
                    mContext,
                    entity,
                    drawable -> {

                        if (logo == null) {
                            Log.e(TAG, "updateViews: holder no longer attached to window");
                            return;
                        }
                        if (drawable == null) {
                            Log.e(TAG, "updateViews: failed to retrieve image");
                            logo.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.no_camera_image, null));
                            return;
                        }
                        logo.setImageDrawable(drawable);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
