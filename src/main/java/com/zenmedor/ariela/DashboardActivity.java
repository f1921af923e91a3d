/*
 * Main dashboard screen: it registers with the ServiceClient returned by getInstance, reacts to
 * its connection, entity and configuration callbacks, and turns the fetched Lovelace configuration
 * into ViewPager pages with a RecyclerView tab strip, or into one web UI page when that setting is
 * on. onCreate wires the toolbar, drawer, billing, ads, gesture filter and a close-system-dialogs
 * receiver, and onResume reapplies window settings and rebuilds pages when the theme or web UI
 * setting has changed. updateEntities is the shared rebuild path, and it fills mEntitiesIds before
 * attaching a SectionsPagerAdapter because that adapter reports the array's length as its page
 * count. Drawer and menu items open other activities, dialogs, voice recognition and store pages,
 * and two request codes route results back into onActivityResult.
 */
package com.zenmedor.ariela;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.adapters.TabItem;
import com.zenmedor.ariela.adapters.TabsAdapter;
import com.zenmedor.ariela.common.CountDrawable;
import com.zenmedor.ariela.common.SimpleGestureFilter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.dashboard.LovelaceHomeFragment;
import com.zenmedor.ariela.fragments.dashboard.WebUiFragment;
import com.zenmedor.ariela.moreoptions.LovelaceViewEditorDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        IServiceClientCallback, SimpleGestureFilter.SimpleGestureListener, PurchasesUpdatedListener {

    // Constants
    private static final String TAG = Utils.makeTAG(DashboardActivity.class);
    /**
     * Request code for the speech recognizer started from the options menu; onActivityResult
     * matches it to broadcast the first recognized phrase.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 19;
    /**
     * Request code for the dashboards screen opened from the drawer; a RESULT_OK under this code
     * makes onActivityResult compare the stored active dashboard with mCurrentDashboardID and
     * reload when they differ.
     */
    private static final int REQUEST_SWITCH_DASHBOARD = 20;

    // Members

    private String[] mEntitiesIds;
    /**
     * Parallel arrays with one entry per page, filled by updateEntities;
     * SectionsPagerAdapter.getCount returns mEntitiesIds.length, so the ids array must exist
     * before any adapter is attached to mViewPager.
     */
    private String[] mEntitiesNames;

    /**
     * The loading bar, connection-lost panel and main layout are toggled as a set; the code shows
     * exactly one of them in each state it handles (connecting, disconnected, content ready).
     */
    private RelativeLayout mLoadingBar;
    private RelativeLayout mConnectionLostLayout;
    private RelativeLayout mMainLayout;
    private AppBarLayout mAppBarLayout;

    private ViewPager mViewPager;

    private ServiceClient mService;

    /**
     * Null until createTabs has run once; the edit-view menu action returns early while it is
     * null.
     */
    private TabsAdapter mTabsAdapter;

    /**
     * Held from onCreateOptionsMenu so setNotificationsCount can find the notifications item
     * later; it stays null before the menu is created, and setNotificationsCount then only logs.
     */
    private Menu mDashboardMenu;

    private SimpleGestureFilter mGestureFilter;

    /**
     * The Lovelace dashboard this activity last loaded; compared against the stored active
     * dashboard after the dashboards screen returns.
     */
    private String mCurrentDashboardID;

    private BillingClient mBillingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied right after super.onCreate and before setContentView, so the
        // inflated views pick up the selected theme.
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this);

        setContentView(R.layout.activity_dashboard);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Each launch starts on the default dashboard: its id is copied into the active dashboard
        // setting, which updateEntities reads when it requests the Lovelace config.
        mCurrentDashboardID = Utils.getSharedStringValue(this, "setting_default_dashboard", "default_view");
        Utils.setSharedValue(this, "setting_active_dashboard", mCurrentDashboardID);

        // Debug mode is forced on when the application package name matches the debug package
        // string; otherwise the stored debug setting is kept.
        boolean isArielaDebug = "com.zenmedor.arieladebug".equals(getApplicationContext().getPackageName());
        Utils.enableDebugMode(this, isArielaDebug || Utils.isDebugModeEnabled(this));

        // The billing client reports purchase changes to this activity through onPurchasesUpdated;
        // pending purchases are enabled on the builder.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished: billingResult = " + billingResult.getResponseCode());
                // Only a successful setup leads to an ads decision; on any other response code, or
                // on disconnect, checkAdsSupplier is not called at all.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // Any in-app purchase returned by the query counts as premium; a null result
                    // or empty list counts as none. The decision is posted with runOnUiThread
                    // because it touches the navigation menu.
                    if (result != null && result.getPurchasesList() != null && result.getPurchasesList().size() != 0) {
                        runOnUiThread(() -> checkAdsSupplier(true));
                    }
                    else {
                        runOnUiThread(() -> checkAdsSupplier(false));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Remembered so onResume can detect a theme change made elsewhere and recreate the
        // activity.
        mCurrentTheme = Utils.getSharedStringValue(this, "setting_theme", "0");

        try {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }

        mAppBarLayout = findViewById(R.id.appBarLayout);

        // In debug mode with both storage permissions granted, any previous log file is deleted
        // and a fresh empty one created before logcat output is directed to it, so each launch
        // gets a new log that gotoContactForm may later attach.
        if (com.zenmedor.arielacore.common.Utils.DEBUG || Utils.isDebugModeEnabled(this)) {
            if (!Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this) ||
                !Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                Log.e(TAG, "onCreate: read storage permission not enabled");
            }
            else {
                String logFilePath = getExternalFilesDir(null) + "/ariela_logfile.log";
                File logFile = new File(logFilePath);
                try {
                    if (logFile.exists())
                        logFile.delete();

                    logFile.createNewFile();
                    Utils.launchLogcat(logFilePath);
                } catch (IOException e) {
                    Log.e(TAG, "onCreate: Failed to create log = " + e.toString());
                }
                Log.e(TAG, "onCreate: Log path = " + logFilePath);
            }
        }
        else
            Log.e(TAG, "onCreate: debug mode not enabled.");

        mLoadingBar = findViewById(R.id.loadingBar);
        mLoadingBar.setVisibility(View.VISIBLE);

        // The drawer toggle ties the toolbar hamburger icon to the drawer, and syncState aligns
        // the icon with the drawer's current open or closed state.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        // These callbacks maintain mCanSendSwipeInfo: any slide or opening turns swipe forwarding
        // off, and it is turned back on when the drawer closes or settles idle while not visible.
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "!!!!onDrawerSlide called()");

                // Swipes are not forwarded while the drawer is moving or open; they are allowed
                // again once the drawer is closed and settled.
                mCanSendSwipeInfo = false;
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "onDrawerOpened() called");

                // The header's server URL text is refreshed each time the drawer opens, so it
                // reflects a server change made since the last opening.
                TextView headerInfo = findViewById(R.id.serverUrlView);
                if (headerInfo != null) {
                    headerInfo.setText(Utils.getServerURL(DashboardActivity.this));
                    Utils.validateTextViewScroll(headerInfo);
                }

                mCanSendSwipeInfo = false;

                LinearLayout linearLayout = findViewById(R.id.headerMain);
                if (linearLayout != null) {
                    // Tapping the drawer header just closes the drawer; the listener is set on
                    // each opening because the header view is looked up at that point.
                    linearLayout.setOnClickListener(view -> drawer.closeDrawers());
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "!!!!onDrawerClosed called()");

                mCanSendSwipeInfo = true;
            }

            @Override
            public void onDrawerStateChanged(int i) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "!!!!onDrawerStateChanged called()");

                // Covers drags that end without the drawer opening: once the state is idle and the
                // start drawer is not visible, swipes are allowed again even though onDrawerClosed
                // may not fire.
                if (i == DrawerLayout.STATE_IDLE && !drawer.isDrawerVisible(GravityCompat.START))
                    mCanSendSwipeInfo = true;
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The shopping list item is shown only when the stored flag is true; the logbook item is
        // always hidden and the map item always shown.
        boolean hasShoppingLists = Utils.getSharedBooleanValue(this, "SETTING_KEY_HAS_SHOPPING_LIST", false);
        navigationView.getMenu().findItem(R.id.nav_shopping_list).setVisible(hasShoppingLists);
        navigationView.getMenu().findItem(R.id.nav_logbook).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_map).setVisible(true);

        // Initial state: the loading bar is visible and both the connection-lost panel and main
        // layout are hidden until the service reports entities or a disconnect.
        mConnectionLostLayout = findViewById(R.id.connectionLostLayout);
        mConnectionLostLayout.setVisibility(View.GONE);

        mMainLayout = findViewById(R.id.mainLayout);
        mMainLayout.setVisibility(View.GONE);

        MaterialButton connectBtn = findViewById(R.id.connectBtn);
        // Retry button: a true result from connectServer puts the screen back into the loading
        // state; a false result leaves the connection-lost panel visible. Nothing happens if no
        // service instance exists.
        connectBtn.setOnClickListener(view -> {
            if (mService != null) {
                if (mService.connectServer()) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                    mConnectionLostLayout.setVisibility(View.GONE);
                }
                else {
                    mLoadingBar.setVisibility(View.GONE);
                    mConnectionLostLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);

        // The activity registers itself as a listener so the service callbacks below (connected,
        // entities available, disconnects, config changes) reach it; onDestroy removes the same
        // listener.
        mService = ServiceClient.getInstance(this);
        if (mService != null) {
            mService.addListener(DashboardActivity.this);
            // Set home name string
            mService.setHomeString(getString(R.string.home_text));
        }

        // Snapshot of the web UI setting at creation; onResume compares the current setting with
        // it to decide whether pages must be rebuilt.
        mWebuienabled = Utils.getWebUiEnabled(this);
        MobileAds.initialize(this, (OnInitializationCompleteListener) initializationStatus -> {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "onInitializationComplete: called. Status = " +
                        (initializationStatus != null ? initializationStatus.toString() : " null "));
            }
        });

        // The gesture filter receives every touch through dispatchTouchEvent and reports swipes
        // back to onSwipe.
        mGestureFilter = new SimpleGestureFilter(this, this);
        mGestureFilter.setMode(SimpleGestureFilter.MODE_TRANSPARENT);

        Utils.setApplicationLanguage(this);

        // Dynamic launcher shortcuts exist from API 25 (N_MR1), so the inner check is the one that
        // matters; the shortcut opens the documentation page in a viewer and replaces any earlier
        // dynamic shortcut list.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "idDocumentation")
                        .setShortLabel(getResources().getString(R.string.documentation_text))
                        .setLongLabel("Ariela " + getResources().getString(R.string.documentation_text))
                        .setIcon(Icon.createWithResource(this, R.drawable.halogo))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://docs.app.example/")))
                        .build();

                if(shortcutManager != null)
                    shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
            }
        }

        // Window bar colors can only be set from API 21, hence the guard. The collapsed status
        // color and the hide navigation color are the starting state.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);

            boolean showBottomTabs = Utils.getSharedBooleanValue(this, "settings_show_tabs_bottom", false);
            int statusBarColor = this.getResources().getColor(R.color.app_status_bar_color_collapsed);
            this.getWindow().setStatusBarColor(statusBarColor);

            int appNavigationBarHideColor = this.getResources().getColor(R.color.app_navigationbar_color_hide);
            this.getWindow().setNavigationBarColor(appNavigationBarHideColor);

            if (showBottomTabs) {
                // With bottom tabs, colors follow the app bar: when the absolute offset equals the
                // total scroll range the bar is fully collapsed, so the hide status color and
                // collapsed navigation color apply. Example: range 200, offset -200 gives 0 and
                // the first branch; offset -50 gives -150 and the else branch restores the
                // starting colors.
                appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, scrollRange) -> {
                    if ((Math.abs(scrollRange)) - appBarLayout1.getTotalScrollRange() == 0) {
                        int statusBarHideColor = this.getResources().getColor(R.color.app_status_bar_color_hide);
                        this.getWindow().setStatusBarColor(statusBarHideColor);

                        int appNavigationBarCollapsedColor = this.getResources().getColor(R.color.app_navigationbar_color_collapsed);
                        this.getWindow().setNavigationBarColor(appNavigationBarCollapsedColor);
                    } else {
                        int statusBarCollapsedColor = this.getResources().getColor(R.color.app_status_bar_color_collapsed);
                        this.getWindow().setStatusBarColor(statusBarCollapsedColor);

                        int appNavigationBarHideColor1 = this.getResources().getColor(R.color.app_navigationbar_color_hide);
                        this.getWindow().setNavigationBarColor(appNavigationBarHideColor1);
                    }
                });
            }
        }
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs are dismissed, for example
        // on a home key press; the receiver finishes this activity then. It is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mCloseSysDialogsReceiver, filter);
    }

    /**
     * Set notifications count on menu item
     */
    private void setNotificationsCount() {
        // The work is posted with runOnUiThread because callers include service callbacks as well
        // as menu creation; the badge counts entity keys that begin with persistent_notification,
        // e.g. two such keys among fifty entities shows 2.
        runOnUiThread(() -> {
            if (mService != null) {
                if (mDashboardMenu == null) {
                    Log.e(TAG, "setCount: null menu");
                    return;
                }

                List<Entity> items = new ArrayList<>();
                Map<String, Entity> entries = mService.getEntities();
                // An empty or missing entity map is only logged; the badge is still updated and
                // shows 0.
                if (entries == null || entries.isEmpty())
                    Log.e(TAG, "onReceivedEntities: null or empty list");
                else {
                    for (String key : entries.keySet()) {
                        if (!TextUtils.isEmpty(key))
                            if (key.startsWith("persistent_notification"))
                                items.add(entries.get(key));
                    }
                }

                final MenuItem menuItem = mDashboardMenu.findItem(R.id.action_notifications);
                // The notifications icon is expected to be a LayerDrawable with an ic_group_count
                // layer; an existing CountDrawable in that layer is reused so repeated calls do
                // not stack new drawables.
                LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

                CountDrawable badge;

                // Reuse drawable if possible
                Drawable reuse = icon.findDrawableByLayerId(R.id.ic_group_count);
                if (reuse != null && reuse instanceof CountDrawable) {
                    badge = (CountDrawable) reuse;
                } else {
                    badge = new CountDrawable(this);
                }

                badge.setCount(String.valueOf(items.size()));
                // mutate gives this icon its own drawable state, so replacing the count layer does
                // not alter other users of the same icon resource.
                icon.mutate();
                icon.setDrawableByLayerId(R.id.ic_group_count, badge);
            }
        });
    }

    /**
     * True between onResume and onPause; onWebsocketDisconnected shows its toast only while this
     * is set.
     */
    private boolean mIsShowing = false;

    /**
     * Last web UI setting this activity has acted on; onResume updates it only when the stored
     * value has changed.
     */
    private boolean mWebuienabled = false;

    private String mCurrentTheme = "";

    /**
     * Gate for forwarding swipes to the web UI fragment; the drawer listener clears and restores
     * it so drawer gestures are not passed on as page swipes.
     */
    private boolean mCanSendSwipeInfo = true;

    /**
     * Decides the ads setting after billing setup: a purchase disables ads immediately. Otherwise
     * the pro package only hides the get-pro drawer item, and other packages enable ads when no
     * reward time is stored or when at least four hours (4*60*60*1000 ms) have passed since it.
     */
    private void checkAdsSupplier(boolean hasPremium) {
        if (hasPremium) {
            Utils.setAdsEnabled(this, false);
            return;
        }

        NavigationView navigationView = findViewById(R.id.nav_view);

        if ("com.zenmedor.arielapro".equals(getPackageName())) {
            navigationView.getMenu().findItem(R.id.nav_getpro).setVisible(false);
        }
        else
        {
            String rewardTime = Utils.getSharedStringValue(this, "ariela_reward_time", "");
            if (TextUtils.isEmpty(rewardTime))
                Utils.setAdsEnabled(this, true);
            else {
                try {
                    long timeRewardLong = Long.parseLong(rewardTime);
                    // Example: reward stored at 1,000,000 ms and now 15,399,999 ms gives
                    // 14,399,999, just under 14,400,000, so the setting is left unchanged; one
                    // millisecond later ads are enabled. A value that fails to parse is logged and
                    // also leaves the setting unchanged.
                    if (System.currentTimeMillis() - timeRewardLong >= 4 * 60 * 60 * 1000L) {
                        Utils.setAdsEnabled(this, true);
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "exception e = " + e.toString());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs before super.onDestroy: the listener is removed and the service stopped,
        // then the database is closed.
        if (mService != null) {
            mService.removeListener(DashboardActivity.this);
            mService.stopService();
        }

        com.zenmedor.arielacore.common.Utils.closeCurrentDB();

        if (mCloseSysDialogsReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is logged instead of crashing the teardown.
                unregisterReceiver(mCloseSysDialogsReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "onDestroy: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
        super.onDestroy();
    }

    private final BroadcastReceiver mCloseSysDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        mIsShowing  = true;
        //set full screen
        boolean fullScreen = Utils.getSharedBooleanValue(DashboardActivity.this, "setting_fullscreenmode", false);
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        boolean keepScreenOn = Utils.getSharedBooleanValue(this, "setting_keepscreenon", false);
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onResume: keep screen on = " + keepScreenOn);
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String theme = Utils.getSharedStringValue(this, "setting_theme", "0");
        // A changed theme recreates the activity and returns at once, since the rest of this
        // method would otherwise work on views that are about to be discarded.
        if (!mCurrentTheme.equals(theme)) {
            this.recreate();
            return;
        }

        boolean webUiEnabled = Utils.getWebUiEnabled(DashboardActivity.this);
        // Web UI just turned on: the page arrays are cleared and the adapter detached so old pages
        // are dropped before updateEntities builds the single web page.
        if (mWebuienabled != webUiEnabled && webUiEnabled) {
            mWebuienabled = webUiEnabled;
            // Server web ui enabled
            if (mService != null) {
                mEntitiesNames = null;
                mEntitiesIds = null;
                mViewPager.setAdapter(null);
                updateEntities(mService.getEntities(), false);
                return;
            }
        }
        else if (mWebuienabled != webUiEnabled && !webUiEnabled) {
            mWebuienabled = webUiEnabled;
            // Server web ui disabled
            if (mService != null) {
                // Web UI just turned off: an unauthenticated service shows the connection-lost
                // panel and stops here; otherwise the Lovelace tabs are rebuilt from the current
                // entities.
                if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
                    mConnectionLostLayout.setVisibility(View.VISIBLE);
                    mLoadingBar.setVisibility(View.GONE);
                    mMainLayout.setVisibility(View.GONE);
                    return;
                } else {
                    mEntitiesNames = null;
                    mEntitiesIds = null;
                    mViewPager.setAdapter(null);
                    updateEntities(mService.getEntities(), false);
                }
            }
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.htab_collapse_toolbar);

        // Toolbar visibility follows the current web UI setting on every resume, including when
        // pages were not rebuilt.
        if (webUiEnabled) {
            toolbar.setVisibility(View.GONE);
            collapsingToolbarLayout.setVisibility(View.GONE);
        }
        else {
            toolbar.setVisibility(View.VISIBLE);
            collapsingToolbarLayout.setVisibility(View.VISIBLE);
        }

        // The badge is refreshed only for an authenticated service, because the entity map is
        // filled only after authentication.
        if (mService != null && mService.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            setNotificationsCount();
        }
    }

    @Override
    public void onPause() {
        mIsShowing = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. In web UI mode the first fragment, when it is a
        // WebUiFragment, may consume the press by returning true; any other case, or no fragments
        // at all, finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (Utils.getWebUiEnabled(this)) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null && !fragments.isEmpty()) {
                    Fragment item = fragments.get(0);
                    if (!(item instanceof WebUiFragment && ((WebUiFragment) item).onBackPressed()))
                        finish();
                }
                else
                    finish();
            }
            else
                finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflation so setNotificationsCount, called at the end of this method, can
        // find the notifications item.
        mDashboardMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        MenuItem itemSpeech = menu.findItem(R.id.action_voice_recognition);
        if (itemSpeech != null) {
            PackageManager pm = getPackageManager();
            // The voice item is shown only when at least one installed activity handles
            // ACTION_RECOGNIZE_SPEECH; a null or empty query result hides it.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            boolean isEnabled = !(activities == null || activities.isEmpty());
            itemSpeech.setVisible(isEnabled);
        }
        setNotificationsCount();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_notifications) {
            // Opens BaseFragmentActivity with a title and extra_fragment_id 2; this branch does
            // not return early and so also reaches super.onOptionsItemSelected.
            Intent intentNotifications = new Intent(this, BaseFragmentActivity.class);
            intentNotifications.putExtra("extra_title", getResources().getString(R.string.notifications_string));
            intentNotifications.putExtra("extra_fragment_id", 2);
            startActivity(intentNotifications);
        }
        else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        }
        else if (id == R.id.action_voice_recognition) {
            PackageManager pm = getPackageManager();
            // Availability is checked again at tap time, so a recognizer removed after the menu
            // was built produces a toast instead of a failed launch.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities == null || activities.isEmpty())
                Toast.makeText(this, R.string.no_voice_recognition, Toast.LENGTH_LONG).show();
            else {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Free-form language model; the recognized phrases come back through
                // onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
                startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
            }
            return true;
        }
        else if (id == R.id.action_edit_view) {
            if (mTabsAdapter == null)
                return true;
            // Opens the view editor for the tab currently selected in the tab strip.
            new LovelaceViewEditorDialog(
                    mTabsAdapter.getCurrentTabId(),
                    DashboardActivity.this).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Only the first, top-ranked phrase is sent on, as an app-defined broadcast; a null or
            // empty result list sends nothing.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid == null || thingsYouSaid.isEmpty())
                return;

            try {
                Intent intentSpeech = new Intent();
                intentSpeech.setAction("com.zenmedor.ariela.speech.detected");
                intentSpeech.putExtra("speech.extra.data", thingsYouSaid.get(0));
                sendBroadcast(intentSpeech);
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: failed to send voice recognition. Error = " + e.toString());
            }

        }
        else if (requestCode == REQUEST_SWITCH_DASHBOARD && resultCode == RESULT_OK) {
            // After the dashboards screen returns OK, the stored active dashboard is compared with
            // the one on screen; only a different id clears the cached Lovelace data and rebuilds
            // the pages.
            String InActiveDashboard = Utils.getSharedStringValue(this,
                    "setting_active_dashboard", "default_view");
            if (!TextUtils.equals(InActiveDashboard, mCurrentDashboardID)) {
                mCurrentDashboardID = InActiveDashboard;
                mService.clearCurrentLovelaceData();
                updateEntities(mService.getEntities(), true);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Most drawer entries open BaseFragmentActivity with a title and an extra_fragment_id; the
        // dashboards entry alone uses startActivityForResult so a dashboard switch can be picked
        // up on return.
        if (id == R.id.nav_servers) {
            Intent intentServers = new Intent(this, BaseFragmentActivity.class);
            intentServers.putExtra("extra_title", getResources().getString(R.string.home_assistant_servers));
            intentServers.putExtra("extra_fragment_id", 8);
            startActivity(intentServers);
        }
        else if (id == R.id.nav_dashboards) {
            Intent intentServers = new Intent(this, BaseFragmentActivity.class);
            intentServers.putExtra("extra_title", getResources().getString(R.string.dashboards_text));
            intentServers.putExtra("extra_fragment_id", 12);
            startActivityForResult(intentServers, REQUEST_SWITCH_DASHBOARD);
        }
        else if (id == R.id.nav_shopping_list) {
            Intent intentServers = new Intent(this, BaseFragmentActivity.class);
            intentServers.putExtra("extra_title", getResources().getString(R.string.shopping_list_text));
            intentServers.putExtra("extra_fragment_id", 3);
            startActivity(intentServers);
        }
        else if (id == R.id.nav_server_config) {
            Intent intentServers = new Intent(this, BaseFragmentActivity.class);
            intentServers.putExtra("extra_title", getResources().getString(R.string.server_config_text));
            intentServers.putExtra("extra_fragment_id", 1);
            startActivity(intentServers);
        }
        else if (id == R.id.nav_map) {
            Intent intent = new Intent(this, MapViewerActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_open_web) {
            // An empty server URL shows a toast; otherwise /lovelace is appended and the page
            // opened in an external viewer, with a missing handler only logged.
            String serverURL = Utils.getServerURL(this);
            if (TextUtils.isEmpty(serverURL))
                Toast.makeText(this, R.string.server_not_running_text, Toast.LENGTH_LONG).show();
            else {
                serverURL += "/lovelace";
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverURL));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "onNavigationItemSelected: exception = " + e.toString());
                }
            }
        }
        else if (id == R.id.nav_about) {
            showAboutDialog();
        }
        else if (id == R.id.nav_rate_app) {
            rateApplication("");
        }
        else if (id == R.id.nav_contact) {
            gotoContactForm();
        }
        else if (id == R.id.nav_exit) {
            finish();
        }
        else if (id == R.id.nav_logout) {
            showLogoutDialog();
        }
        else if (id == R.id.nav_settings) {
            // With no stored settings password the settings open directly; otherwise a dialog
            // compares the typed text with the stored value and opens settings only on an exact
            // match.
            final String userPass = Utils.getSharedStringValue(this, "setting_settings_password", "");
            if (TextUtils.isEmpty(userPass)) {
                Intent intentSettings = new Intent(this, ArielaSettingsActivity.class);
                startActivity(intentSettings);
            }
            else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                builder.setTitle(R.string.password_required);
                builder.setMessage(R.string.enter_password_text);

                final EditText input = new EditText(DashboardActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder.setView(input);

                builder.setPositiveButton(R.string.ok_text, (dialogInterface, i) -> {
                    if (userPass.equals(input.getText().toString())) {
                        Intent intentSettings = new Intent(this, ArielaSettingsActivity.class);
                        startActivity(intentSettings);
                    }
                    else
                        Toast.makeText(this, R.string.invalid_password_text, Toast.LENGTH_LONG).show();
                });
                builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> dialog.cancel());
                builder.show();
            }
        }
        else if (id == R.id.nav_getpro) {
            rateApplication("com.zenmedor.arielapro");
        }
        else if (id == R.id.nav_support_development) {
            Intent intentServers = new Intent(this, BaseFragmentActivity.class);
            intentServers.putExtra("extra_title", getResources().getString(R.string.app_support_development));
            intentServers.putExtra("extra_fragment_id", 10);
            startActivity(intentServers);
        }

        // Whatever entry was chosen, the drawer is closed and the selection reported as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Confirmation dialog for logout; the positive button is labelled cancel and only dismisses,
     * while the negative button performs the logout.
     */
    private void showLogoutDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_text_info)
                .setTitle(R.string.logout_text)
                .setCancelable(true)
                .setPositiveButton(R.string.cancel_text,
                        (dialog, id) -> dialog.dismiss())
                .setNegativeButton(R.string.logout_text,
                        (dialog, which) -> {

                            // Logout blanks the stored server keys, external key, password key and
                            // Wi-Fi network, resets the temporary flag, then opens the splash
                            // activity and finishes this one.
                            Utils.setSharedValue(this, "ha_server_key", "");
                            Utils.setSharedValue(this, "ha_server_external_key", "");
                            Utils.setSharedValue(this, "ha_server_password_key", "");
                            Utils.setSharedBooleanValue(this, "ha_server_temporary_key", false);
                            Utils.setSharedValue(this, "server_wifi_network_key", "");

                            Intent intentLogout = new Intent(DashboardActivity.this, ArielaSplashActivity.class);
                            startActivity(intentLogout);
                            dialog.dismiss();
                            DashboardActivity.this.finish();
                        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An empty package name rates this app; a non-empty one opens that package's store listing.
     * The market scheme is tried first and a web store URL is used when no activity handles it.
     */
    private void rateApplication(String appPackage) {
        Uri uri;
        if (TextUtils.isEmpty(appPackage))
            uri = Uri.parse("market://details?id=" + this.getPackageName());
        else
            uri = Uri.parse("market://details?id=" + appPackage);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags open the store in its own task and keep it out of this app's back stack.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            if (TextUtils.isEmpty(appPackage))
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
            else
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch is shown to the gesture filter before normal dispatch, so swipe detection
        // works across all child views without consuming their events.
        mGestureFilter.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    private void gotoContactForm() {
        // A default VmPolicy with no checks replaces any existing policy, so attaching the log
        // file through a file Uri below does not trigger the file-Uri exposure check on newer API
        // levels.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@app.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact: " + this.getPackageName());

        // The log written in debug mode is attached only when read permission is granted and the
        // file exists; otherwise the mail is sent without it.
        if (Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            String logFilePath = getExternalFilesDir(null) + "/ariela_logfile.log";
            File logfile = new File(logFilePath);
            if (logfile.exists())
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile));
        }
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(TAG, "gotoContactForm: exception = " + e.toString());
        }

    }

    private void showAboutDialog() {
        Intent intentSettings = new Intent(this, BaseFragmentActivity.class);
        intentSettings.putExtra("extra_title", getResources().getString(R.string.about_text));
        intentSettings.putExtra("extra_fragment_id", 11);
        startActivity(intentSettings);
    }

    /**
     * Rebuilds pages from scratch. In web UI mode it installs one page with one-entry arrays and
     * hides the tab strip and toolbars synchronously; otherwise it requests the Lovelace config
     * for the active dashboard and builds the tabs in the callback.
     */
    private void updateEntities(final Map<String, Entity> entityMap, boolean force) {
        Log.e(TAG, "updateEntities: called. Entity size = " + (entityMap != null ? entityMap.size() : 0));

        if (Utils.getWebUiEnabled(this)) {
            ArrayList<String> groups = new ArrayList<>();
            if (entityMap != null)
                HassUtils.extractGroupsName(entityMap, groups);

            mEntitiesNames = new String[1];
            mEntitiesNames[0] = getString(R.string.home_text);
            mEntitiesIds = new String[1];
            mEntitiesIds[0] = getString(R.string.home_text);

            ArrayList<TabItem> tabsEntities = new ArrayList<>();
            // The single web UI page uses a TabItem with index -1; getItem ignores the index when
            // web UI is on and returns a WebUiFragment.
            tabsEntities.add(new TabItem("", "", "group.default_view", -1));

            SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(tabsEntities, getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mViewPager.setAdapter(pagerAdapter);

            try {
                final RelativeLayout layout = findViewById(R.id.tabsLayout);
                layout.setVisibility(View.GONE);

                RecyclerView recyclerView = findViewById(R.id.tabsRecycle);
                recyclerView.setVisibility(View.GONE);
            }catch(Exception e) {
                Log.e(TAG, "updateEntities: exception = " + e.toString());
            }

            mConnectionLostLayout.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);

            MaterialToolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setVisibility(View.GONE);

            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.htab_collapse_toolbar);
            collapsingToolbarLayout.setVisibility(View.GONE);
        }
        else {
            mAppBarLayout.setVisibility(View.VISIBLE);
            String InActiveDashboard = Utils.getSharedStringValue(this,
                    "setting_active_dashboard", "default_view");
            // The callback builds tabItems off the UI path and posts every view change through
            // runOnUiThread; a null config is logged and leaves the current screen unchanged.
            mService.getLovelaceConfig(result -> {
                if (result == null) {
                    Log.e(TAG, "onReceivedLovelaceConfig: null config");
                    return;
                }

                final ArrayList<TabItem> tabItems = new ArrayList<>();

                String dashboardTitle = "";
                if (result.has("title")) {
                    try {
                        dashboardTitle = result.getString("title");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty or missing config title falls back to the activity's default title
                // string.
                String finalTitle = TextUtils.isEmpty(dashboardTitle) ? getResources().getString(R.string.title_activity_dashboard):dashboardTitle;
                runOnUiThread(() -> {
                    try {
                        MaterialToolbar toolbar = findViewById(R.id.toolbar);
                        if (toolbar != null)
                            toolbar.setTitle(finalTitle);
                    }catch(Exception e) {
                        Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
                    }
                });

                try {
                    JSONArray viewArrays = result.getJSONArray("views");
                    // Views the settings disable are skipped but each TabItem keeps the original
                    // index i, so fragments still address the right entry in the views array.
                    // Example: views A, B (disabled), C give two tabs with indices 0 and 2.
                    for (int i = 0; i < viewArrays.length(); i++) {
                        JSONObject singleObj = viewArrays.getJSONObject(i);

                        if (!Utils.isViewIndexEnabled(
                                DashboardActivity.this, singleObj)) {
                            Log.e(TAG, "onReceivedLovelaceConfig: view index = " + i +
                                    " is not enabled");
                            continue;
                        }

                        // The tab label comes from title, else name, else path, else the
                        // unnamed-view text. A JSONException ends the loop but keeps the tabs
                        // parsed so far.
                        String tabTitle = "";
                        if (singleObj.has("title"))
                            tabTitle = singleObj.getString("title");
                        else if (singleObj.has("name"))
                            tabTitle = singleObj.getString("name");
                        else if (singleObj.has("path"))
                            tabTitle = singleObj.getString("path");
                        else
                            tabTitle = getResources().getString(R.string.unnamed_view_text);

                        String tabIcon = "";
                        if (singleObj.has("icon"))
                            tabIcon = singleObj.getString("icon");

                        if (!TextUtils.isEmpty(tabTitle))
                            tabItems.add(new TabItem(tabTitle, tabIcon, "", i));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
                }

                runOnUiThread(() -> {
                    // Both arrays are sized to tabItems before the adapter is created, because
                    // getCount reads mEntitiesIds.length. Names are capitalised, e.g. kitchen
                    // becomes Kitchen, while default_view becomes the home text.
                    mEntitiesNames = new String[tabItems.size()];
                    mEntitiesIds = new String[tabItems.size()];

                    for (int i = 0; i < tabItems.size(); i++) {
                        if ("default_view".equals(tabItems.get(i).mName))
                            mEntitiesNames[i] = getResources().getString(R.string.home_text);
                        else if (!TextUtils.isEmpty(tabItems.get(i).mName))
                            mEntitiesNames[i] = tabItems.get(i).mName.substring(0, 1).toUpperCase() + tabItems.get(i).mName.substring(1);
                        else
                            mEntitiesNames[i] = "";

                        mEntitiesIds[i] = tabItems.get(i).mName.substring(0, 1).toUpperCase() + tabItems.get(i).mName.substring(1);
                    }

                    try {
                        SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(tabItems, getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                        mViewPager.setAdapter(pagerAdapter);
                    } catch (Exception e) {
                        Log.e(TAG, "updateEntities: exception = " + e.toString());
                    }
                    createTabs(tabItems);

                    mConnectionLostLayout.setVisibility(View.GONE);
                    mMainLayout.setVisibility(View.VISIBLE);
                    mLoadingBar.setVisibility(View.GONE);
                });

            }, InActiveDashboard);
        }
    }

    /**
     * Shows the tab strip only when there is more than one tab, places it at the top or bottom of
     * the parent per setting, and puts the page container below or above it accordingly.
     */
    private void createTabs(List<TabItem> tabItems) {
        RecyclerView recyclerView = findViewById(R.id.tabsRecycle);
        recyclerView.setVisibility(tabItems.size() > 1 ? View.VISIBLE : View.GONE);

        final RelativeLayout layout = findViewById(R.id.tabsLayout);
        layout.setVisibility(tabItems.size() > 1 ? View.VISIBLE : View.GONE);

        boolean showBottomTabs = Utils.getSharedBooleanValue(this,
                "settings_show_tabs_bottom", false);
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "createTabs: bottom tabs = " + showBottomTabs);

        RelativeLayout.LayoutParams lparamsCTL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lparamsCTL.addRule(showBottomTabs ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        layout.setLayoutParams(lparamsCTL);

        LinearLayout containerLayout = findViewById(R.id.container_layout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(showBottomTabs ? RelativeLayout.ABOVE : RelativeLayout.BELOW, R.id.tabsLayout);

        containerLayout.setLayoutParams(lp);

        // The tabs adapter is given the ViewPager so tab selection and paging stay linked; a long
        // press on a tab opens the view editor for that tab's index.
        mTabsAdapter = new TabsAdapter(this, recyclerView, mViewPager,
                tabItems, this::onTabLongClickListener);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mTabsAdapter);
    }

    @Override
    public void onWebsocketConnected() {
        // A connection with no entities yet does nothing here; pages are then built from
        // onEntitiesAvailable instead.
        if (!mService.getEntities().isEmpty()) {
            setNotificationsCount();
            updateEntities(mService.getEntities(), true);
        }
    }

    @Override
    public void onWebsocketDisconnected() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onWebsocketDisconnected");
        // Switches to the connection-lost panel and detaches the adapter so stale pages are not
        // shown; the toast appears only while the activity is in the foreground.
        mLoadingBar.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.VISIBLE);
        mMainLayout.setVisibility(View.GONE);

        mEntitiesNames = null;
        mViewPager.setAdapter(null);

        if (mIsShowing)
            Toast.makeText(this, R.string.server_not_running_text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEntitiesAvailable(final Map<String, Entity> entityMap) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onEntitiesAvailable: called");
        updateEntities(entityMap, false);
    }

    @Override
    public void onEntityUpdated(Entity entity) {
    }

    @Override
    public void onServiceConnected() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onServiceConnected: called");
        // An unauthenticated service is told to connect; otherwise any entities it already holds
        // are used straight away, and an empty map waits for onEntitiesAvailable.
        if (mService.getAuthState() == Constants.AUTH_STATE_NOT_AUTHENTICATED) {
            mService.connectServer();
        }
        else {
            Map<String, Entity> entityMap = mService.getEntities();
            if (entityMap != null && !entityMap.isEmpty())
                updateEntities(entityMap, false);
        }
    }

    @Override
    public void onSwitchServerEvent() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onSwitchServerEvent: called");
        // A server switch sends the user back through the splash activity, and this dashboard is
        // closed.
        Intent intent = new Intent(this, ArielaSplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onLovelaceConfigurationChanged: called");
        // A configuration change on the server rebuilds all pages from the service's current
        // entities.
        updateEntities(mService.getEntities(), true);
    }

    private void onTabLongClickListener(int tabIndex, String tabName) {
        new LovelaceViewEditorDialog(tabIndex, this).show();
    }

    /**
     * Pager adapter with one page per TabItem. FragmentStatePagerAdapter with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private final List<TabItem> mTabEntities;

        /**
         * Constructor
         *
         * @param tabEntities list of tab entities
         * @param fm      FragmentManager
         * @param behavior Behavior
         */
        SectionsPagerAdapter(ArrayList<TabItem> tabEntities, FragmentManager fm, int behavior) {
            super(fm, behavior);
            mTabEntities = tabEntities;
        }

        @Override
        public Fragment getItem(int position) {
            // The web UI setting is read at creation time of each page, so it matches the mode
            // updateEntities last built for.
            if (Utils.getWebUiEnabled(DashboardActivity.this)) {
                return new WebUiFragment();
            }
            else {
                LovelaceHomeFragment fragment = new LovelaceHomeFragment();
                Bundle args = new Bundle();
                // KEY_VALUE carries the view's index in the Lovelace config, not the page
                // position; KEY_SHOW_ENTITIES is true only for the first page.
                args.putInt("KEY_VALUE", mTabEntities.get(position).mTabIndex);
                args.putBoolean("KEY_SHOW_ENTITIES", (position == 0));
                fragment.setArguments(args);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            // Page count comes from the activity's id array rather than mTabEntities;
            // updateEntities sizes both the same before attaching the adapter.
            return mEntitiesIds.length;
        }
        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever the data set is
            // reported changed.
            return POSITION_NONE;
        }
    }

    @Override
    public void onSwipe(int direction) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onSwipe: mCanSendSwipeInfo = " + mCanSendSwipeInfo);

        // Swipes are ignored while the drawer is moving or open, and when the swipe setting
        // (default on) is off.
        if (!mCanSendSwipeInfo)
            return;

        if (!Utils.getSharedBooleanValue(this,
                "settings_swipe_webui", true)) {
            Log.e(TAG, "onSwipe: swipe is disabled");
            return;
        }
        try {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            // Only the first fragment is considered, and only a WebUiFragment receives the swipe
            // direction; any exception from the lookup or call is logged.
            if (fragmentList != null && !fragmentList.isEmpty()) {
                Fragment fragment = fragmentList.get(0);
                if (fragment instanceof WebUiFragment) {
                    ((WebUiFragment)fragment).onSwipe(direction);
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "onSwipe: exception = " + e.toString());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }
}
