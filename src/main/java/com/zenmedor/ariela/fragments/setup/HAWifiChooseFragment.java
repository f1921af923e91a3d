/*
 * Lets the user pick a nearby Wi-Fi network and returns its SSID to the calling activity as
 * EXTRA_WIFI_NAME with RESULT_OK. A scan starts only once coarse location permission is granted
 * and a location provider is on. A broadcast receiver, registered in onResume and unregistered in
 * onPause, takes in network state changes and scan results. Scan results are de-duplicated by SSID
 * and capabilities before they go to the list adapter. Four layouts (list, no Wi-Fi, waiting with
 * ripple animation, no location) are switched so that normally one is visible.
 */
package com.zenmedor.ariela.fragments.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.skyfishjy.library.RippleBackground;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.WifiListAdapter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

import java.util.ArrayList;
import java.util.List;

public class HAWifiChooseFragment extends BaseConfigFragment {
    /**
     * Request code matched in onRequestPermissionsResult to spot the location permission reply.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 19;
    /**
     * Intent extra key under which the chosen SSID is returned to the caller.
     */
    public static final String EXTRA_WIFI_NAME = "extra_wifi_network";
    private static final String TAG = Utils.makeTAG(HAWifiChooseFragment.class);
    /**
     * A new receiver is created in each onResume and unregistered in onPause.
     */
    private ConnectionReceiver mConnectionReceiver;
    private WifiManager mWifiManager;
    private WifiListAdapter mArrayAdapter;
    private ListView mWifiListView;
    private LinearLayout mNoWifiLayout;
    private RelativeLayout mWifiChangeLayout;
    private SwipeRefreshLayout wifiListSwipe;
    private LinearLayout mNoLocationLayout;
    private LinearLayout mWifiListLayout;
    /**
     * Kept so showPermissionDialog does not open a second copy, and so onPause can dismiss it.
     */
    private AlertDialog mPermissionDialog;

    @Override
    protected void onViewCreated() {
        // setNavigationBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));

        mWifiListView = findViewById(R.id.wifiList);
        mNoWifiLayout = findViewById(R.id.nowifiLayout);
        mWifiChangeLayout = findViewById(R.id.wifiStateChangeLayout);
        wifiListSwipe = findViewById(R.id.wifiListSwipe);
        mNoLocationLayout = findViewById(R.id.noLocationLayout);
        mWifiListLayout = findViewById(R.id.wifiListLayout);

        Button wifiEnableBtn = findViewById(R.id.wifiEnableBtn);
        if (wifiEnableBtn != null) {
            // Switches to the waiting layout and asks Wi-Fi to turn on. The list is refreshed
            // later by the receiver when broadcasts arrive.
            wifiEnableBtn.setOnClickListener(view -> {
                mWifiListLayout.setVisibility(View.GONE);
                mWifiChangeLayout.setVisibility(View.VISIBLE);
                mNoWifiLayout.setVisibility(View.GONE);
                mWifiManager.setWifiEnabled(true);
                showRippleAnimation(true);
            });
        } else Log.e(TAG, "onViewCreated: null wifi Btn");

        // Pull-to-refresh starts a new scan; the refresh spinner is stopped only when scan results
        // arrive.
        wifiListSwipe.setOnRefreshListener(this::startWifiScan);

        mWifiListView.setOnItemClickListener((parent, view, position, id) -> {
            ScanResult scanResult = mArrayAdapter.getItem(position);
            if (scanResult != null) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "setOnItemClickListener: ssid = " + scanResult.SSID + " ss = " + scanResult.toString());
                Intent intent = new Intent();
                // The SSID is passed through Utils.removeDoubleQuotes before it is returned.
                intent.putExtra(EXTRA_WIFI_NAME, Utils.removeDoubleQuotes(scanResult.SSID));
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            } else Log.e(TAG, "setOnItemClickListener: null item?");
        });

        // All layouts start hidden; startWifiScan or checkLocationStatus later decides which one
        // to show.
        mWifiListLayout.setVisibility(View.GONE);
        mNoWifiLayout.setVisibility(View.GONE);
        mWifiChangeLayout.setVisibility(View.GONE);
        mNoLocationLayout.setVisibility(View.GONE);

        // Without permission, checkLocationPermissions has already asked for it or shown the
        // dialog, and the scan starts from onRequestPermissionsResult.
        if (checkLocationPermissions()) startWifiScan();
    }

    @Override
    public void onPause() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onPause: called");
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
            // Cleared so the next showPermissionDialog builds a new dialog.
            mPermissionDialog = null;
        }
        if (mConnectionReceiver != null)
            try {
                if (mActivity != null) mActivity.unregisterReceiver(mConnectionReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WifiManager is fetched through the application context and refreshed on every
        // resume.
        mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectionReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mActivity.registerReceiver(mConnectionReceiver, intentFilter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            // An empty result array, as when the request is cancelled, is handled like a denial
            // and shows the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startWifiScan();
            else
                showPermissionDialog();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true only if coarse location is already granted. Otherwise it shows the rationale
     * dialog or requests the permission, and returns false.
     */
    private boolean checkLocationPermissions() {
        if (!Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mActivity)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionDialog();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Yes opens this app's details page in system settings. Skip finishes the activity with
     * RESULT_CANCELED. Returns at once if the dialog is already showing.
     */
    private void showPermissionDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.location_permission_required);
        builder.setPositiveButton(R.string.yes_text, (dialog, which) -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "AlertDialogBtn: exception = " + e.toString());
            }
        });
        builder.setNegativeButton(R.string.skip_text, (dialog, which) -> {
            dialog.dismiss();
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        });
        mPermissionDialog = builder.create();
        mPermissionDialog.show();
    }

    /**
     * Returns false only when both the GPS and network providers are off. In that case it also
     * shows the no-location layout and wires its button to the location settings screen.
     */
    private boolean checkLocationStatus() {
        LocationManager manager = (LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gps_enabled && !network_enabled) {
            mWifiListLayout.setVisibility(View.GONE);
            mNoWifiLayout.setVisibility(View.GONE);
            mWifiChangeLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.VISIBLE);
            Button mBtnEnableLocation = findViewById(R.id.locationEnableBtn);
            if (mBtnEnableLocation != null)
                mBtnEnableLocation.setOnClickListener(view -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            else Log.e(TAG, "checkLocationStatus: null location button");
            Log.d(TAG, "checkLocationStatus: location is off");
            return false;
        } else {
            Log.d(TAG, "checkLocationStatus: location is on");
            return true;
        }
    }

    private void showRippleAnimation(boolean show) {
        // Looked up on each call; if the view is missing, nothing happens.
        RippleBackground rippleBackground = findViewById(R.id.content);
        if (rippleBackground != null) {
            if (show)
                rippleBackground.startRippleAnimation();
            else
                rippleBackground.stopRippleAnimation();
        }
    }

    /**
     * Stops if location is off. With Wi-Fi enabled, it shows the waiting ripple while the list is
     * still empty (or the list if it has items) and asks for a scan. Any other Wi-Fi state, or a
     * null WifiManager, shows the no-Wi-Fi layout.
     */
    private void startWifiScan() {
        if (!checkLocationStatus()) return;
        if (mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            mWifiListLayout.setVisibility(View.GONE);
            mNoWifiLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.GONE);
            if (mArrayAdapter == null || mArrayAdapter.getItemsCount() == 0) {
                mWifiChangeLayout.setVisibility(View.VISIBLE);
                showRippleAnimation(true);
            } else {
                mWifiListLayout.setVisibility(View.VISIBLE);
            }
            // The return value is only logged; results come later through
            // SCAN_RESULTS_AVAILABLE_ACTION.
            boolean success = mWifiManager.startScan();
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "Starting scanning wifi networks = " + success);

        } else {
            mWifiListLayout.setVisibility(View.GONE);
            mNoWifiLayout.setVisibility(View.VISIBLE);
            mWifiChangeLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.GONE);
            showRippleAnimation(false);
        }
    }

    /**
     * The two supplicant actions in the filter match no case in the switch, so they are ignored.
     */
    private class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "ConnectionReceiver intent " + intent);
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.e(TAG, "onReceive: null or empty action");
                return;
            }
            switch (action) {
                // With no adapter yet, a network change starts a scan. Otherwise a Wi-Fi
                // NetworkInfo is passed to the adapter. If Wi-Fi is now disabled, the list is
                // cleared and the no-Wi-Fi layout is shown.
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    if (mArrayAdapter != null) {
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                                Log.d(TAG, "extra info = " + info.getExtraInfo());
                            mArrayAdapter.updateNetworkInfo(info);
                        }
                    } else {
                        startWifiScan();
                    }
                    if (mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        mWifiListLayout.setVisibility(View.GONE);
                        mWifiChangeLayout.setVisibility(View.GONE);
                        mNoLocationLayout.setVisibility(View.GONE);
                        mNoWifiLayout.setVisibility(View.VISIBLE);
                        if (mArrayAdapter != null) {
                            mArrayAdapter.clearItems();
                            mArrayAdapter.updateNetworkInfo(null);
                        }
                    }
                    break;
                }
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
                    List<ScanResult> items = mWifiManager.getScanResults();
                    ArrayList<ScanResult> discoveredList = new ArrayList<>();
                    // Skips results with an empty SSID and keeps the first result for each SSID
                    // plus capabilities pair. Example: "Home"/WPA2, "Home"/WPA2, "Home"/open gives
                    // two entries.
                    for (ScanResult result : items) {
                        if (TextUtils.isEmpty(result.SSID)) continue;
                        boolean toContinue = false;
                        for (int i = 0; i < discoveredList.size(); i++) {
                            if (result.SSID.equals(discoveredList.get(i).SSID) && result.capabilities.equals(discoveredList.get(i).capabilities)) {
                                toContinue = true;
                                break;
                            }
                        }
                        if (!toContinue)
                            discoveredList.add(result);
                    }
                    if (com.zenmedor.arielacore.common.Utils.DEBUG)
                        Log.d(TAG, "New discovery list size = " + discoveredList.size());
                    // The adapter is created on the first scan results and reused after that.
                    if (mArrayAdapter == null) {
                        mArrayAdapter = new WifiListAdapter(discoveredList, mActivity);
                        mWifiListView.setAdapter(mArrayAdapter);
                    } else
                        mArrayAdapter.setItems(discoveredList);
                    wifiListSwipe.setRefreshing(false);
                    if (checkLocationStatus()) {
                        // An empty list starts another scan instead of showing an empty list.
                        if (mArrayAdapter.getItemsCount() == 0)
                            startWifiScan();
                        else {
                            mWifiListLayout.setVisibility(View.VISIBLE);
                            mNoWifiLayout.setVisibility(View.GONE);
                            mWifiChangeLayout.setVisibility(View.GONE);
                            mNoLocationLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_wifi_choose;
    }
}
