/*
 * Shows the server's web dashboard in a HassWebView and works only inside a DashboardActivity.
 * Each time the view is created, initUI registers this fragment as a ServiceClient listener and
 * sets up the settings button, the SSL prompt, pull-to-refresh and the banner ad, then builds the
 * start URL from shared settings and loads it. onDestroyView removes the listener again. When the
 * service connects, onServiceConnected fetches the dashboard config and stores its view count, and
 * onSwipe clamps the tab index it passes to the web view to that count. mIsVisible is set in
 * onResume and cleared in onPause, and it gates SSL prompts and ad retries.
 */
package com.zenmedor.ariela.fragments.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.ArielaSettingsActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.HassWebView;
import com.zenmedor.ariela.common.SimpleGestureFilter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class WebUiFragment extends Fragment implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(WebUiFragment.class);
    private HassWebView mWebView;
    private ServiceClient mClient;
    private AdView mAdView = null;
    /**
     * True between onResume and onPause. While it is false, SSL errors are not prompted and failed
     * ad loads are not retried.
     */
    private boolean mIsVisible;
    /**
     * Index of the dashboard view chosen by swipes, sent to the web view by onSwipe.
     */
    private int mCurrentTab = 0;
    /**
     * Number of views in the fetched dashboard config. It stays 0 until onServiceConnected
     * receives a config that has a views array.
     */
    private int mMaximumTabs = 0;
    private DashboardActivity mActivity;

    private View mView;
    private AlertDialog mSSLErrorDialog;
    /**
     * The certificate the user last chose to continue with. It is held only in this instance, so
     * it is null again after recreation, while the shared flag below persists.
     */
    private SslCertificate mAcceptedSslCertificate;
    private static final String SETTING_SSL_CERTIFICATE_SHOWN = "setting_ssl_certificate_shown";
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Throws unless the host is a DashboardActivity, because finishing, settings and shared
     * preferences all go through mActivity.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof DashboardActivity) {
            mActivity = (DashboardActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DashboardActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated, so a later onCreateView reuses it
        // and initUI runs again over the same widgets.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_layout_webui, container, false);
        }
        initUI();
        return mView;
    }

    @Override
    public void onPause() {
        mIsVisible = false;
        // Closes any open SSL prompt when the fragment leaves the foreground.
        if(mSSLErrorDialog != null && mSSLErrorDialog.isShowing()) {
            mSSLErrorDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = true;
        reloadAds();
        // Rechecks the quick-settings setting (default shown) on each resume, so a change made in
        // the settings screen applies when the user returns.
        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            int vis = Utils.getSharedBooleanValue(mActivity,
                    "settings_quick_settings_webui", true) ?
                    View.VISIBLE : View.GONE;
            fab.setVisibility(vis);
        }
    }

    @Override
    public void onDestroyView() {
        // initUI adds this page again when its view is created anew.
        if (mClient != null) {
            mClient.removeListener(this);
        }
        super.onDestroyView();
    }

    /**
     * Asks for a fresh ad when ads are enabled and otherwise hides the banner. When loading, the
     * banner is made visible only by onAdLoaded.
     */
    private void reloadAds() {
        if(Utils.getAdsEnabled(mActivity)) {
            if (mAdView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } else {
            if(mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Searches the kept mView, so calling it before the first onCreateView fails because mView is
     * still null.
     */
    public final <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }

    /**
     * The web view's own back handling goes first, then its history. It returns false only when
     * neither applies, so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        if(mWebView != null && mWebView.onBackPressed())
            return true;
        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private void initUI() {
        mClient = ServiceClient.getInstance(mActivity);
        // Paired with removeListener in onDestroyView, because this runs on every view creation.
        mClient.addListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        if(fab != null) {
            fab.setOnClickListener(view -> {
                Intent settingsIntent = new Intent(mActivity, ArielaSettingsActivity.class);
                startActivity(settingsIntent);
            });
        }
        mWebView = findViewById(R.id.webview);
        if(mWebView != null) {
            mWebView.setHideAdminMenuItems(true);
            mWebView.setAdjustBackKeyBehavior(true);
            mWebView.setOnFinishEventHandler(() -> {
                mActivity.finish();
            });
            // For each SSL error, this either leaves the handler unanswered, proceeds silently, or
            // asks the user.
            mWebView.setOnSSLEventReceiver((handler, error) -> {
                // When the fragment is not in the foreground, no dialog is built and the handler
                // gets neither proceed nor cancel.
                if(!mIsVisible) {
                    Log.e(TAG, "onReceivedSslError: window not foreground");
                    return;
                }
                boolean sslCertificateShown = Utils.getSharedBooleanValue(mActivity, SETTING_SSL_CERTIFICATE_SHOWN, false);
                // Skips the prompt only if a certificate was accepted before and the new one
                // equals the one accepted in this instance. After recreation
                // mAcceptedSslCertificate is null, so sameCertificate returns false and the prompt
                // appears again.
                if(sslCertificateShown && sameCertificate(mAcceptedSslCertificate, error.getCertificate())) {
                    Log.e(TAG, "onReceivedSslError: ssl certificate already accepted");
                    handler.proceed();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                String message = "SSL Certificate error.";
                int pError = error.getPrimaryError();
                // Picks a specific sentence for the primary error. Invalid, date-invalid and any
                // other codes keep the generic text. Example: an expired certificate gives "The
                // certificate has expired. Do you want to continue anyway?".
                switch (pError) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_INVALID:
                    case SslError.SSL_DATE_INVALID:
                    case SslError.SSL_MAX_ERROR:
                    default:
                        break;
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                    handler.proceed();
                    // Stores the certificate and the shared flag, so later errors for this same
                    // certificate proceed without a dialog.
                    mAcceptedSslCertificate = error.getCertificate();
                    Utils.setSharedBooleanValue(mActivity, SETTING_SSL_CERTIFICATE_SHOWN, true);
                });
                // Cancel stops the load.
                builder.setNegativeButton(R.string.cancel_text,
                        (dialog, which) -> handler.cancel());
                mSSLErrorDialog = builder.create();
                mSSLErrorDialog.show();
            });
            mWebView.setVisibility(View.VISIBLE);
        }

        String serverURL = com.zenmedor.ariela.common.Utils.getServerURL(mActivity);
        String HomePagePath = Utils.getSharedStringValue(mActivity,
                "setting_webui_startup_page", "");
        String DashboardPath = Utils.getSharedStringValue(mActivity,
                "setting_active_dashboard", "");

        String url;
        // Start URL is server/dashboard, or server/lovelace when no dashboard is set or it is
        // "default_view". The startup page is then appended unless it is empty or "0". Example:
        // dashboard "dash-home" and page "kitchen" give server/dash-home/kitchen.
        if(!TextUtils.isEmpty(DashboardPath) && !"default_view".equals(DashboardPath))
            url = serverURL + "/" + DashboardPath;
        else
            url = serverURL + "/lovelace";
        if(!TextUtils.isEmpty(HomePagePath) && !HomePagePath.equals("0"))
            url = url + "/" + HomePagePath;
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "initUI: custom startup page set = " + HomePagePath +
                    " dashboard = " + DashboardPath +
                    " final URL = " + url);
        mWebView.loadUrl(url);

        boolean scrollRefresh = com.zenmedor.ariela.common.Utils.getSharedBooleanValue(
                mActivity, "settings_scroll_refresh_webui", false);
        // The scroll listener needs API 23. It enables pull-to-refresh only while the page is at
        // its top, so scrolling up inside the page is not taken as a refresh. It reads
        // swipeRefreshLayout, which is assigned just below and before any scroll can happen.
        if(scrollRefresh && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mWebView.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) ->
                    swipeRefreshLayout.setEnabled(mWebView.getScrollY() == 0));
        }
        swipeRefreshLayout = findViewById(R.id.refresh_Layout);
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                mWebView.reload();
                // The spinner started here is turned off by the page-loaded listener below.
                swipeRefreshLayout.setRefreshing(true);
                reloadAds();
            });
            // Pull-to-refresh stays disabled unless the scroll-refresh setting is on.
            swipeRefreshLayout.setEnabled(scrollRefresh);
        }
        mWebView.setPageLoadedListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
        });

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mAdView = findViewById(R.id.adView);
        if(mAdView != null) {
            // The banner starts hidden and is shown only once an ad has loaded.
            mAdView.setVisibility(View.GONE);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "onAdFailedToLoad: error = " + errorCode);
                    // A failure while the fragment is visible schedules one reload ten minutes
                    // later (600000 ms). A failure while hidden schedules nothing.
                    if (mIsVisible) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> reloadAds(), 600000L);
                    }
                }

                @Override
                public void onAdOpened() {}

                @Override
                public void onAdLeftApplication() {}

                @Override
                public void onAdClosed() {}
            });
        }
    }

    /**
     * Compares two certificates by their saved-state bundles: the key sets must match, byte arrays
     * are compared by content and other values with equals. A null on either side counts as
     * different, so a prompt appears when nothing has been accepted yet.
     */
    private static boolean sameCertificate(SslCertificate a, SslCertificate b) {
        if(a == null || b == null) return false;
        Bundle x = SslCertificate.saveState(a);
        Bundle y = SslCertificate.saveState(b);
        if(!x.keySet().equals(y.keySet())) return false;
        for(String key : x.keySet()) {
            Object u = x.get(key);
            Object v = y.get(key);
            if(u instanceof byte[] && v instanceof byte[]) {
                if(!Arrays.equals((byte[]) u, (byte[]) v)) return false;
            } else if(u == null ? v != null : !u.equals(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A left swipe moves to the next view and any other direction to the previous one, clamped to
     * the view count. Example: with 3 views and tab 2, a left swipe gives 3, which is clamped back
     * to 2.
     */
    public void onSwipe(int direction) {
        if(direction == SimpleGestureFilter.SWIPE_LEFT)
            ++mCurrentTab;
        else
            --mCurrentTab;

        if(mCurrentTab < 0) mCurrentTab = 0;
        else if(mCurrentTab >= mMaximumTabs) mCurrentTab = mMaximumTabs - 1;

        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onSwipe: current tab = " + mCurrentTab + " swipe dir = " + direction +
                " hasFocus = " + mWebView.isInTouchMode());
        mWebView.setTabIndex(mCurrentTab);
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {}

    @Override
    public void onServiceConnected() {
        // Reads the same dashboard setting that initUI uses for the URL, so the view count belongs
        // to the dashboard that is shown.
        String dashboard = Utils.getSharedStringValue(mActivity,
                "setting_active_dashboard",
                "default_view");
        mClient.getLovelaceConfig(response -> {
            if(response == null) {
                Log.e(TAG, "onReceivedLovelaceConfig: null config");
                return;
            }

            try {
                JSONArray views = response.getJSONArray("views");
                // Only the length of the views array is used. On a null response or a parse error,
                // the previous count is kept.
                mMaximumTabs = views.length();
            } catch (JSONException e) {
                Log.e(TAG, "onReceivedLovelaceConfig: exception = " + e.toString());
            }
        }, dashboard);
    }

    @Override
    public void onEntityUpdated(Entity entity) {}

    @Override
    public void onLovelaceConfigurationChanged() {}

    @Override
    public void onSwitchServerEvent() {}

    @Override
    public void onWebsocketConnected() {}

    @Override
    public void onWebsocketDisconnected() {}
}
