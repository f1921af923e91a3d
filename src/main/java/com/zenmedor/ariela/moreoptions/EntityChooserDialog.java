/*
 * Shows a bottom-sheet list of the entities held by the service client, leaving out groups, and
 * hands the tapped entity to a listener before dismissing. The list is filled once, from the
 * constructor. The adapter binds each row with the entity's friendly name and formatted state,
 * hides the row's remove button and requests the icon asynchronously. Each logo view is tagged
 * with its entity so that a late icon callback for a row that has since been rebound is dropped.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class EntityChooserDialog extends BottomFragmentDialog {

    private static final String TAG = com.zenmedor.ariela.common.Utils.makeTAG(EntityChooserDialog.class);
    /**
     * May be null; a tap then only dismisses the dialog.
     */
    private final EntitySelectedListener mListener;

    public EntityChooserDialog(Context context, EntitySelectedListener listener) {
        super(context, R.layout.layout_entity_chooser_dialog);
        setTitle(R.string.choose_entity_text);
        setIcon(R.drawable.vector_ic_dashboard);
        mListener = listener;
        // Entities are read only here, so ones that appear later show up only in a newly built
        // dialog.
        initEntities();
    }

    private void initEntities() {
        // With no client, no adapter is set and the list stays empty.
        ServiceClient haClient = ServiceClient.getInstance(mContext);
        if (haClient != null) {
            Map<String, Entity> entities = haClient.getEntities();

            ArrayList<Entity> entitiesList = new ArrayList<>();

            // A null or empty map still yields an adapter, over an empty list.
            if (entities != null && !entities.isEmpty()) {
                Set<String> keySet = entities.keySet();

                if (!keySet.isEmpty()) {
                    for (String key : keySet) {
                        Entity entity = entities.get(key);

                        // Null map values are skipped rather than listed.
                        if (entity == null) {
                            continue;
                        }

                        entity.applyType();

                        // groups are not offered for selection
                        if (entity.type != EntityType.GROUP) {
                            entitiesList.add(entity);
                        }

                    }
                }
            }

            // Rows follow the map's key iteration order; nothing is sorted.
            EntitiesAdapter adapter = new EntitiesAdapter(mContext, entitiesList);

            ListView listView = findViewById(R.id.listView);
            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }

    private class EntitiesAdapter extends ArrayAdapter<Entity> {

        EntitiesAdapter(Context context, ArrayList<Entity> entities) {
            // Resource id 0 is passed because getView always supplies its own inflated row.
            super(context, 0, entities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Entity entity = getItem(position);

            // Recycled rows are reused; only a missing one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item, parent, false);
            }
            // Lookup view for data population
            TextView tvName = convertView.findViewById(R.id.textViewName);
            TextView tvValue = convertView.findViewById(R.id.textviewValue);

            RelativeLayout parentLayout = convertView.findViewById(R.id.parent);
            // The listener is replaced on every bind, so a recycled row reports the entity it
            // currently shows.
            parentLayout.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onEntitySelected(entity);
                }
                // Dismisses after notifying, whether or not a listener exists.
                dismiss();
            });

            ImageButton action = convertView.findViewById(R.id.removeBtn);

            action.setVisibility(View.GONE);

            tvValue.setText(Utils.getEntityFormattedState(entity, mContext));
            tvValue.setVisibility(View.VISIBLE);

            if (entity == null) {
                return convertView;
            }

            ImageView logo = convertView.findViewById(R.id.imageLogo);
            if (logo != null) {
                // Clearing the old image and tagging the view with this entity must happen before
                // the asynchronous load, so the callback's identity check below has the current
                // entity to compare against.
                logo.setImageDrawable(null);
                logo.setTag(R.id.imageLogo, entity);
            }
            tvName.setText(entity.getFriendlyName());

            HassUtils.applyDefaultIcon(entity);

            try {
                // A null drawable leaves the logo empty. Otherwise the image
                // is set and then tinted.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    if (drawable == null) {
                        return;
                    }

                    if (logo == null) {
                        Log.e(TAG, "updateViews: holder no longer attached to window");
                        return;
                    }

                    // Identity comparison: if the row was rebound to another entity while loading,
                    // the tag differs and the drawable is discarded.
                    if (logo.getTag(R.id.imageLogo) != entity) {
                        return;
                    }

                    logo.setImageDrawable(drawable);

                    Utils.updateLogoColor(mContext, logo, entity);
                });
            } catch (Exception e) {
                // A failure to start the load is only logged; the row is still returned, without
                // an icon.
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    public interface EntitySelectedListener {
        void onEntitySelected(Entity entity);
    }
}
