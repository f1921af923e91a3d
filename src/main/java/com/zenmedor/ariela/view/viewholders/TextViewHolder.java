/*
 * Base holder for entity cards: it binds the friendly name and a per-entity icon, and gives
 * subclasses helpers for main-thread posting, vibration and logo tinting. Subclasses call
 * super.updateViews first and then fill their own widgets. The icon is loaded asynchronously
 * through ImageUtils and tinted through updateColor once it arrives. onViewDetached clears the
 * logo.
 */
package com.zenmedor.ariela.view.viewholders;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.AbstractViewHolder;

public class TextViewHolder extends AbstractViewHolder {

    /**
     * Taken from the item view once; subclasses use it for resources, dialogs and requests.
     */
    public final Context mContext;
    private static final String TAG = Utils.makeTAG(TextViewHolder.class);
    public final ImageView logo;
    public final TextView name;

    public TextViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
        logo = itemView.findViewById(R.id.itemLogo);
        name = itemView.findViewById(R.id.name);
    }

    @Override
    public void onViewDetached() {
        super.onViewDetached();

        if (logo != null) {
            // Dropping the drawable on detach stops a reused holder from showing the previous
            // entity's icon.
            logo.setImageDrawable(null);
        }
    }

    @Override
    protected void updateViews() {
        // update name
        if (name != null) {
            name.setText(entity.getFriendlyName());
        }

        // update logo
        if (entity.type != EntityType.GROUP && entity.type != EntityType.CAMERA && logo != null) {
            HassUtils.applyDefaultIcon(entity);
            try {
                // The drawable arrives through a callback. A null result leaves the logo unchanged
                // and skips tinting.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    if (drawable != null) {
                        if (logo != null) {
                            logo.setImageDrawable(drawable);

                            updateColor(entity);
                        }
                        else
                            Log.e(TAG, "updateViews: holder no longer attached to window");
                    }
                });
            } catch (Exception e) {
                // A failure while requesting the drawable is logged, and the name set above stays
                // in place.
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
    }

    protected final void runOnUiThread(Runnable action) {
        // Each call creates a new Handler on the main looper, and the action is always queued,
        // even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(action);
    }

    protected void vibrateUI() {
        Utils.vibrateUI(mContext);
    }

    protected void updateColor(Entity tmpEntity) {
        // Without a logo view or an entity there is nothing to tint.
        if (logo == null || tmpEntity == null)
            return;

        Utils.updateLogoColor(mContext, logo, tmpEntity);
    }

    protected ColorMatrixColorFilter getColorFilter(int color) {
        return Utils.getColorFilter(color);
    }

}
