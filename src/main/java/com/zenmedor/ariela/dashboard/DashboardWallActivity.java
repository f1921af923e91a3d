/*
 * Full-screen dashboard screen that shows a loading layout until the shared ServiceClient reports
 * a connection, then loads the dashboard configuration and builds a tab strip with a matching
 * pager. The activity registers itself as a client listener in onCreate and unregisters in
 * onDestroy. onServiceConnected and onWebsocketConnected both lead to updateEntities, which
 * fetches the config asynchronously and builds the tab list: a fixed Dashboard tab, one tab per
 * configured view, and a settings tab. It then builds the tab RecyclerView and the pager adapter
 * on the UI thread. A websocket disconnect swaps the content for the connection-lost layout.
 */
package com.zenmedor.ariela.dashboard;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.TabItem;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.TabsAdapter;
import com.zenmedor.ariela.dashboard.fragments.DashboardFragment;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardWallActivity extends AppCompatActivity
        implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(DashboardWallActivity.class);

    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mConnectionLostLayout;
    private LinearLayout mBottomLayout;
    private ServiceClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_dashboard_layout_main);
        // Hides the status and navigation bars once at creation; onResume re-applies the
        // fullscreen window flag each time the activity comes back to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mViewPager = findViewById(R.id.container);
        mLoadingLayout = findViewById(R.id.loadingLayout);
        mConnectionLostLayout = findViewById(R.id.connectionLostLayout);
        mBottomLayout = findViewById(R.id.bottomLayout);
        mBottomLayout.setVisibility(View.GONE);

        // Only the loading layout is visible at first; the pager and bottom bar appear only from
        // the connection callbacks below.
        mViewPager.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mConnectionLostLayout.setVisibility(View.GONE);

        mClient = ServiceClient.getInstance(this);
        // From here on, the service callbacks decide when content loads, not onCreate itself.
        mClient.addListener(this);

        TextView notificationTextView = findViewById(R.id.notificationTextView);
        Spanned notificationText = Html.fromHtml(
                "<font color=#A9A9A9>You have got</font> <font color=#FFFFFF> 1 new alert</font>");
        notificationTextView.setText(notificationText);
        // Selecting the TextView lets a marquee scroll run when its layout asks for marquee
        // ellipsizing.
        notificationTextView.setSelected(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        if (mClient != null) {
            mClient.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onEntityUpdated(Entity entity) {
    }

    @Override
    public void onWebsocketConnected() {
        // The loading layout stays visible here until the UI block in updateEntities hides it.
        mBottomLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);
        updateEntities();
    }

    @Override
    public void onWebsocketDisconnected() {
        mViewPager.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceConnected() {
        // If not yet authenticated, it only starts the server connection and content waits for
        // onWebsocketConnected; otherwise the content loads right away.
        if (mClient.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
            mClient.connectServer();
        } else {
            mBottomLayout.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            updateEntities();
        }
    }

    @Override
    public void onSwitchServerEvent() {

    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {

    }

    private void updateEntities() {
        // The active dashboard name comes from shared preferences, with "default_view" as the
        // fallback, and is passed along with the config request.
        String viewPath = Utils.getSharedStringValue(this, "setting_active_dashboard", "default_view");
        mClient.getLovelaceConfig((result) -> {
            // With no config the screen stays on the loading layout, because the UI block that
            // hides it is never reached.
            if (result == null) {
                Log.e(TAG, "onReceivedLovelaceConfig: null config");
                return;
            }

            List<TabItem> tabItems = new ArrayList<>();
            // The fixed first tab uses index -1. Views get their index in the views array, and
            // settings uses 999.
            tabItems.add(
                    new TabItem("Dashboard", "mdi:view-dashboard", "", -1));
            try {
                JSONArray views = result.getJSONArray("views");
                for (int i = 0; i < views.length(); i++) {
                    JSONObject view = views.getJSONObject(i);
                    String iconName = "";

                    String titleName = "";
                    // The tab label is the first field present among title, name and path,
                    // otherwise the unnamed-view string.
                    if (view.has("title"))
                        titleName = view.getString("title");
                    else if (view.has("name"))
                        titleName = view.getString("name");
                    else if (view.has("path"))
                        titleName = view.getString("path");
                    else
                        titleName = getResources().getString(R.string.unnamed_view_text);

                    if (view.has("icon"))
                        iconName = view.getString("icon");

                    // A view whose chosen field is an empty string gets no tab.
                    if (!TextUtils.isEmpty(titleName))
                        tabItems.add(new TabItem(titleName, iconName, "", i));
                }
            } catch (JSONException e) {
                // A JSON error stops the loop; tabs built before it are kept, and the settings tab
                // is still appended.
                Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
            }

            tabItems.add(new TabItem(getResources().getString(R.string.action_settings),
                                     "mdi:settings",
                                     "",
                                     999));

            // The result may arrive off the main thread, so all view changes are posted through
            // runOnUiThread.
            runOnUiThread(() -> {
                // createTabs must run before setAdapter, because the pager's getCount reads
                // mTabsAdapter and would fail on null.
                createTabs(tabItems);
                try {
                    SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(
                            getSupportFragmentManager());

                    // Set up the ViewPager with the sections adapter.
                    mViewPager.setAdapter(mSectionsPagerAdapter);
                } catch (Exception e) {
                    Log.e(TAG, "updateEntities: exception = " + e.toString());
                }

                mViewPager.setVisibility(View.VISIBLE);
                mLoadingLayout.setVisibility(View.GONE);
                mConnectionLostLayout.setVisibility(View.GONE);
            });
        }, viewPath);
    }

    private void createTabs(List<TabItem> tabItems) {
        RecyclerView mRecyclerView = findViewById(R.id.tabsRecycle);
        // The tab strip is shown only when the list holds more than one item.
        mRecyclerView.setVisibility(tabItems.size() > 1 ? View.VISIBLE : View.GONE);

        mTabsAdapter = new TabsAdapter(this, mRecyclerView, mViewPager, tabItems, null);
        genGridLayoutManager(mRecyclerView);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mTabsAdapter);
    }

    private void genGridLayoutManager(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                                                                    LinearLayoutManager.HORIZONTAL,
                                                                    false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onLovelaceConfigurationChanged() {
    }

    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle;

            // Page 0 is the dashboard fragment. Every later page gets a group fragment whose
            // KEY_VALUE is one less than the page, so page 1 gets 0.
            if (position == 0) {
                fragment = new DashboardFragment();
                bundle = new Bundle();
                bundle.putInt("KEY_VALUE", position);
                fragment.setArguments(bundle);
            } else {
                fragment = new GroupFragment();
                bundle = new Bundle();
                bundle.putInt("KEY_VALUE", position - 1);
                fragment.setArguments(bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the tab adapter, which keeps pages and tabs one to one.
            return mTabsAdapter.getItemCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every existing fragment as stale and
            // recreate it when the data set changes.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }
}
