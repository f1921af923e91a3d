/*
 * Drives the app from its launcher activity under Robolectric against a stub server, and checks
 * each screen reached from there: the not-configured sheet, the retry prompt, the dashboard tabs
 * and the settings reached from the drawer. Each test resets the host and starts the example
 * server in setUp, and tearDown stops the service and then the server. next and dashboard chain
 * screens by waiting for the activity one screen starts. click, opened and find search the
 * window's view tree for a text, tap the match, and read the intent it started from Robolectric's
 * shadow.
 */
package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The program's start, as the README runs it: the launcher activity and the screens it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Stub server created fresh for each test; dashboard() reads its URL and tests query the
     * requests and data it recorded.
     */
    private HassServerStub server;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the server starts; noServerShowsNotConfiguredSheet never calls
        // configure and expects no server to be stored after setUp.
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
    }

    @After
    public void tearDown() {
        // The app's service is stopped before the server it talks to.
        ArielaHost.stopService();
        server.stop();
    }

    /**
     * Polls until the host reports an activity started from the given one, for up to 10000. The
     * one-element array lets the lambda pass that activity back out. If none appears, the
     * assertion fails and its message names the screen that was left.
     */
    private Activity next(Activity from) {
        final Activity[] next = new Activity[1];
        assertTrue("no screen followed " + from.getClass().getSimpleName(), ArielaHost.idleUntil(() -> (next[0] = ArielaHost.follow(from)) != null, 10000));
        return next[0];
    }

    private Activity dashboard() throws Exception {
        // Stores the stub's URL and the host's token before the service starts and the splash
        // launches, so the splash finds a configured server.
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        // With a server stored, the splash is expected to go straight on to DashboardActivity.
        Activity dashboard = next(ArielaHost.launch(ArielaSplashActivity.class));
        assertTrue(dashboard instanceof DashboardActivity);
        return dashboard;
    }

    @Test
    public void noServerShowsNotConfiguredSheet() {
        ArielaHost.hostService();
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        // The result of this wait is not checked; the assertion below fails with the full list of
        // texts if the sheet never showed.
        ArielaHost.idleUntil(() -> ArielaHost.screenTexts(splash)
                .contains(splash.getString(R.string.server_not_configured_text)), 5000);
        List<String> texts = ArielaHost.screenTexts(splash);
        assertTrue(texts.toString(), texts.contains(splash.getString(R.string.server_not_configured_text)));
        // Besides the message, the sheet offers configure, switch server and cancel.
        assertTrue(texts.containsAll(Arrays.asList(splash.getString(R.string.configure_text),
                splash.getString(R.string.switch_server_title))));
        assertTrue(texts.toString(), texts.contains(splash.getString(R.string.cancel_text)));
    }

    @Test
    public void serverStoredReachesDashboardWithTabPerView() throws Exception {
        Activity dashboard = dashboard();
        RecyclerView tabs = dashboard.findViewById(R.id.tabsRecycle);
        // Waits until the tab adapter holds 3 items, the three view titles asserted below.
        assertTrue(ArielaHost.idleUntil(() -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3, 10000));
        // Lets remaining work finish before the texts are read.
        assertTrue(ArielaHost.settle(10000));
        List<String> texts = ArielaHost.screenTexts(dashboard);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("HOME", "MEDIA & SECURITY", "GARDEN")));
        // the first view's cards are listed: its thermostat and its sensor
        assertTrue(texts.toString(), texts.contains("Living Room Thermostat"));
        // Shows the dashboard fetched data from the stub: at least one recorded HTTP request has a
        // path starting with /api/.
        assertTrue(server.getHttpRequests().stream().anyMatch(r -> r.getPath().startsWith("/api/")));
    }

    @Test
    public void unreachableServerShowsRetry() {
        // Points the app at a local address other than the stub, so the splash is expected to show
        // the connection failure and a retry button.
        ArielaHost.configure(ArielaHost.app(), "http://127.0.0.1:9", ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        String retry = splash.getString(R.string.try_again_text);
        assertTrue(ArielaHost.idleUntil(() -> ArielaHost.screenTexts(splash).contains(retry), 10000));
        assertTrue(ArielaHost.screenTexts(splash).contains(splash.getString(R.string.connection_server_failed)));
    }

    @Test
    public void settingsFromDrawerStoreValuesAndOpenScreens() throws Exception {
        Activity dashboard = dashboard();
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        // Fires the drawer's settings item as if it had been tapped.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = next(dashboard);
        assertTrue(settings instanceof ArielaSettingsActivity);

        // The vibrate flag reads false before the tap, and one click on its preference stores true
        // under the same key.
        assertFalse(Utils.getSharedBooleanValue(settings, "settings_vibrate_ui_controls", false));
        click(settings, R.string.prefs_vibrate_ui);
        assertTrue(Utils.getSharedBooleanValue(settings, "settings_vibrate_ui_controls", false));

        // Each opened() call taps one preference and pops the next started intent from the shadow,
        // so every assertion sees only the intent its own tap started.
        assertEquals(SensorsActivity.class.getName(), opened(settings, R.string.prefs_sensors).getComponent().getClassName());
        assertEquals(ArielaExternalSetupActivity.class.getName(), opened(settings, R.string.prefs_external_address).getComponent().getClassName());
        // Both network preferences open a screen through the same extra; only the IP networks
        // entry sets extra_ip_mode to true.
        assertFalse(opened(settings, R.string.prefs_home_networks).getBooleanExtra("extra_ip_mode", false));
        assertTrue(opened(settings, R.string.prefs_home_ip_networks).getBooleanExtra("extra_ip_mode", false));
        // The MQTT, quick launch and wear launch preferences each pass a different
        // extra_fragment_id.
        assertEquals(6, opened(settings, R.string.prefs_mqtt_broker).getIntExtra("extra_fragment_id", -1));
        assertEquals(13, opened(settings, R.string.prefs_quick_launch_items).getIntExtra("extra_fragment_id", -1));
        assertEquals(14, opened(settings, R.string.prefs_wear_launch_items).getIntExtra("extra_fragment_id", -1));
        // The server Wi-Fi preference is matched by prefix, not by its whole text. It starts its
        // screen for a result, so the intent is read from getNextStartedActivityForResult rather
        // than the plain queue.
        find(settings.getWindow().getDecorView(), settings.getString(R.string.prefs_server_wifi), true).performClick();
        assertEquals(5, shadowOf(settings).getNextStartedActivityForResult().intent.getIntExtra("extra_fragment_id", -1));
    }

    @Test
    public void settingsPasswordGuardsTheScreen() throws Exception {
        // The password is stored before the dashboard launches.
        Utils.setSharedValue(ArielaHost.app(), "setting_settings_password", "1234");
        Activity dashboard = dashboard();
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // With a password set, the settings item shows the password-required text instead of
        // opening a screen.
        assertTrue(ArielaHost.idleUntil(() -> ArielaHost.screenTexts(dashboard)
                .contains(dashboard.getString(R.string.password_required)), 5000));
        // Nothing was started from the dashboard, so settings stayed closed.
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
    }

    /**
     * Taps the view whose text equals the string resource exactly; if none matches, the assertion
     * fails and its message is that text.
     */
    private static void click(Activity activity, int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text), false);
        assertNotNull(activity.getString(text), view);
        view.performClick();
    }

    /**
     * Tapping must start an activity; the popped intent is returned for the caller to check its
     * target or extras.
     */
    private static Intent opened(Activity activity, int text) {
        click(activity, text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(activity.getString(text), intent);
        return intent;
    }

    /**
     * Depth-first search that returns the first match in child order, or null when nothing in the
     * subtree matches. Only TextViews and their subclasses are compared: whole text in exact mode,
     * leading text when prefix is true. Any ViewGroup is searched child by child.
     */
    private static View find(View view, String text, boolean prefix) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (prefix ? shown.startsWith(text) : shown.equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
