/*
 * Opens the about and support screens from the dashboard drawer and checks what they show. The
 * dashboard, drawer and next helpers come from the static import of ScreensFromStart, and setUp
 * builds the dashboard from the example server. The support test adds a purchase through
 * BillingClient's test hook, then waits for it to be acknowledged, for the success toast and for
 * the stored ads flag to turn off.
 */
package com.zenmedor.ariela.fragments;

import static com.zenmedor.ariela.ScreensFromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenmedor.ariela.BuildConfig;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** About (fragment 11) and support (fragment 10), from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutSupportTest {
    private HassServerStub server;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        // Each test starts from a dashboard already connected to this test's stub server.
        dashboard = dashboard(server);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void aboutShowsVersionAndOpensSupport() {
        Activity about = drawer(dashboard, R.id.nav_about);
        String text = ((TextView) about.findViewById(R.id.aboutAppView)).getText().toString();
        // The version line must end in a newline.
        assertTrue(text, text.contains("Version: " + BuildConfig.VERSION_NAME + "\n"));
        assertTrue(text, text.contains("Build Time: " + BuildConfig.buildTime));
        about.findViewById(R.id.buttonSupport).performClick();
        Activity support = next(about);
        // The support button opens the screen that carries 10 as extra_fragment_id.
        assertEquals(10, support.getIntent().getIntExtra("extra_fragment_id", -1));
        assertTrue(ArielaHost.screenTexts(support).contains(about.getString(R.string.app_support_development)));
    }

    @Test
    public void supportUnpaidShowsNoProductsAndAcknowledgesAPurchase() {
        Activity support = drawer(dashboard, R.id.nav_support_development);
        TextView none = support.findViewById(R.id.noErrorTextView);
        // With no products offered, the error text shows "No products" and the product list is
        // GONE.
        assertTrue(ArielaHost.idleUntil(() -> none.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, support.findViewById(R.id.listViewOptions).getVisibility());
        assertEquals("No products", none.getText().toString());
        // Ads count as enabled before any purchase; true is also the default read when the key is
        // unset.
        assertTrue(Utils.getSharedBooleanValue(support, "key_ads_enabled", true));

        // A purchase added through the billing client's test hook. The app is expected to
        // acknowledge it, show the success toast and store false for key_ads_enabled.
        Purchase purchase = new Purchase("ariela_donate_3", "token-3");
        BillingClient.addTestPurchase(purchase);
        assertTrue(ArielaHost.idleUntil(purchase::isAcknowledged, 5000));
        assertTrue(ArielaHost.idleUntil(() -> support.getString(R.string.subscribing_success_text)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(Utils.getSharedBooleanValue(support, "key_ads_enabled", true));
    }
}
