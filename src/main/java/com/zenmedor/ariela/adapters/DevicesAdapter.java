/*
 * Shows a list of entities as tappable tiles in a RecyclerView. Each tile shows a name, an icon
 * and a state line, and its background depends on whether the entity's state equals its "on"
 * state. The holder draws everything from its bound entity in updateViews. The highlighted
 * background is a gradient sized to the tile, so it can only be built once the tile has a nonzero
 * size. That is why the holder also listens for layout changes, retrying until the gradient exists
 * and then caching it. Tapping a tile opens an info dialog and vibrates.
 */
package com.zenmedor.ariela.adapters;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.MyViewHolder> {

	/**
	 * The holder is its own layout listener, so it can build the gradient background after the
	 * tile has been measured.
	 */
	public static class MyViewHolder extends AbstractViewHolder implements View.OnLayoutChangeListener {
		private final ProgressBar progressBar;
		private final ImageView logo;
		private final TextView title;
		private final RelativeLayout parent;
		private final TextView statusView;
		/**
		 * Built at most once per holder, using the tile's first nonzero width and height. It is
		 * never rebuilt, so a later resize keeps the first gradient size.
		 */
		private ShapeDrawable mOverlayDrawable;

		private MyViewHolder(View view) {
			super(view);
			this.progressBar = view.findViewById(R.id.progressBar);
			this.title = view.findViewById(R.id.title);
			this.logo = view.findViewById(R.id.logo);
			this.parent = view.findViewById(R.id.parent);
			this.statusView = view.findViewById(R.id.statusView);

			// Starts hidden. onEntityUpdated hides it again and shows the logo once an update for
			// the bound entity arrives.
			progressBar.setVisibility(View.GONE);

			// The lambda reads the holder's entity when the tap happens, so the dialog always
			// targets whatever entity is bound at that moment.
			parent.setOnClickListener(view1 -> {
				AbstractInfoDialog.showInfoDialog(entity, mContext);
				Utils.vibrateUI(mContext);
			});

			// Removed again in onViewDetached, so a detached tile stops triggering background
			// rebuilds.
			this.parent.addOnLayoutChangeListener(this);
		}

		@Override
		public void onViewDetached() {
			if (parent != null) {
				parent.removeOnLayoutChangeListener(this);
			}
			super.onViewDetached();
		}

		@Override
		protected void updateViews() {
			if (entity == null) {
				Log.e(TAG, "updateViews: null entity");
				return;
			}

			if (title != null) {
				title.setText(entity.getFriendlyName());
				Utils.validateTextViewScroll(title);
			}

			// Runs before the branches below, so the person and tracker fallback only adds
			// "mdi:account" when this call left no icon.
			HassUtils.applyDefaultIcon(entity);
			if (entity.isDeviceTracker() || entity.isPerson()) {
				// A person without its own picture borrows entity_picture from the device tracker
				// named in its "source" attribute. The value is written into the entity's
				// attributes, so later binds find it already present.
				if (entity.isPerson() && !entity.attributes.has("entity_picture") && entity.attributes.has("source")) {
					String deviceTrackerId = entity.attributes.getString("source");
					Entity deviceTrackerEntity = mClient.getEntityById(deviceTrackerId);
					if (deviceTrackerEntity != null && deviceTrackerEntity.attributes.has("entity_picture")) {
						entity.attributes.put("entity_picture", deviceTrackerEntity.attributes.getString("entity_picture"));
					}
				}
				// fallback to default
				if (!entity.attributes.has("icon") && !entity.attributes.has("entity_picture")) {
					entity.attributes.put("icon", "mdi:account");
				}
				logo.setVisibility(View.VISIBLE);
				logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				statusView.setText(Utils.getEntityFormattedState(entity, mContext));
				statusView.setVisibility(View.VISIBLE);
				Utils.validateTextViewScroll(statusView);
			} else if (entity.type == EntityType.SENSOR) {
				logo.setVisibility(View.VISIBLE);
				logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The unit gets a two-space prefix. For example, state "21.5" with unit "°C"
				// displays as "21.5  °C". The trim on display only removes outer whitespace.
				String unit = "";
				if (entity.attributes != null && entity.attributes.has("unit_of_measurement")) {
					unit = "  " + entity.attributes.getString("unit_of_measurement").trim();
				}
				// Stays "-" when the state is "unknown" or reading it throws. Otherwise
				// underscores become spaces, so "partly_cloudy" shows as "partly cloudy".
				String state = MINUS_STRING;
				try {
					if (!"unknown".equals(entity.getCurrentState())) {
						state = entity.getCurrentState().replace('_', ' ');
					}
				} catch (Exception e) {
					Log.e(TAG, "updateViews: exception = " + e.toString());
				}
				// do not add units in some cases
				if (entity.id.equals("sun.sun") || entity.id.equals("sensor.yr_symbol")) {
					unit = "";
				}

				// Sensors left without a unit, including the two ids above, hide the status line
				// entirely rather than showing a bare state.
				if (!TextUtils.isEmpty(unit)) {
					statusView.setText((state + unit).trim());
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

			try {
				// The drawable arrives through a callback. The colour filter is applied only after
				// the image is set, and nothing changes when the loader returns null.
				ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, d -> {
					if (d != null) {
						logo.setImageDrawable(d);
						updateImageFilter(entity);
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			updateItemBackground();
		}

		private void updateItemBackground() {
			// A state other than the "on" state gets the layered shapes background. The "on" state
			// gets the cached gradient.
			if (!entity.getCurrentState().equals(HassUtils.getOnState(entity, true))) {
				parent.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_layered_shapes,
						null));
			} else {
				final int measuredWidth = parent.getWidth();
				final int measuredHeight = parent.getHeight();

				// Before the first layout, width and height are 0. The drawable then stays null,
				// the background is set to null, and onLayoutChange calls back here to try again.
				if (mOverlayDrawable == null && measuredWidth != 0 && measuredHeight != 0) {

					mOverlayDrawable = new ShapeDrawable(new RectShape());
					// The gradient runs diagonally from the top-left to the bottom-right corner,
					// starting with the "end" colour. CLAMP extends the edge colours beyond the
					// shape.
					mOverlayDrawable.getPaint().setShader(new LinearGradient(0, 0, measuredWidth, measuredHeight,
							mContext.getResources().getColor(R.color.quick_item_button_highlight_end_color),
							mContext.getResources().getColor(R.color.quick_item_button_highlight_start_color),
							Shader.TileMode.CLAMP));
				}
				parent.setBackgroundDrawable(mOverlayDrawable);
			}
		}

		@Override
		public void onEntityUpdated(Entity entity_updated) {
			super.onEntityUpdated(entity_updated);
			// Only reacts when the update concerns the entity this holder is bound to.
			if (entity != null && entity.equals(entity_updated)) {
				progressBar.setVisibility(View.GONE);
				logo.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * For trackers and persons, a default icon is always tinted white. A custom picture is
		 * greyscaled when the state is not "home" and left unfiltered at home. Other entities are
		 * tinted with the enabled colour in their "on" state and the disabled colour otherwise.
		 */
		private void updateImageFilter(Entity entity) {
			if (entity.isDeviceTracker() || entity.isPerson()) {
				if (!"home".equals(entity.getCurrentState())) {
					if (entity.hasDefaultIcon()) {
						logo.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(R.color.md_white_1000)));
					} else {
						ColorMatrix matrix = new ColorMatrix();
						matrix.setSaturation(0); //0 means grayscale
						ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
						logo.setColorFilter(cf);
					}
				} else {
					if (entity.hasDefaultIcon()) {
						logo.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(R.color.md_white_1000)));
					} else {
						logo.setColorFilter(null);
					}
				}
			} else {
				int newColor = entity.getCurrentState().equals(HassUtils.getOnState(entity, true)) ?
						R.color.quick_item_logo_enabled_state :
						R.color.quick_item_logo_disabled_state;
				logo.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(newColor)));
			}
		}

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
								   int oldBottom) {
			// Once the gradient exists, layout changes do nothing further.
			if (mOverlayDrawable == null) {
				updateItemBackground();
			}
		}
	}

	private static final String TAG = Utils.makeTAG(DevicesAdapter.class);
	/**
	 * Placeholder shown for sensors whose state is "unknown" or unreadable.
	 */
	private static final String MINUS_STRING = "-";

	/**
	 * A copy of the constructor's list, so later changes to the caller's list are not reflected
	 * here.
	 */
	private final List<Entity> devicesList = new ArrayList<>();

	public DevicesAdapter(List<Entity> devices) {
		devicesList.addAll(devices);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_bottomsheet_control_item, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		final Entity entity = devicesList.get(position);
		holder.bind(entity);
		// Holders marked this way are not reused for other positions after scrolling away, so each
		// tile keeps its own cached gradient.
		holder.setIsRecyclable(false);
	}

	@Override
	public int getItemCount() {
		return devicesList.size();
	}

	@Override
	public void onViewAttachedToWindow(MyViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		if (holder != null) {
			// Attach and detach are forwarded so the holder can manage its own listeners.
			holder.onViewAttached();
		}
	}

	@Override
	public void onViewDetachedFromWindow(MyViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.onViewDetached();
	}


}
