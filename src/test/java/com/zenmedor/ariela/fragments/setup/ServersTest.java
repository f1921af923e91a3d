/*
 * Runs the app's server list under Robolectric against two stub servers, `home` and `cabin`. setUp
 * configures the app for `home` only and opens the dashboard once `home` reports one
 * authentication. The first test goes from the drawer to the list, adds and deletes entries, and
 * switches to a new entry. That finishes the dashboard, leaves the new entry unconfigured, and
 * after configuring `cabin`'s address the app connects there and not to `home`. The second test
 * checks that logout empties three stored keys and returns to the unconfigured splash.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.HAServerFragments;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    /**
     * The server the app is configured for in setUp; `cabin` has no settings until the switch test
     * configures its address.
     */
    private HassServerStub home;
    private HassServerStub cabin;
    /**
     * Created by openDashboard in setUp; closeDashboard destroys it, and tearDown does not.
     */
    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() throws Exception {
        // Runs before the stubs are made and the app configured, so whatever it resets cannot undo
        // this test's own setup.
        ArielaHost.reset();
        home = ArielaHost.exampleServer();
        cabin = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), home.getUrl(), ArielaHost.TOKEN, true);
        // Returns only after `home` counts one authentication, so every test starts from a
        // connected dashboard.
        dashboard = openDashboard(home);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        home.stop();
        cabin.stop();
    }

    /** The dashboard connected to the given server, with the service running as the system reports it. */
    private ActivityController<DashboardActivity> openDashboard(HassServerStub server) {
        // Registers ArielaService as running in the shadow ActivityManager, so code asking the
        // system for running services finds it; closeDashboard empties this list again.
        ArielaHost.hostService();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ArielaHost.app(), ArielaService.class);
        shadowOf((ActivityManager) ArielaHost.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // setup() drives the activity through create, start and resume before the connection wait
        // begins.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The condition is exactly one authentication within 15000 ms; the test fails on timeout.
        assertTrue(ArielaHost.idleUntil(() -> server.getAuthenticatedCount() == 1, 15000));
        return controller;
    }

    /** What the system does once the finished dashboard is gone: the stopped, unbound service ends. */
    private void closeDashboard() {
        // Same lifecycle order the system uses, followed by the service stop and the emptied
        // running-services list that match the system ending an unbound, stopped service.
        dashboard.pause().stop().destroy();
        ArielaHost.stopService();
        shadowOf((ActivityManager) ArielaHost.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.emptyList());
    }

    private static void drawer(Activity activity, int item) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Menu.performIdentifierAction returns false when the menu has no item with that id, so a
        // wrong id fails here.
        assertTrue(navigation.getMenu().performIdentifierAction(item, 0));
        ArielaHost.idle(0);
    }

    /**
     * Reads each row through the adapter, so rows need not be laid out in the ListView to be
     * counted or read.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.serverNameView)).getText().toString());
        }
        return names;
    }

    private static android.view.View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row each call; clicks on it reach
        // whatever listeners getView attached.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Opens the create dialog from the floating button, waits up to 5 s for it, types the name
     * into its title field and confirms.
     */
    private static void addServer(HAServerFragments servers, String name) {
        tap(servers, R.id.fab);
        type(dialogWith(text(R.string.create_server_text), 5000).findViewById(R.id.editTitle), name);
        tapDialogButton(text(R.string.create_text));
    }

    /**
     * Takes a bare view, for fields inside a dialog, where the fragment-based type in SetupScreens
     * cannot reach.
     */
    private static void type(android.view.View field, String value) {
        ((TextView) field).setText(value);
    }

    @Test
    public void serversAddDeleteAndSwitch() {
        drawer(dashboard.get(), R.id.nav_servers);
        BaseFragmentActivity activity = (BaseFragmentActivity) next(dashboard.get(), 5000);
        HAServerFragments servers = top(activity, HAServerFragments.class);
        ListView list = servers.getView().findViewById(R.id.serverList);
        String defaultName = text(R.string.default_text);
        // A freshly configured app holds one server, named with the default_text string.
        assertEquals(Collections.singletonList(defaultName), names(list));
        row(list, 0).findViewById(R.id.removeBtn).performClick();
        // The single entry is the active server, so removing it only shows a toast.
        assertEquals(text(R.string.active_server_cannot_delete), lastToast());

        // An empty name gives an error toast and adds no row: the list below holds three entries,
        // not four.
        addServer(servers, "");
        assertEquals(text(R.string.error_create_server_text), lastToast());
        addServer(servers, "Cabin");
        addServer(servers, "Old");
        assertEquals(Arrays.asList(defaultName, "Cabin", "Old"), names(list));
        row(list, 2).findViewById(R.id.removeBtn).performClick();
        // Deleting asks first, with the row's name formatted into the confirmation text.
        dialogWith(activity.getString(R.string.delete_server_confirmation, "Old"), 5000);
        tapDialogButton(text(R.string.yes_text));
        assertEquals(Arrays.asList(defaultName, "Cabin"), names(list));

        // Tapping the row itself, not its remove button, asks to switch to that server.
        row(list, 1).findViewById(R.id.list_item_holder).performClick();
        dialogWith(activity.getString(R.string.switch_server_confirmation, "Cabin"), 5000);
        tapDialogButton(text(R.string.yes_text));
        // Confirming finishes the list activity and the dashboard, and the splash is started from
        // the dashboard.
        assertTrue(activity.isFinishing());
        Activity splash = next(dashboard.get(), 5000);
        assertTrue(splash instanceof ArielaSplashActivity);
        assertTrue(dashboard.get().isFinishing());
        closeDashboard();
        // After the dashboard and service are gone, `home` must drop to zero connections within 5
        // s.
        assertTrue(ArielaHost.idleUntil(() -> home.getConnectionCount() == 0, 5000));

        // The new server has its own settings: nothing is configured there yet.
        dialogWith(text(R.string.server_not_configured_text), 5000);
        // The splash sheet's switch button leads back to the server list.
        tapDialogButton(text(R.string.switch_server_title));
        BaseFragmentActivity again = (BaseFragmentActivity) next(splash, 5000);
        ListView listAgain = top(again, HAServerFragments.class).getView().findViewById(R.id.serverList);
        row(listAgain, 1).findViewById(R.id.removeBtn).performClick();
        // Cabin, at index 1, is now the active one and gets the same toast as before.
        assertEquals(text(R.string.active_server_cannot_delete), lastToast());
        row(listAgain, 0).findViewById(R.id.removeBtn).performClick();
        // The default entry is now inactive, yet removing it gives a different string,
        // active_server_cannot_be_deleted.
        assertEquals(text(R.string.active_server_cannot_be_deleted), lastToast());

        // Set up there (as the setup screens store it), the app connects to the new address.
        ArielaHost.configure(ArielaHost.app(), cabin.getUrl(), ArielaHost.TOKEN, true);
        // Configuring `cabin` leaves ha_server_key in the ArielaSettings.db store holding `home`'s
        // address.
        assertEquals(home.getUrl(), new com.zenmedor.arielacore.common.DBSettings(ArielaHost.app(), "ArielaSettings.db")
                .getStringProperty("ha_server_key", ""));
        Activity restarted = ArielaHost.launch(ArielaSplashActivity.class);
        ArielaHost.hostService();
        assertTrue(next(restarted, 10000) instanceof DashboardActivity);
        assertTrue(ArielaHost.idleUntil(() -> cabin.getAuthenticatedCount() == 1, 15000));
        // The relaunched app authenticates once with `cabin` and holds no connection to `home`.
        assertEquals(0, home.getConnectionCount());
    }

    @Test
    public void logoutReturnsToNotConfiguredSplash() {
        drawer(dashboard.get(), R.id.nav_logout);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is the one that leads to the emptied settings checked next.
        assertTrue(dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick());
        ArielaHost.idle(0);
        for (String key : new String[]{"ha_server_key", "ha_server_external_key", "ha_server_password_key"}) {
            // The key is the assertion message, so a failure names which of the three values was
            // left set.
            assertEquals(key, "", Utils.getSharedStringValue(dashboard.get(), key, ""));
        }
        Activity splash = next(dashboard.get(), 5000);
        assertTrue(splash instanceof ArielaSplashActivity);
        assertTrue(dashboard.get().isFinishing());
        dialogWith(text(R.string.server_not_configured_text), 5000);
    }
}
