/*
 * Shows dashboard cards in a list where each row is a card whose own inner list shows that card's
 * entities. The outer adapter keeps (card entity, child entities) pairs, which HassUtils fills in
 * through either updateEntities overload, and then redraws everything. Each card row is a
 * DashboardGroupViewHolder built by reflection. On bind, that row's inner ChildViewAdapter gets
 * the card's children through updateChildren. Every inner list shares one view pool.
 * ChildViewAdapter refreshes each child from the ServiceClient's latest state before binding it,
 * and picks a camera or text row from the entity type.
 */
package com.zenmedor.ariela.dashboard.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.ariela.dashboard.views.CameraViewHolder;
import com.zenmedor.ariela.dashboard.views.DashboardGroupViewHolder;
import com.zenmedor.ariela.dashboard.views.TextViewGroupHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.AbstractViewHolder;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zenmedor.arielacore.common.Utils.DEBUG;

public class DashboardViewAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
    private static final String TAG = Utils.makeTAG( DashboardViewAdapter.class );
    /**
     * Shared by the inner list of every card row, so child row views can be reused across cards
     * instead of each card keeping its own pool.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    /**
     * One pair per card: first is the card entity, whose attributes carry the card type; second is
     * the list handed to that card's inner adapter. It is filled in place by HassUtils and never
     * replaced, so its position order is the row order.
     */
    private final List<Pair<Entity, List<Entity>>> entities;
    private final boolean mShowGroupName;
    private final Context context;
    private final GroupFragment mGroupFragment;

    public DashboardViewAdapter(GroupFragment groupFragment, Context c, boolean showGroupName ) {
        this.context = c;
        this.mGroupFragment = groupFragment;
        this.mShowGroupName = showGroupName;
        this.entities = new ArrayList<>();
    }

    /**
     * Maps a card view type to its layout and view holder class. Its ordinal is the int view type
     * that RecyclerView passes around.
     */
    private enum DashboardGroupType {
        DEFAULT( R.layout.view_dashboard_group, DashboardGroupViewHolder.class );

        public final int layoutRes;
        public final Class<? extends AbstractViewHolder> viewHolderClass;

        DashboardGroupType( final int layoutRes, final Class<? extends AbstractViewHolder> viewHolderClass ) {
            this.layoutRes = layoutRes;
            this.viewHolderClass = viewHolderClass;
        }
    }

    /**
     * Inflates the layout without attaching it, then calls the holder class's one-argument View
     * constructor by reflection. Any failure, such as a missing constructor, is logged and gives
     * null. The cast to T is unchecked, so the holder class must really be a
     * DashboardGroupViewHolder subtype.
     */
    private <T extends DashboardGroupViewHolder> T createViewHolder( @NonNull final DashboardGroupType dashboardGroupType, @NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent ) {
        if ( DEBUG )
            Log.d( TAG, "createViewHolder: type = " + dashboardGroupType );

        final View itemView = inflater.inflate( dashboardGroupType.layoutRes, parent, false );
        AbstractViewHolder viewHolder = null;
        try {
            viewHolder = dashboardGroupType.viewHolderClass.getConstructor( View.class ).newInstance( itemView );
        } catch ( Exception e ) {
            Log.e( TAG, "createViewHolder: exception = " + e.toString() );
        }

        return (T) viewHolder;
    }

    @Override
    public DashboardGroupViewHolder onCreateViewHolder( @NonNull final ViewGroup parent, final int viewType ) {
        if ( DEBUG )
            Log.d( TAG, "onCreateViewHolder: viewType = " + viewType );

        // Both branches give DEFAULT, so every view type gets the same card layout.
        final DashboardGroupType viewHolderType = viewType == 0 ? DashboardGroupType.DEFAULT : DashboardGroupType.DEFAULT;
        DashboardGroupViewHolder viewHolder = null;
        try {
            viewHolder = createViewHolder( viewHolderType, LayoutInflater.from( context ), parent );
        } catch ( Exception e ) {
            Log.e( TAG, "onCreateViewHolder: exception = " + e.toString() );
        }

        if ( viewHolder == null )
            Log.e( TAG, "onCreateViewHolder: null holder" );
        else {
            // A holder with no inner list is still returned, just without the shared pool.
            if ( viewHolder.childRecycler != null )
                viewHolder.childRecycler.setRecycledViewPool( recycledViewPool );
        }

        return viewHolder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder( AbstractViewHolder holder, int position ) {
        try {
            // A pair with a null card entity is logged and skipped, leaving the row as the holder
            // already was.
            Entity cardEntity = entities.get( position ).first;
            if ( cardEntity == null ) {
                Log.e( TAG, "onBindViewHolder: null card entity" );
                return;
            }
            if ( DEBUG )
                Log.d( TAG, "onBindViewHolder: position = " + position + " cardEntity = " + cardEntity.toString() + " attributes = " + cardEntity.attributes.toString() );

            holder.bind( entities.get( position ).first );
            // Marks the holder as not to be recycled, so RecyclerView keeps this card row rather
            // than reusing it for another position.
            holder.setIsRecyclable( false );

            if ( holder instanceof DashboardGroupViewHolder ) {
                final DashboardGroupViewHolder dashboardHolder = (DashboardGroupViewHolder) holder;

                // Falls back to "entities" only if reading the attribute throws. If the lookup
                // returns without error, its value is passed on as is.
                String cardType = "entities";
                try {
                    cardType = (String) entities.get( position ).first.attributes.get( "lovelace_card_type" );
                } catch ( Exception ignore ) {
                    Log.e( TAG, "onBindViewHolder: failed to retrieve card type = " + ignore.toString() );
                }

                if ( DEBUG )
                    Log.d( TAG, "onBindViewHolder: cardType = " + cardType );

                if ( dashboardHolder.adapter != null ) {
                    if ( DEBUG )
                        Log.d( TAG, "onBindViewHolder: have adapter" );
                    // Reuses the holder's existing inner adapter and swaps in this card's
                    // children, which also hands it the fragment that new child holders receive.
                    dashboardHolder.adapter.updateChildren( mGroupFragment, entities.get( position ).second, cardType );
                } else {
                    if ( DEBUG )
                        Log.d( TAG, "onBindViewHolder: do not have adapter" );
                }

                if ( dashboardHolder.name != null ) {
                    if ( DEBUG )
                        Log.d( TAG, "onBindViewHolder: have name textview" );
                    // Reads whatever title the view holds after bind. An empty title, or one exact
                    // fixed title, is always hidden. Any other title follows the showGroupName
                    // flag from the constructor.
                    if ( TextUtils.isEmpty( dashboardHolder.name.getText() ) ) {
                        dashboardHolder.name.setVisibility( View.GONE );
                    } else if ( "Dark Sky".equals( dashboardHolder.name.getText().toString() ) ) {
                        dashboardHolder.name.setVisibility( View.GONE );
                    } else {
                        dashboardHolder.name.setVisibility( mShowGroupName ? View.VISIBLE : View.GONE );
                    }
                } else {
                    if ( DEBUG )
                        Log.d( TAG, "onBindViewHolder: do have name textview" );
                }
            }
        } catch ( Exception e ) {
            Log.e( TAG, "onBindViewHolder: exception = " + e.toString() );
        }
    }

    @Override
    public int getItemViewType( int position ) {
        try {
            final String cardType = (String) entities.get( position ).first.attributes.get( "lovelace_card_type" );
        } catch ( Exception ignore ) {
         Log.e( TAG, "getItemViewType: exception = " + ignore.toString() );
        }
        // Always 0, which is the value onCreateViewHolder tests for.
        return DashboardGroupType.DEFAULT.ordinal();
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public void onViewAttachedToWindow( AbstractViewHolder holder ) {
        holder.onViewAttached();
    }

    @Override
    public void onViewDetachedFromWindow( AbstractViewHolder holder ) {
        holder.onViewDetached();
        if ( holder instanceof DashboardGroupViewHolder ) {
            final DashboardGroupViewHolder dashboardGroupViewHolder = (DashboardGroupViewHolder) holder;
            // Clearing the inner adapter lets that list release its child rows when the card
            // leaves the screen. Nothing here sets it back on reattach.
            if ( dashboardGroupViewHolder.childRecycler != null ) dashboardGroupViewHolder.childRecycler.setAdapter( null );
        }
    }

    public void updateEntities( int groupPosition, @NonNull final Map<String, Entity> entityMap, @NonNull final JSONObject cardInfo ) {
        // HassUtils adds to or rewrites the shared list directly. Exceptions are not caught here,
        // so a failure skips the refresh.
        HassUtils.extractLovelaceGroups( context, groupPosition, entityMap, entities, cardInfo );
        notifyDataSetChanged();
    }

    public void updateEntities( JSONObject json, Map<String, Entity> entities ) {
        try {
            // Errors from extraction are logged, and the list is refreshed anyway with whatever
            // was added before the failure.
            HassUtils.extractLovelaceEntities( context, json, entities, this.entities, null, null );
        } catch( Exception ignore ) {
            Log.e( TAG, "LVLC: extractGroups: exception = " + ignore.toString() );
        }
        notifyDataSetChanged();
    }

    /**
     * Same value as getItemCount, exposed for callers outside RecyclerView.
     */
    public int getNumberOfCards() {
        return entities.size();
    }

    /**
     * Adapter for the entities inside one card. Its view types are EntityType ordinals, and it
     * looks up live state at bind time.
     */
    public static class ChildViewAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        private static final String TAG = Utils.makeTAG( ChildViewAdapter.class );

        private final List<Entity> children = new ArrayList<>();
        private GroupFragment mGroupFragment;

        /**
         * Copies the given list's references, so later updates to these Entity objects during bind
         * also change the objects in the outer adapter's pair. Must run before child holders are
         * created, because those holders get the fragment stored here.
         */
        void updateChildren( GroupFragment groupFragment, @NonNull final List<Entity> children, String currentCardType ) {
            if ( DEBUG )
                Log.d( TAG, "updateChildren: parentType = " + currentCardType );
            this.children.clear();
            this.children.addAll( children );
            this.mGroupFragment = groupFragment;
            notifyDataSetChanged();
        }

        @Override
        public AbstractViewHolder onCreateViewHolder( @NonNull final ViewGroup parent, int viewType ) {
            if ( DEBUG )
                Log.d( TAG, "onCreateViewHolder: viewType = " + viewType );
            // Turns the ordinal from getItemViewType back into the enum. Both methods rely on
            // EntityType keeping the same order.
            final EntityType entityType = EntityType.values()[ viewType ];
            return createEntityViewHolder( entityType, LayoutInflater.from( parent.getContext() ), parent );
        }

        private <T extends AbstractViewHolder> T createEntityViewHolder( EntityType entityType, final LayoutInflater inflater, final ViewGroup parent ) {
            AbstractViewHolder viewHolder;
            View itemView;
            // CAMERA gets the camera layout and holder. BASE and every other type get the plain
            // text row.
            switch ( entityType ) {
                case BASE:
                default:
                    itemView = inflater.inflate( R.layout.view_dashboard_group_item, parent, false );
                    viewHolder = new TextViewGroupHolder( itemView, this.mGroupFragment);
                    break;
                case CAMERA:
                    itemView = inflater.inflate( R.layout.view_dashboard_camera, parent, false );
                    viewHolder = new CameraViewHolder( itemView, this.mGroupFragment );
                    break;
            }
            return (T) viewHolder;
        }

        @Override
        public void onBindViewHolder( AbstractViewHolder holder, int position ) {
            try {
                final Entity entity = children.get( position );
                // Takes the latest copy of this entity from the ServiceClient singleton by id. If
                // there is no client or no match, the stored entity is bound unchanged.
                final Entity mostRecentStateEntity = ServiceClient.getInstance( null ) == null ? null : ServiceClient.getInstance( null ).getEntityById( entity.id );
                if ( entity != null && mostRecentStateEntity != null ) {
                    entity.updateState( mostRecentStateEntity.getCurrentState() );
                    // Timestamps are copied only when non-empty, so a blank value from the client
                    // does not wipe known ones.
                    if ( !TextUtils.isEmpty( mostRecentStateEntity.last_changed ) ) entity.last_changed = mostRecentStateEntity.last_changed;
                    if ( !TextUtils.isEmpty( mostRecentStateEntity.last_updated ) ) entity.last_updated = mostRecentStateEntity.last_updated;

                    entity.applyType();

                    // Checked before merging so that card-level overrides survive. For example,
                    // with lovelace_name set, a stock friendly_name from the server is skipped and
                    // the card's own name stays.
                    final boolean hasLovelaceName = entity.attributes.has( "lovelace_name" );
                    final boolean hasLovelaceIcon = entity.attributes.has( "lovelace_icon" );

                    try {
                        if ( mostRecentStateEntity.attributes != null ) {
                            final JSONObject stockAttributes = mostRecentStateEntity.attributes.toStockJson();
                            if ( stockAttributes != null ) {
                                final Iterator<String> stockAttributesKeyIterator = stockAttributes.keys();

                                String stockAttributeKey;
                                while ( stockAttributesKeyIterator.hasNext() ) {
                                    stockAttributeKey = stockAttributesKeyIterator.next();
                                    try {
                                        if ( hasLovelaceIcon && "icon".equals( stockAttributeKey ) ) continue;
                                        if ( hasLovelaceName && ( "friendly_name".equals( stockAttributeKey ) || "name".equals( stockAttributeKey ) ) ) continue;
                                        // Overwrites or adds each remaining stock attribute. One
                                        // bad key is printed and skipped without stopping the
                                        // loop.
                                        entity.attributes.put( stockAttributeKey, stockAttributes.get( stockAttributeKey ) );
                                    } catch( JSONException ignore ) {
                                        ignore.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch ( Exception ignore ) {
                        Log.e( TAG, "onBindViewHolder: exception = " + ignore.toString() );
                    }
                    // Runs after the merge, so the default icon reflects the final attributes and
                    // type.
                    HassUtils.applyDefaultIcon( entity );
                }
                holder.bind( entity );
                holder.setIsRecyclable( false );
            } catch ( Exception ignore ) {
                Log.e( TAG, "onBindViewHolder: exception = " + ignore.toString() );
            }
        }

        @Override
        public int getItemViewType( int position ) {
            // Uses each child's current type, which the earlier applyType call may have set.
            return children.get( position ).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public void onViewAttachedToWindow( AbstractViewHolder holder ) {
            holder.onViewAttached();
        }

        @Override
        public void onViewDetachedFromWindow( AbstractViewHolder holder ) {
            holder.onViewDetached();
        }
    }
}
