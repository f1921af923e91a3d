/*
 * Lists a flat set of entities as tappable rows with a title, a round icon and an optional status
 * line. The list is copied once in the constructor and is never changed after that. Each
 * MyViewHolder redraws its row in updateViews from the bound entity, using the context and client
 * that AbstractViewHolder provides. Taps open a camera screen for cameras and an info dialog for
 * anything else. The icon is loaded through ImageUtils and tinted according to the entity's type
 * and on/off state.
 */
package com.zenmedor.ariela.dashboard.adapters;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CircleImageView;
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
    private static final String TAG = Utils.makeTAG( DevicesAdapter.class );

    private static final String MINUS_STRING = "-";

    private final List<Entity> devicesList = new ArrayList<>();

    /**
     * Copies the references, so later changes to the caller's list do not add or remove rows here.
     */
    public DevicesAdapter( List<Entity> devices ) {
        this.devicesList.addAll( devices );
    }

    public static class MyViewHolder extends AbstractViewHolder {
        private final TextView title;
        private final CircleImageView logo;
        private final TextView statusView;

        private MyViewHolder( View view ) {
            super( view );
            title = view.findViewById( R.id.title );
            logo = view.findViewById( R.id.logo );
            final RelativeLayout parent = view.findViewById( R.id.parent );
            statusView = view.findViewById( R.id.statusView );

            // Uses whatever entity is bound when the tap happens, not when the listener was set.
            // Cameras start BaseFragmentActivity with a fixed fragment id extra and the entity id.
            parent.setOnClickListener( v -> {
                if ( entity.type == EntityType.CAMERA ) {
                    final Intent intent = new Intent( mContext, BaseFragmentActivity.class );
                    intent.putExtra( "extra_fragment_id", 9 );
                    intent.putExtra( "extra_entity_id", entity.id );
                    mContext.startActivity( intent );
                } else {
                    AbstractInfoDialog.showInfoDialog( entity, mContext );
                }
            } );
        }

        @Override
        protected void updateViews() {
            if ( entity == null ) {
                Log.e( DevicesAdapter.TAG, "updateViews: null entity" );
                return;
            }
            if ( title != null ) {
                title.setText( entity.getFriendlyName() );
                Utils.validateTextViewScroll( title );
            }

            HassUtils.applyDefaultIcon( entity );

            if ( entity.isDeviceTracker() || entity.isPerson() ) {
                // A person with no picture but a source entity borrows that entity's
                // entity_picture, writing it into this entity's attributes. Later binds therefore
                // already have it.
                if ( entity.isPerson() && !entity.attributes.has( "entity_picture" ) && entity.attributes.has( "source" ) ) {
                    String source = entity.attributes.getString( "source" );
                    Entity e = mClient.getEntityById( source );
                    if ( e != null && e.attributes.has( "entity_picture" ) ) entity.attributes.put( "entity_picture", e.attributes.getString( "entity_picture" ) );
                }

                // With neither an icon nor a picture, a generic account icon is set and padded by
                // 30 px on each side. A real picture fills the circle with no padding.
                if ( !entity.attributes.has( "icon" ) && !entity.attributes.has( "entity_picture" ) ) {
                    entity.attributes.put( "icon", "mdi:account" );
                    logo.setPadding( 30, 30, 30, 30 );
                } else {
                    logo.setPadding( 0, 0, 0, 0 );
                }

                entity.hasDefaultIcon();
                logo.setVisibility( View.VISIBLE );
                logo.setScaleType( ImageView.ScaleType.CENTER_CROP );
                statusView.setText( Utils.getEntityFormattedState( entity, mContext ).toUpperCase() );
                statusView.setVisibility( View.VISIBLE );
                Utils.validateTextViewScroll( statusView );
            } else {
                if ( entity.type == EntityType.SENSOR ) {
                    logo.setVisibility( View.VISIBLE );
                    logo.setPadding( 30, 30, 30, 30 );
                    logo.setScaleType( ImageView.ScaleType.FIT_CENTER );
                    // The unit is prefixed with two spaces. For example, state "21.5" and unit "°C
                    // " give "21.5  °C".
                    String unitOfMeasure = "";
                    if ( entity.attributes != null ) {
                        if ( entity.attributes.has( "unit_of_measurement" ) ) {
                            unitOfMeasure = "  " + entity.attributes.getString( "unit_of_measurement" ).trim();
                        }
                    }

                    // Stays "-" when the state is "unknown" or reading it throws. Otherwise
                    // underscores become spaces, so "partly_cloudy" shows as "partly cloudy".
                    String state = MINUS_STRING;
                    try {
                        if ( "unknown".equals( entity.getCurrentState() ) ) {
                            // We don't care
                        } else {
                            state = entity.getCurrentState().replace( '_', ' ' );
                        }
                    } catch ( Exception ignore ) {
                        Log.e( DevicesAdapter.TAG, "updateViews: exception = " + ignore.toString() );
                    }
                    // These two ids never show a unit, which hides their status line entirely.
                    if ( entity.id.equals( "sun.sun" ) ||  entity.id.equals( "sensor.yr_symbol" ) ) unitOfMeasure = "";
                    // Status shows only when there is a unit. INVISIBLE rather than GONE keeps the
                    // row height steady.
                    if ( !TextUtils.isEmpty( unitOfMeasure ) ) {
                        statusView.setText( state + unitOfMeasure );
                        statusView.setVisibility( View.VISIBLE );
                        Utils.validateTextViewScroll( statusView );
                    } else statusView.setVisibility( View.INVISIBLE );
                } else {
                    logo.setVisibility( View.VISIBLE );
                    logo.setVisibility( View.VISIBLE );
                    logo.setPadding( 30, 30, 30, 30 );
                    logo.setScaleType( ImageView.ScaleType.CENTER_CROP );

                    statusView.setVisibility( View.INVISIBLE );
                }
            }

            if ( entity.type == EntityType.SWITCH || entity.type == EntityType.SENSOR ) {
                // On means the current state equals HassUtils' on-state for this entity. Custom
                // icons are left untinted, and default icons get the theme's on or off tint.
                final boolean enabled = entity.getCurrentState().equals( HassUtils.getOnState( entity, true ) );
                if ( !entity.hasDefaultIcon() ) {
                    logo.setColorFilter( null );
                } else if ( !enabled ) {
                    logo.setColorFilter( Utils.getColorFilter( Utils.getThemeColor( mContext, R.attr.sensor_tint_off ) ) );
                } else {
                    logo.setColorFilter( Utils.getColorFilter( Utils.getThemeColor( mContext, R.attr.sensor_tint_on ) ) );
                }
            } else {
                // For other types, only default icons are tinted, always with the off colour.
                if ( entity.hasDefaultIcon() ) {
                    logo.setColorFilter( Utils.getColorFilter( Utils.getThemeColor( mContext, R.attr.sensor_tint_off ) ) );
                } else {
                    logo.setColorFilter( null );
                }
            }

            try {
                // The drawable comes through a callback. A null result leaves the image the view
                // already had.
                ImageUtils.getInstance( mContext ).getEntityDrawable( mContext, entity, drawable -> {
                    if ( drawable != null ) logo.setImageDrawable( drawable );
                } );
            } catch ( Exception ignore ) {
                ignore.printStackTrace();
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View itemView = LayoutInflater.from( parent.getContext() )
                                      .inflate( R.layout.dashboard_layout_devices, parent, false );

        return new MyViewHolder( itemView );
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, int position ) {
        holder.bind( devicesList.get( position ) );
        // Rows are never recycled, so each position keeps its own holder.
        holder.setIsRecyclable( false );
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    @Override
    public void onViewAttachedToWindow( MyViewHolder holder ) {
        super.onViewAttachedToWindow( holder );
        if ( holder != null ) holder.onViewAttached();
    }

    @Override
    public void onViewDetachedFromWindow( MyViewHolder holder ) {
        super.onViewDetachedFromWindow( holder );
        holder.onViewDetached();
    }
}
