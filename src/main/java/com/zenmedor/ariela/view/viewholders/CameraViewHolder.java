/*
 * Displays a camera entity as a tile with its friendly name and an image loaded asynchronously
 * through ImageUtils, showing a placeholder when no image comes back. Tapping the tile starts
 * BaseFragmentActivity with a fragment id and the entity id as extras.
 */
package com.zenmedor.ariela.view.viewholders;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class CameraViewHolder extends TextViewHolder{
    private static final String TAG = Utils.makeTAG(CameraViewHolder.class);

    public CameraViewHolder(View itemView) {
        super(itemView);
        RelativeLayout parent = itemView.findViewById(R.id.camera_parent);
        parent.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, BaseFragmentActivity.class);
            intent.putExtra("extra_fragment_id", 9);
            // The entity is read at click time, so a tap uses whichever entity is bound to the
            // holder at that moment.
            intent.putExtra("extra_entity_id", entity.id);
            mContext.startActivity(intent);
        });
    }

    @Override
    protected void updateViews() {
        if(name != null) {
            name.setText(entity.getFriendlyName());
        }
        // The drawable arrives in a callback, which logs and stops if logo is null. Any exception
        // thrown while starting the load is only printed.
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity,
                    drawable -> {
                if(logo == null){
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                    return;
                }

                if(drawable == null){
                    Log.e(TAG, "updateViews: failed to retrieve image");
                    logo.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.no_camera_image, null));
                    return;
                }
                if(com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "updateViews: drawable = true");
                logo.setImageDrawable(drawable);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
