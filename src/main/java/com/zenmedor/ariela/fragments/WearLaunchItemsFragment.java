/*
 * Lets the user choose which entities to leave out of a stored launch list. Every non-group entity
 * from the ServiceClient is listed, sorted by friendly name. The ids the user excludes are kept in
 * mRejectedItems, and after every change the whole set is written back as a JSON array string
 * under one shared setting. Select All clears the exclusions, Deselect All excludes every listed
 * entity, and tapping a row toggles just that one. Each row's active icon is tinted to show
 * whether its entity is excluded.
 */
package com.zenmedor.ariela.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class WearLaunchItemsFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(WearLaunchItemsFragment.class);

    /**
     * Ids excluded from the launch list, in insertion order, mirroring the stored JSON array. It
     * can hold ids loaded from the setting that no longer match a listed entity.
     */
    private final List<String> mRejectedItems = new ArrayList<>();
    private final List<Entity> mItems = new ArrayList<>();
    private EntitiesListAdapter mListAdapter;
    private ServiceClient mServiceClient;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_quicklaunch_items;
    }

    @Override
    protected void onViewCreated() {
        MaterialButton btn = findViewById(R.id.btnSelectAll);
        if (btn != null) {
            // The list is cleared first, so the loop writes an empty JSON array and every entity
            // counts as included again.
            btn.setOnClickListener(view1 -> {
                mRejectedItems.clear();
                JSONArray rejectedItems = new JSONArray();
                for (String rejectedItem1 : mRejectedItems) {
                    rejectedItems.put(rejectedItem1);
                }
                Utils.setSharedValue(mActivity, "setting_app_android_wear_launch_items", rejectedItems.toString());
                mListAdapter.notifyDataSetChanged();
            });
        }
        btn = findViewById(R.id.btnDeSelectAll);
        if (btn != null) {
            // Rebuilt from the current entity map with the same filter as mItems (null entries and
            // groups skipped), so every listed entity becomes excluded.
            btn.setOnClickListener(view12 -> {
                mRejectedItems.clear();
                final Map<String, Entity> entities = mServiceClient.getEntities();
                for (String key : entities.keySet()) {
                    Entity entity1 = entities.get(key);
                    if (entity1 == null) continue;
                    entity1.applyType();
                    if (entity1.type == EntityType.GROUP) continue;
                    mRejectedItems.add(entity1.id);
                }
                JSONArray rejectedItems = new JSONArray();
                for (String rejectedItem : mRejectedItems) {
                    rejectedItems.put(rejectedItem);
                }
                Utils.setSharedValue(mActivity, "setting_app_android_wear_launch_items", rejectedItems.toString());
                mListAdapter.notifyDataSetChanged();
            });
        }
        // Assigned before either button can be clicked, since both handlers use it. applyType must
        // run before the type check, or groups would not be filtered out.
        mServiceClient = ServiceClient.getInstance(mActivity);
        final Map<String, Entity> entities = mServiceClient.getEntities();
        for (String key : entities.keySet()) {
            Entity entity = entities.get(key);
            if (entity == null) continue;
            entity.applyType();
            if (entity.type == EntityType.GROUP) continue;
            mItems.add(entity);
        }
        final String rejectedItems = Utils.getSharedStringValue(mActivity, "setting_app_android_wear_launch_items", "");
        JSONArray itemsArray;
        // A stored value that does not parse as a JSON array is only printed, leaving the
        // exclusions empty or holding those ids read before the failure.
        try {
            itemsArray = new JSONArray(rejectedItems);
            for (int i = 0; i < itemsArray.length(); i++) {
                mRejectedItems.add(itemsArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Case-insensitive order by friendly name, so "lamp" and "Lamp" sort together.
        Collections.sort(mItems, (e1, e2) -> e1.getFriendlyName().compareToIgnoreCase(e2.getFriendlyName()));
        mListAdapter = new EntitiesListAdapter(mItems, mActivity);
        ListView list = findViewById(R.id.list);
        if (list != null) {
            list.setAdapter(mListAdapter);
        }
        mActivity.setResult(0);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final int statusColor = getResources().getColor(R.color.app_status_bar_color_collapsed);
            mActivity.getWindow().setStatusBarColor(statusColor);

            final int navColor = getResources().getColor(R.color.app_navigationbar_color_collapsed);
            mActivity.getWindow().setNavigationBarColor(navColor);
        }
    }

    private class EntitiesListAdapter extends ArrayAdapter<Entity> {
        private EntitiesListAdapter(List<Entity> data, Context context) {
            super(context, R.layout.dashboard_view_item, data);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.dashboard_view_item, parent, false);
                viewHolder.dashboardName = convertView.findViewById(R.id.dashboardNameView);
                viewHolder.dashboardDesc = convertView.findViewById(R.id.dashboardDesc);
                viewHolder.activeView = convertView.findViewById(R.id.activeBtn);
                viewHolder.dashboardLogo = convertView.findViewById(R.id.dashboardLogo);
                viewHolder.owner = convertView.findViewById(R.id.list_item_holder);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.dashboardName.setText(getItem(position).getFriendlyName());
            viewHolder.dashboardDesc.setText(getItem(position).getCurrentState());
            viewHolder.activeView.setVisibility(View.VISIBLE);
            // Tapping anywhere on the row toggles that entity's exclusion and saves it.
            viewHolder.owner.setOnClickListener((view) -> toggleEntityAvailability(getItem(position)));
            try {
                HassUtils.applyDefaultIcon(getItem(position));
                final ViewHolder capturedViewHolder = viewHolder;
                // The icon arrives through a callback, and the tint is chosen inside it after the
                // drawable is set. The off tint means excluded and the on tint included. An
                // exception while loading is logged, and the row keeps its text.
                ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, getItem(position),
                        (d) -> {
                            capturedViewHolder.dashboardLogo.setColorFilter(null);
                            capturedViewHolder.dashboardLogo.setImageDrawable(d);
                            Utils.updateLogoColor(mActivity, capturedViewHolder.dashboardLogo, getItem(position));
                            int tintColor = mRejectedItems.contains((getItem(position)).id) ?
                                    Utils.getThemeColor(mActivity, R.attr.sensor_tint_off) :
                                    Utils.getThemeColor(mActivity, R.attr.sensor_tint_on);
                            capturedViewHolder.activeView.setColorFilter(Utils.getColorFilter(tintColor));
                        });
            } catch (Exception e) {
                Log.e(TAG, "getView: exception image = " + e.toString());
            }

            return convertView;
        }

        private class ViewHolder {
            TextView dashboardName;
            TextView dashboardDesc;
            ImageView activeView;
            ImageView dashboardLogo;
            RelativeLayout owner;
        }
    }

    /**
     * Flips one id, then rewrites the whole setting and redraws all rows. With exclusions
     * ["a","b"], tapping b stores ["a"], and tapping c afterwards stores ["a","c"].
     */
    private void toggleEntityAvailability(Entity entity) {
        if (mRejectedItems.contains(entity.id))
            mRejectedItems.remove(entity.id);
        else
            mRejectedItems.add(entity.id);

        JSONArray rejectedItems = new JSONArray();
        for (String rejectedItem : mRejectedItems) {
            rejectedItems.put(rejectedItem);
        }
        Utils.setSharedValue(mActivity, "setting_app_android_wear_launch_items", rejectedItems.toString());
        mListAdapter.notifyDataSetChanged();
    }
}
