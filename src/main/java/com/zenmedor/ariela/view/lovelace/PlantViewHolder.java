/*
 * Shows an entity as a tile, with its current state in the name view and its unit of measurement
 * in the status view. The logo shows the entity's icon, tinted with theme colors according to
 * whether the entity is on. Tapping the parent layout opens the info dialog for this entity. The
 * class declares its own context and text-view fields, filled in the constructor from the item
 * view.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class PlantViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(PlantViewHolder.class);

    private final Context mContext;

    public final TextView name;
    public final TextView status;

    public PlantViewHolder(View itemView) {
        super(itemView);

        // The context is taken from the item view and used for the dialog, image loading and theme
        // colors.
        mContext = itemView.getContext();

        name = itemView.findViewById(R.id.name);
        status = itemView.findViewById(R.id.status);

        LinearLayout content = itemView.findViewById(R.id.parent);
        if (content != null) {
            content.setOnClickListener(v -> showMoreInfoDialog());
        }

    }

    private void showMoreInfoDialog() {

        AbstractInfoDialog.showInfoDialog(entity, mContext);

    }

    @Override
    protected void updateViews() {

        if (name != null) {
            // The name view deliberately shows the state value, not the entity's name.
            name.setText(entity.getCurrentState());
            Utils.validateTextViewScroll(name);
            name.setVisibility(View.VISIBLE);
        }
        if (status != null) {
            if (entity.attributes.has("unit_of_measurement")) {
                String text = entity.attributes.getString("unit_of_measurement");
                status.setText(text);
                status.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the status view's space, so the layout does not shift when there
                // is no unit.
                status.setVisibility(View.INVISIBLE);
            }
        }

        if (logo != null) {
            // fake Icon for using entity.getEntityPicture()
            HassUtils.applyDefaultIcon(entity);
            try {
                // The tint is applied only after a successful load; a null drawable is logged and
                // the previous image stays.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    if (drawable == null) {
                        Log.e(TAG, "updateView: null drawable");
                    } else {
                        logo.setImageDrawable(drawable);
                        updateColor();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cameras are left untouched, and an entity with a user-defined icon has its filter cleared. A
     * default icon is tinted with sensor_tint_on when on. When off, it gets sensor_tint_off, or
     * plain white when the layout has no name view. Example: a default icon in a state other than
     * the on value with a name view present gets the sensor_tint_off color.
     */
    private void updateColor() {

        if (entity == null) {
            Log.e(TAG, "updateColor: null entity");
            return;
        }

        if (entity.type == EntityType.CAMERA) {
            return;
        }

        // "On" means the current state equals the value HassUtils.getOnState returns for this
        // entity.
        boolean is_on = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

        // use state color only if no user defined icon

        if (!entity.hasDefaultIcon()) {
            logo.setColorFilter(null);
        } else if (!is_on) {
            if(name == null) {
                logo.setColorFilter(Utils.getColorFilter(Color.WHITE));
            } else {
                logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            }
        } else{
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }

    }

}
