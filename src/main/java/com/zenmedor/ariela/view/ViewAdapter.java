/*
 * Shows entities as a two-level list. The outer adapter holds one row per group, each row a
 * GroupViewHolder. Each group row hosts a ChildViewAdapter that lists that group's member
 * entities, with a view holder chosen by entity type. updateEntities rebuilds the list of (group,
 * members) pairs and refreshes the view, then onBindViewHolder hands each pair's members to that
 * row's child adapter. Both adapters create holders through the shared createViewHolder, which
 * maps an EntityType to a layout and a holder class and instantiates that class reflectively.
 */
package com.zenmedor.ariela.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.viewholders.CameraViewHolder;
import com.zenmedor.ariela.view.viewholders.ClimateViewHolder;
import com.zenmedor.ariela.view.viewholders.CoverViewHolder;
import com.zenmedor.ariela.view.viewholders.DarkSkyHolder;
import com.zenmedor.ariela.view.viewholders.GroupViewHolder;
import com.zenmedor.ariela.view.viewholders.InputNumberViewHolder;
import com.zenmedor.ariela.view.viewholders.InputSelectViewHolder;
import com.zenmedor.ariela.view.viewholders.InputTextViewHolder;
import com.zenmedor.ariela.view.viewholders.MediaPlayerViewHolder;
import com.zenmedor.ariela.view.viewholders.SceneViewHolder;
import com.zenmedor.ariela.view.viewholders.SensorViewHolder;
import com.zenmedor.ariela.view.viewholders.SwitchViewHolder;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.ariela.view.viewholders.TimerViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.AbstractViewHolder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewAdapter extends RecyclerView.Adapter<GroupViewHolder> {
    private static final String TAG = Utils.makeTAG(ViewAdapter.class);
    private final Context context;
    /**
     * One pair per displayed group: the group entity and its member entities, filled by the
     * HassUtils calls in updateEntities.
     */
    private final List<Pair<Entity, List<Entity>>> entities;
    /**
     * Set once in the constructor; when false, every group title is hidden.
     */
    private final boolean mShowGroupName;

    /**
     * Lists one group's members from its own list, filled by copying in updateChildren, so later
     * changes to the caller's list don't appear until updateChildren runs again.
     */
    public static class ChildViewAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        private final List<Entity> children = new ArrayList<>();

        void updateChildren(List<Entity> list) {
            children.clear();
            children.addAll(list);
            notifyDataSetChanged();
        }
        @Override
        public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the EntityType ordinal returned by getItemViewType, so
            // values()[viewType] recovers the entity's type.
            return ViewAdapter.createViewHolder(EntityType.values()[viewType], LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(AbstractViewHolder holder, int position) {
            holder.bind(children.get(position));
            // Non-recyclable holders are discarded by RecyclerView rather than reused for other
            // positions.
            holder.setIsRecyclable(false);
        }

        @Override
        public int getItemViewType(int position) {
            return children.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public void onViewAttachedToWindow(AbstractViewHolder holder) {
            if (holder != null)
                holder.onViewAttached();
        }

        @Override
        public void onViewDetachedFromWindow(AbstractViewHolder holder) {
            if (holder != null)
                holder.onViewDetached();
        }

    }

    public ViewAdapter(Context context, boolean showGroupName) {
        this.context = context;
        this.mShowGroupName = showGroupName;
        this.entities = new ArrayList<>();
    }

    /**
     * Picks a layout and a holder class for the type, inflates the layout without attaching it to
     * parent, and calls the class's public constructor that takes a View. Any reflection failure
     * is swallowed and null is returned. The cast to T is unchecked, so the caller's expected type
     * must match the class chosen here.
     */
    private static <T extends AbstractViewHolder> T createViewHolder(EntityType type,
                                                                     LayoutInflater inflater,
                                                                     ViewGroup parent) {
        int id = R.layout.view_sensor;
        Class clazz;
        switch (type) {
            case CAMERA:
                id = R.layout.view_camera;
                clazz = CameraViewHolder.class;
                break;
            case SWITCH:
                id = R.layout.view_switch;
                clazz = SwitchViewHolder.class;
                break;
            case MEDIA_PLAYER:
                id = R.layout.view_media_player;
                clazz = MediaPlayerViewHolder.class;
                break;
            case INPUT_SELECT:
                id = R.layout.view_input_select;
                clazz = InputSelectViewHolder.class;
                break;
            case SCENE:
                id = R.layout.view_scene;
                clazz = SceneViewHolder.class;
                break;
            case INPUT_NUMBER:
                id = R.layout.view_input_number;
                clazz = InputNumberViewHolder.class;
                break;
            case INPUT_TEXT:
                id = R.layout.view_input_text;
                clazz = InputTextViewHolder.class;
                break;
            case COVER:
                id = R.layout.view_cover;
                clazz = CoverViewHolder.class;
                break;
            case CLIMATE:
                id = R.layout.view_climate;
                clazz = ClimateViewHolder.class;
                break;
            case TIMER:
                id = R.layout.view_sensor;
                clazz = TimerViewHolder.class;
                break;
            // WEATHER and DARK_SKY share one layout and holder, as do VACUUM and SENSOR; TIMER
            // reuses the sensor layout with its own holder.
            case WEATHER:
            case DARK_SKY:
                id = R.layout.view_dark_sky;
                clazz = DarkSkyHolder.class;
                break;
            case VACUUM:
            case SENSOR:
                id = R.layout.view_sensor;
                clazz = SensorViewHolder.class;
                break;
            case GROUP:
                id = R.layout.view_group;
                clazz = GroupViewHolder.class;
                break;
            case BASE:
                id = R.layout.view_base;
                clazz = AbstractViewHolder.class;
                break;
            // Types not listed above fall back to the text layout and TextViewHolder.
            default:
                id = R.layout.view_text;
                clazz = TextViewHolder.class;
                break;
        }
        T result = null;
        if (id != -1) {
            View view = inflater.inflate(id, parent, false);
            try {
                Constructor<T> constructor = clazz.getConstructor(View.class);
                result = constructor.newInstance(view);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public void updateEntities(String group, Map<String, Entity> entityMap) {
        entities.clear();
        // A group name equal to the localized home_text string takes the group-extraction path
        // with both flags set; any other name extracts just that group's entities.
        if (context.getString(R.string.home_text).equals(group)) {
            HassUtils.extractGroups(group, entityMap, entities, true, true);
        } else {
            HassUtils.extractGroupEntities(group, entityMap, entities);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every outer row is a group, matching the single view type that getItemViewType returns.
        return createViewHolder(EntityType.GROUP, LayoutInflater.from(context), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        Pair<Entity, List<Entity>> pair = entities.get(position);
        Entity group = pair.first;
        holder.bind(group);
        holder.setIsRecyclable(false);
        // The child list comes from the same pair; a holder without a child adapter shows only its
        // group title.
        if (holder.adapter != null) {
            holder.adapter.updateChildren(entities.get(position).second);
        }
        // Hide the group name when it is empty, is "Dark Sky" or group names are turned off
        if (TextUtils.isEmpty(holder.name.getText())) {
            holder.name.setVisibility(View.GONE);
        } else if ("Dark Sky".equals(holder.name.getText().toString())) {
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setVisibility(mShowGroupName ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return EntityType.GROUP.ordinal();
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public void onViewAttachedToWindow(GroupViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder != null)
            holder.onViewAttached();
    }

    @Override
    public void onViewDetachedFromWindow(GroupViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder != null) {
            holder.onViewDetached();
            // Clearing the child RecyclerView's adapter when the row leaves the window detaches
            // the child adapter from that row.
            if (holder.childRecycler != null)
                holder.childRecycler.setAdapter(null);
        }
    }

}
