/*
 * Binds a list of entities to tiles in the bottom-sheet grid. Each tile shows the entity's icon,
 * friendly name and a state line, and toggles the entity on tap. The adapter keeps its own copy of
 * the list, which updateItems replaces as a whole. Each MyViewHolder redraws from its entity,
 * loads the icon asynchronously through ImageUtils and tints it by entity kind and state. An "on"
 * tile is painted with a gradient that needs the tile's measured size, which is why the holder
 * also listens for layout changes.
 */
package com.zenmedor.ariela.bottomcontrols;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.common.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetEntityAdapter extends RecyclerView.Adapter<BottomSheetEntityAdapter.MyViewHolder> {
    private static final String TAG = Utils.makeTAG(BottomSheetEntityAdapter.class);

    /**
     * Placeholder for a sensor whose state is "unknown" or cannot be read; it is only displayed
     * when a unit follows it.
     */
    private static final String MINUS_STRING = "-";

    private final List<Entity> devicesList = new ArrayList<>();
    private final Context mContext;

    public BottomSheetEntityAdapter(@NonNull Context context, @NonNull List<Entity> devicesList) {
        // Copies the caller's list, so later changes to that list do not reach the adapter until
        // updateItems is called.
        this.devicesList.addAll(devicesList);

        mContext = context;
    }

    public void updateItems(@NonNull final List<Entity> devicesList) {
        this.devicesList.clear();
        this.devicesList.addAll(devicesList);

        // Whole-list refresh: every visible tile is rebound.
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_bottomsheet_control_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(devicesList.get(position));
        // A non-recyclable holder is not put in the pool for reuse at another position, so its
        // cached gradient, sized to this tile, never ends up on a different entity.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if(holder != null) {
            holder.onViewAttached();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onViewDetached();
    }

    /**
     * Tile for one entity. updateViews redraws the icon, title, status, tint and background from
     * the entity's current state, and runs again after each toggle request completes.
     */
    public static class MyViewHolder extends AbstractViewHolder implements View.OnLayoutChangeListener {
        private final RelativeLayout parent;
        private final ImageView logo;
        private final TextView title;
        private final ProgressBar progressBar;
        private final LinearLayout mInfoLayout;
        private final TextView statusView;

        /**
         * Gradient used as the "on" background. It is built once, from the first non-zero width
         * and height of the tile, and kept for later layouts.
         */
        private ShapeDrawable mOverlayDrawable;

        private MyViewHolder(View view) {
            super(view);

            mInfoLayout = view.findViewById(R.id.infoLayout);
            progressBar = view.findViewById(R.id.progressBar);
            title = view.findViewById(R.id.title);
            logo = view.findViewById(R.id.logo);
            parent = view.findViewById(R.id.parent);
            statusView = view.findViewById(R.id.statusView);
            progressBar.setVisibility(View.GONE);

            // A long press opens the info dialog for the bound entity instead of toggling it.
            parent.setOnLongClickListener(view1 -> {
                AbstractInfoDialog.showInfoDialog(entity, mContext);
                return true;
            });

            // A tap swaps the icon and text for a spinner and sends a ToggleRequest. The vibration
            // fires right away, not after the result.
            parent.setOnClickListener(view12 -> {
                progressBar.setVisibility(View.VISIBLE);
                logo.setVisibility(View.GONE);
                mInfoLayout.setVisibility(View.GONE);

                // The entity counts as on only when its state equals HassUtils.getOnState for it.
                // Any other state makes the request's flag true.
                final boolean isOn = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

                send(new ToggleRequest(entity, !isOn), new IResultRequestListener.Stub() {
                    @Override
                    public void onRequestResult(boolean success, byte[] message, boolean isAction) {
                        // The result is posted to the main looper before any view is touched.
                        // success and message are not checked: the spinner is removed and the tile
                        // redrawn in every case.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            progressBar.setVisibility(View.GONE);
                            logo.setVisibility(View.VISIBLE);
                            mInfoLayout.setVisibility(View.VISIBLE);
                            updateViews();
                        });
                    }
                });

                Utils.vibrateUI(mContext);
            });

            parent.addOnLayoutChangeListener(this);
        }

        @Override
        public void onViewDetached() {
            // Once the tile leaves the window, relayouts no longer trigger background rebuilds.
            if(parent != null) {
                parent.removeOnLayoutChangeListener(this);
            }
            super.onViewDetached();
        }

        /**
         * Branches on three kinds: device trackers and persons, sensors, and everything else. Each
         * branch sets the logo scale type and the status line differently; icon loading and the
         * background are then handled for all kinds.
         */
        @Override
        protected void updateViews() {
            if(entity == null) {
                Log.e(TAG, "updateViews: null entity");
                return;
            }
            if(title != null) {
                title.setText(entity.getFriendlyName());
                Utils.validateTextViewScroll(title);
            }

            HassUtils.applyDefaultIcon(entity);

            if(entity.isDeviceTracker() || entity.isPerson()) {

                // a person without own picture takes the picture of its source entity
                if(entity.isPerson() && !entity.attributes.has("entity_picture") && entity.attributes.has("source")) {
                    // The borrowed picture is written into this entity's own attributes, so it is
                    // still there on later redraws.
                    final String sourceId = entity.attributes.getString("source");
                    final Entity sourceEntity = mClient.getEntityById(sourceId);
                    if(sourceEntity != null && sourceEntity.attributes.has("entity_picture")) {
                        entity.attributes.put("entity_picture", sourceEntity.attributes.getString("entity_picture"));
                    }
                }
                // With neither an icon nor a picture, mdi:account is stored so the drawable lookup
                // below has an icon to resolve.
                if(!entity.attributes.has("icon") && !entity.attributes.has("entity_picture")) {
                    entity.attributes.put("icon", "mdi:account");
                }
                logo.setVisibility(View.VISIBLE);
                logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

                statusView.setText(Utils.getEntityFormattedState(entity, mContext));

                statusView.setVisibility(View.VISIBLE);
                Utils.validateTextViewScroll(statusView);
            } else {
                if (entity.type == EntityType.SENSOR) {
                    logo.setVisibility(View.VISIBLE);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // Sensors show the state and unit separated by two spaces. For example, state
                    // "21.5" with unit " °C" gives "  °C" and then "21.5  °C". An "unknown" state
                    // gives "-  °C", and underscores in the state become spaces.
                    String unitOfMeasurement = "";
                    String status = MINUS_STRING;

                    if (entity.attributes != null && entity.attributes.has("unit_of_measurement")) {
                        unitOfMeasurement = "  " + entity.attributes.getString("unit_of_measurement").trim();
                    }

                    try {
                        if (!"unknown".equals(entity.getCurrentState())) {
                            status = entity.getCurrentState().replace('_', ' ');
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "updateViews: exception = " + e.toString());
                    }

                    //exception for sun state is not set and yr.no entity description
                    if (entity.id.equals("sun.sun") || entity.id.equals("sensor.yr_symbol")) {
                        unitOfMeasurement = "";
                    }

                    // A sensor without a unit, or one of the two ids above, hides its status line
                    // entirely, state included.
                    if (!TextUtils.isEmpty(unitOfMeasurement)) {
                        statusView.setText((status + unitOfMeasurement).trim());
                        statusView.setVisibility(View.VISIBLE);
                        Utils.validateTextViewScroll(statusView);
                    } else {
                        statusView.setVisibility(View.GONE);
                    }
                } else {
                    logo.setVisibility(View.VISIBLE);
                    logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    statusView.setText(Utils.getEntityFormattedState(entity, mContext));
                    statusView.setVisibility(View.VISIBLE);
                }
            }

            try {
                // The drawable arrives through a callback. The tint is applied only after a
                // non-null drawable is set, so a failed or null load leaves the previous image as
                // it was.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    if (drawable != null) {
                        logo.setImageDrawable(drawable);
                        updateImageFilter(entity);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateItemBackground();
        }

        /**
         * An "on" tile gets the diagonal gradient and any other tile gets a flat colour. Before
         * the first layout, with width or height 0, setBackground receives null and the tile has
         * no background until onLayoutChange rebuilds it.
         */
        private void updateItemBackground() {
            final boolean itemEnabled = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

            if (!itemEnabled) {
                parent.setBackgroundColor(mContext.getResources().getColor(R.color.quick_item_button_normal_color));
            } else {
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();

                // The gradient is cached, so a later size change keeps the gradient built from the
                // first measured size.
                if (mOverlayDrawable == null && parentWidth != 0 && parentHeight != 0) {
                    mOverlayDrawable = new ShapeDrawable(new RectShape());
                    mOverlayDrawable.getPaint().setShader(new LinearGradient(
                            0.0f,
                            0.0f,
                            parentWidth,
                            parentHeight,
                            mContext.getResources().getColor(R.color.quick_item_button_highlight_end_color),
                            mContext.getResources().getColor(R.color.quick_item_button_highlight_start_color),
                            Shader.TileMode.CLAMP));
                }

                parent.setBackground(mOverlayDrawable);
            }
        }

        @Override
        public void onEntityUpdated(Entity updatedEntity) {
            super.onEntityUpdated(updatedEntity);
            if(entity != null && entity.equals(updatedEntity)) {
                progressBar.setVisibility(View.GONE);
                logo.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Trackers and persons at home keep their picture colours, or get white for a default
         * icon. Away, pictures are greyed while default icons stay white. Other entities get the
         * enabled or disabled logo colour according to their on-state.
         */
        private void updateImageFilter(final Entity entity) {
            if(entity.isDeviceTracker() || entity.isPerson()) {
                final String currentState = entity.getCurrentState();
                if("home".equals(currentState)) {
                    final boolean hasDefaultIcon = entity.hasDefaultIcon();

                    if(hasDefaultIcon) {
                        logo.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(R.color.md_white_1000)));
                    } else  {
                        logo.setColorFilter(null);
                    }
                } else {
                    if (entity.hasDefaultIcon()) {
                        logo.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(R.color.md_white_1000)));
                    } else {
                        ColorMatrix filterMatrix = new ColorMatrix();
                        // Saturation 0 renders the picture in greyscale.
                        filterMatrix.setSaturation(0);

                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(filterMatrix);
                        logo.setColorFilter(cf);
                    }

                }
            } else {
                final int color;
                final boolean deviceEnabled = entity.getCurrentState().equals(HassUtils.getOnState(entity, true));

                if (!deviceEnabled) {
                    color = mContext.getResources().getColor(R.color.quick_item_logo_disabled_state);
                } else {
                    color = mContext.getResources().getColor(R.color.quick_item_logo_enabled_state);
                }

                logo.setColorFilter(Utils.getColorFilter(color));
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mOverlayDrawable == null) {
                updateItemBackground();
            }
        }
    }

}
