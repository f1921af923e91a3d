/*
 * Lists the available dashboards and lets the user switch to one. onViewCreated sends a
 * LovelaceDashboards request. The reply's result array becomes DashboardItem objects, which follow
 * a built-in main dashboard and are swapped into the list adapter on the UI thread. Tapping a row
 * opens a bottom dialog that stores the item's URL as the active dashboard, and optionally as the
 * default, in shared settings, then returns RESULT_OK and finishes; otherwise the result stays
 * RESULT_CANCELED.
 */
package com.zenmedor.ariela.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.HassRequests;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardsFragment extends BaseConfigFragment {
    private static final String TAG = com.zenmedor.ariela.common.Utils.makeTAG(DashboardsFragment.class);
    /**
     * Backing list given to the adapter; the adapter's clear and addAll modify this same list.
     */
    private final List<DashboardItem> mDashboardItems = new ArrayList<>();

    public static final String EXTRA_DASHBOARD_URL = "extra_dashboard_url";
    private ServiceClient mServiceClient;
    private DashboardsListAdapter mListAdapter;
    private BottomFragmentDialog mSwitchDashboardDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_dashboards;
    }

    @Override
    protected void onViewCreated() {
        mListAdapter = new DashboardsListAdapter(mDashboardItems, mActivity);
        ListView list = findViewById(R.id.list);
        if(list != null) {
            list.setAdapter(mListAdapter);
        }

        // Default result until a dialog button sets RESULT_OK.
        mActivity.setResult(Activity.RESULT_CANCELED);

        mServiceClient = ServiceClient.getInstance(mActivity);

        mServiceClient.send(new HassRequests.LovelaceDashboards(mActivity), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] original_message, boolean compressed) {
                String message = Utils.getDecompressedText(original_message, compressed);
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "onRequestResult: data = " + message);
                // The main dashboard is always first, even when the reply is an error or cannot be
                // parsed.
                List<DashboardItem> items = new ArrayList<>();
                items.add(new DashboardItem(mActivity)); // adding the main dashboard
                try {
                    JSONObject data = new JSONObject(message);
                    if (data.has("result")) {
                        JSONArray result = data.getJSONArray("result");

                        for (int i=0; i< result.length(); i++) {
                            DashboardItem item = new DashboardItem(mActivity, result.getJSONObject(i));
                            // Entries missing any required field keep mDashboardLoaded false and
                            // are skipped.
                            if (item.getLoaded()) items.add(item); //add to list
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onRequestResult: exception = " + e.toString());
                }
                // The adapter is changed on the UI thread because the result listener may run
                // elsewhere.
                runOnUiThread(() -> {
                    mListAdapter.clear();
                    mListAdapter.addAll(items);
                    mListAdapter.notifyDataSetChanged();
                });
            }
        });

        // Window bar colors can only be set from API 21.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            int collapsedStatusBarColor = getResources().getColor(R.color.app_status_bar_color_collapsed);
            mActivity.getWindow().setStatusBarColor(collapsedStatusBarColor);

            int collapsedNavBarColor = getResources().getColor(R.color.app_navigationbar_color_collapsed);
            mActivity.getWindow().setNavigationBarColor(collapsedNavBarColor);
        }
    }

    /**
     * Builds a new dialog on each tap. Both buttons save the item's URL under
     * setting_active_dashboard, return RESULT_OK and finish the activity.
     */
    private void showSwitchDashboardDialog(DashboardItem item){
        mSwitchDashboardDialog = new BottomFragmentDialog(mActivity);

        mSwitchDashboardDialog.setTitle(R.string.switch_dashboard_text);
        mSwitchDashboardDialog.setMessage(R.string.switch_dashboard_info_text);
        mSwitchDashboardDialog.setIcon(R.drawable.vector_ic_dashboard);
        mSwitchDashboardDialog.setOnDismissListener(DialogInterface::dismiss);

        mSwitchDashboardDialog.addButton(R.string.switch_only_text, (dialog, which) -> {
            mSwitchDashboardDialog.dismiss();
            mActivity.setResult(Activity.RESULT_OK);
            Utils.setSharedValue(mActivity, "setting_active_dashboard", item.getURL());
            mActivity.finish();
        });

        // Also saves the URL as the default, which DashboardItem reads back to mark the default
        // row next time.
        mSwitchDashboardDialog.addButton(R.string.switch_setdefault_text, (dialog, which) -> {
            mActivity.setResult(Activity.RESULT_OK);
            Utils.setSharedValue(mActivity, "setting_active_dashboard", item.getURL());
            Utils.setSharedValue(mActivity, "setting_default_dashboard", item.getURL());
            mActivity.finish();
        });

        mSwitchDashboardDialog.show();
    }

    /**
     * One list row's data: either the built-in main dashboard or an entry parsed from the request
     * result.
     */
    public static class DashboardItem   {
        private String mDashboardName;
        private String mDashboardMode;
        private String mDashboardURL;
        private String mDashboardIcon;
        private boolean mDashboardLoaded = false;
        private boolean mRequireAdmin;
        private boolean mDefaultDashboard = false;

        /**
         * Built-in main dashboard with URL "default_view". It is marked default when no default
         * has been saved or when the saved default equals "default_view".
         */
        public DashboardItem(Context context) {
            mDashboardName = context.getResources().getString(R.string.overview_text);
            mDashboardMode = context.getResources().getString(R.string.default_text);
            mDashboardURL = "default_view";
            mDashboardIcon = "mdi:view-dashboard";
            mRequireAdmin = false;
            mDashboardLoaded = true;
            mDefaultDashboard = Utils.getSharedStringValue(context, "setting_default_dashboard", "default_view").equals("default_view");
        }

        /**
         * Reads title, mode, url_path and require_admin, with the icon defaulting to
         * mdi:view-dashboard. The first missing or mistyped field throws and leaves
         * mDashboardLoaded false. With no saved default, the comparison against null marks no
         * parsed item as default.
         */
        public DashboardItem(Context context, JSONObject jsonObject) {
            try {
                mDashboardName = jsonObject.getString("title");
                mDashboardMode = jsonObject.getString("mode");
                mDashboardURL = jsonObject.getString("url_path");
                mDashboardIcon = jsonObject.has("icon") ? jsonObject.getString("icon") : "mdi:view-dashboard";
                mRequireAdmin = jsonObject.getBoolean("require_admin");
                mDashboardLoaded = true;
                mDefaultDashboard = mDashboardURL.equals(Utils.getSharedStringValue(context,
                        "setting_default_dashboard", null));
            } catch (JSONException e) {
                Log.e(TAG, "onCreate: exception = " + e.toString());
            }
        }

        public boolean getDefault() {
            return mDefaultDashboard;
        }

        public String getName(){
            return mDashboardName;
        }

        public String getMode(){
            return mDashboardMode;
        }

        public String getIcon(){
            return mDashboardIcon;
        }

        public String getURL() {
            return  mDashboardURL;
        }

        public boolean getRequireAdmin(){
            return mRequireAdmin;
        }

        public boolean getLoaded() {
            return  mDashboardLoaded;
        }

    }

    private class DashboardsListAdapter extends ArrayAdapter<DashboardItem> {

        private DashboardsListAdapter(List<DashboardItem> data, Context context) {
            super(context, R.layout.dashboard_view_item, data);
        }

        /**
         * Reuses convertView through its ViewHolder tag, and rebinds text, default marker and
         * click listener on every call because recycled rows come back for other positions.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_view_item, parent, false);

                viewHolder.dashboardName = convertView.findViewById(R.id.dashboardNameView);
                viewHolder.dashboardDesc = convertView.findViewById(R.id.dashboardDesc);
                viewHolder.activeView = convertView.findViewById(R.id.activeBtn);
                viewHolder.dashboardLogo = convertView.findViewById(R.id.dashboardLogo);
                viewHolder.owner = convertView.findViewById(R.id.list_item_holder);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.dashboardName.setText(getItem(position).getName());
            viewHolder.dashboardDesc.setText(getItem(position).getMode());
            viewHolder.activeView.setVisibility(getItem(position).getDefault() ? View.VISIBLE : View.GONE);
            String dashboardIcon = getItem(position).getIcon();
            // Drops the first four characters to get the icon id; for example,
            // "mdi:view-dashboard" gives "view-dashboard".
            String dashboardIconId = dashboardIcon.substring(4);
            String dashboardIconURL = ImageUtils.getInstance(mActivity).getMDIImageLink(mActivity, dashboardIcon);

            viewHolder.owner.setOnClickListener(v -> {
                showSwitchDashboardDialog(getItem(position));
            });

            try {
                // Final local copy that the lambda can capture.
                ViewHolder holder = viewHolder;
                // Loads the icon by id and URL; the callback sets the logo and tints the default
                // marker with the theme's sensor_tint_on color.
                ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, dashboardIconId, dashboardIconURL, (drawable) -> {
                    holder.dashboardLogo.setImageDrawable(drawable);
                    int color = com.zenmedor.ariela.common.Utils.getThemeColor(mActivity, R.attr.sensor_tint_on);
                    holder.activeView.setColorFilter(com.zenmedor.ariela.common.Utils.getColorFilter(color));
                });
            } catch (Exception e) {
                Log.e(TAG, "getView: exception image = " + e.toString());
            }

            return convertView;
        }

        /**
         * Caches the row's views so findViewById runs only when a row is inflated.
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
