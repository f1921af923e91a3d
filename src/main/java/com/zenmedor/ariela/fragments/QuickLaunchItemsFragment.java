/*
 * Lets the user choose which non-group entities appear in quick launch. The choice is stored as a
 * JSON array of excluded entity ids under the shared value setting_app_quick_launch_items, and any
 * id absent from it counts as included. onViewCreated loads the entities from ServiceClient, drops
 * groups, sorts the rest by friendly name and reads the stored exclusions. Row taps, Select All
 * and Deselect All each edit mRejectedItems, rewrite the whole stored array and redraw the list,
 * where the adapter tints each row's indicator by whether its id is excluded.
 */
package com.zenmedor.ariela.fragments;

import android.app.Activity;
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

public class QuickLaunchItemsFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(QuickLaunchItemsFragment.class);
    private ServiceClient mServiceClient;
    // ids of entities excluded from quick launch
    private final List<String> mRejectedItems = new ArrayList<>();
    /**
     * Entities shown in the list, groups removed, sorted case-insensitively by friendly name;
     * filled once in onViewCreated.
     */
    private final List<Entity> mItems = new ArrayList<>();
    private EntitiesListAdapter mListAdapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_quicklaunch_items;
    }

    @Override
    protected void onViewCreated() {
        // These listeners are registered before mServiceClient and mListAdapter are assigned
        // further down; they only use them on click, by which time both are set.
        MaterialButton mSelectAll = findViewById(R.id.btnSelectAll);
        if (mSelectAll != null) {
            mSelectAll.setOnClickListener(v -> {
                // Select All empties the exclusion list, so the stored value becomes an empty
                // array.
                mRejectedItems.clear();
                JSONArray mRejectedEntitiesJson = new JSONArray();
                for (String key : mRejectedItems)
                    mRejectedEntitiesJson.put(key);
                Utils.setSharedValue(mActivity, "setting_app_quick_launch_items", mRejectedEntitiesJson.toString());
                mListAdapter.notifyDataSetChanged();
            });
        }
        MaterialButton mDeSelectAll = findViewById(R.id.btnDeSelectAll);
        if (mDeSelectAll != null) {
            mDeSelectAll.setOnClickListener(v -> {
                // Deselect All excludes every non-group entity in the client's current map; the
                // list is rebuilt from scratch, so ids no longer present drop out of the stored
                // value.
                mRejectedItems.clear();
                Map<String, Entity> entities = mServiceClient.getEntities();
                for (String key : entities.keySet()) {
                    Entity entity = entities.get(key);
                    if (entity == null) {
                        continue;
                    }
                    // type is read only after applyType, the same order used when the list is
                    // built below.
                    entity.applyType();
                    if(entity.type != EntityType.GROUP){
                        mRejectedItems.add(entity.id);
                    }
                }
                JSONArray mRejectedEntitiesJson = new JSONArray();
                for (String key : mRejectedItems)
                    mRejectedEntitiesJson.put(key);
                Utils.setSharedValue(mActivity, "setting_app_quick_launch_items", mRejectedEntitiesJson.toString());
                mListAdapter.notifyDataSetChanged();
            });
        }
        mServiceClient = ServiceClient.getInstance(mActivity);
        Map<String, Entity> entities = mServiceClient.getEntities();
        for (String key : entities.keySet()) {
            Entity entity = entities.get(key);
            if (entity == null) {
                continue;
            }
            entity.applyType();
            if(entity.type != EntityType.GROUP){
                mItems.add(entity);
            }
        }
        // If the stored text does not parse as a JSON array, the exception is printed and the
        // exclusion list stays empty, so every entity counts as included.
        String mQuickLaunchItems = Utils.getSharedStringValue(mActivity, "setting_app_quick_launch_items", "");
        try {
            JSONArray mRejectedEntitiesJson = new JSONArray(mQuickLaunchItems);
            for (int i = 0; i < mRejectedEntitiesJson.length(); i++)
                mRejectedItems.add(mRejectedEntitiesJson.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Case-insensitive ordering, e.g. kitchen sorts before Lamp.
        Collections.sort(mItems, (o1, o2) -> o1.getFriendlyName().compareToIgnoreCase(o2.getFriendlyName()));
        mListAdapter = new EntitiesListAdapter(mItems, mActivity);
        ListView mItemsList = findViewById(R.id.list);
        if (mItemsList != null) {
            mItemsList.setAdapter(mListAdapter);
        }
        mActivity.setResult(Activity.RESULT_CANCELED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorFrom = getResources().getColor(R.color.app_status_bar_color_collapsed);
            mActivity.getWindow().setStatusBarColor(colorFrom);
            colorFrom = getResources().getColor(R.color.app_navigationbar_color_collapsed);
            mActivity.getWindow().setNavigationBarColor(colorFrom);
        }
    }

    /**
     * Flips one entity between included and excluded; an id not yet in the list is added, which
     * hides it from quick launch. The full list is then serialised and saved over the previous
     * value, and rows are redrawn so their indicator tints update.
     */
    private void toggleEntityAvailability(Entity entity) {
        if (mRejectedItems.contains(entity.id)) {
            mRejectedItems.remove(entity.id);
        } else {
            mRejectedItems.add(entity.id);
        }
        JSONArray mRejectedEntitiesJson = new JSONArray();
        for (String key : mRejectedItems)
            mRejectedEntitiesJson.put(key);
        Utils.setSharedValue(mActivity, "setting_app_quick_launch_items", mRejectedEntitiesJson.toString());
        mListAdapter.notifyDataSetChanged();
    }



    /**
     * Adapter over mItems, non-static so rows can read mRejectedItems and call
     * toggleEntityAvailability.
     */
    private class EntitiesListAdapter extends ArrayAdapter<Entity> {

        private EntitiesListAdapter(List<Entity> objects, Context context) {
            super(context, R.layout.dashboard_view_item, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            final View result;

            // Child views are looked up once per inflated row and kept in its tag for reuse.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.dashboard_view_item, parent, false);
                viewHolder.dashboardName = convertView.findViewById(R.id.dashboardNameView);
                viewHolder.dashboardDesc = convertView.findViewById(R.id.dashboardDesc);
                viewHolder.activeView = convertView.findViewById(R.id.activeBtn);
                viewHolder.dashboardLogo = convertView.findViewById(R.id.dashboardLogo);
                viewHolder.owner = convertView.findViewById(R.id.list_item_holder);

                result = convertView;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }


            viewHolder.dashboardName.setText(getItem(position).getFriendlyName());
            viewHolder.dashboardDesc.setText(getItem(position).getCurrentState());

            viewHolder.activeView.setVisibility(View.VISIBLE);

            // Tapping anywhere on the row toggles its entity; getItem(position) is resolved when
            // the click happens.
            viewHolder.owner.setOnClickListener(v -> toggleEntityAvailability(getItem(position)));
            try {
                ViewHolder finalViewHolder = viewHolder;
                // The default icon is applied before the drawable is requested. The drawable
                // arrives in a callback, where the logo, its colour and the indicator tint are set
                // together.
                HassUtils.applyDefaultIcon(getItem(position));
                ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, getItem(position), drawable -> {
                    finalViewHolder.dashboardLogo.setColorFilter(null);
                    finalViewHolder.dashboardLogo.setImageDrawable(drawable);
                    Utils.updateLogoColor(mActivity, finalViewHolder.dashboardLogo, getItem(position));
                    // Excluded ids get the sensor_tint_off theme colour, included ones
                    // sensor_tint_on.
                    int mColor = mRejectedItems.contains(getItem(position).id)
                            ? Utils.getThemeColor(mActivity, R.attr.sensor_tint_off)
                            : Utils.getThemeColor(mActivity, R.attr.sensor_tint_on);
                    finalViewHolder.activeView.setColorFilter(Utils.getColorFilter(mColor));
                });
            } catch (Exception e) {
                Log.e(TAG, "getView: exception image = " + e.toString());
            }
            return result;
        }

        /**
         * Holds one row's child views.
         */
        private class ViewHolder {
            TextView dashboardName;
            TextView dashboardDesc;
            ImageView activeView;
            ImageView dashboardLogo;
            RelativeLayout owner;
        }
    }
}
