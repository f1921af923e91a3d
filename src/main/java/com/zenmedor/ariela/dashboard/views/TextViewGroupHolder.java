/*
 * Binds a generic entity row: friendly name, formatted state, and an icon from ImageUtils for
 * entities that are neither groups nor cameras. The icon is tinted white when it is the default
 * icon. Media-player entities are skipped entirely, and detaching the view clears the logo
 * drawable.
 */
package com.zenmedor.ariela.dashboard.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.AbstractViewHolder;

public class TextViewGroupHolder extends AbstractViewHolder {
    private final static String TAG = Utils.makeTAG(TextViewGroupHolder.class);


    public final Context mContext;
    public final ImageView logo;
    public final TextView name;
    public final TextView info;
    private final GroupFragment mGroupFragment;

    public TextViewGroupHolder(@NonNull View itemView, GroupFragment fragment) {
        super(itemView);
        mContext = itemView.getContext();
        // Any of these views is null when the layout lacks its id; each use in updateViews and
        // updateColor checks first.
        logo = itemView.findViewById(R.id.itemLogo);
        name = itemView.findViewById(R.id.name);
        info = itemView.findViewById(R.id.info);
        mGroupFragment = fragment;
    }

    @Override
    public void onViewDetached() {
        // Clearing the drawable drops the reference to the loaded image while the row is detached;
        // a later updateViews call loads it again.
        super.onViewDetached();
        if (logo != null) {
            logo.setImageDrawable(null);
        }
    }

    @Override
    protected void updateViews() {
        // Media-player rows leave name, info and logo untouched here.
        if (entity.type == EntityType.MEDIA_PLAYER) return;
        if (name != null) {
            name.setText(entity.getFriendlyName());
        }
        if (info != null) {
            info.setText(Utils.getEntityFormattedState(entity, mContext));
        }

        if (entity.type != EntityType.GROUP && entity.type != EntityType.CAMERA && logo != null) {
            // Runs before the fetch, so both the drawable lookup and the later hasDefaultIcon
            // check see the entity as this call left it.
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(
                        mContext,
                        entity,
                        drawable -> {
                            // A null drawable keeps whatever the logo showed before, with its tint
                            // unchanged.
                            if (drawable == null) return;

                            if (logo == null) {
                                Log.e(TAG, "updateViews: holder no longer attached to window");
                                return;
                            }
                            logo.setImageDrawable(drawable);
                            updateColor(entity);
                        }
                );
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }

    }

    /**
     * Posts to the main looper even when already on the main thread, so the runnable always runs
     * later, never inline.
     */
    protected final void runOnUiThread(Runnable runnable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Default icons get a white color filter; any other icon has its filter removed so its own
     * colors show. A null logo or entity does nothing.
     */
    protected void updateColor(Entity tmpEntity) {
        if (this.logo == null) return;
        if (tmpEntity == null) return;
        if (!tmpEntity.hasDefaultIcon()) {
            logo.setColorFilter(null);
        } else {
            final ColorFilter colorFilter = Utils.getColorFilter(mContext.getResources().getColor(R.color.md_white_1000));
            logo.setColorFilter(colorFilter);
        }
    }
}
