/*
 * Drives the app under Robolectric against a HassServerStub that setUp starts and configures
 * afresh for each test. A test launches the dashboard and waits with ArielaHost.idleUntil or
 * settle until the UI reaches an expected state. It then acts through views, menus and touch
 * events. Finally it checks the screen, the started intents, shared settings, or the messages and
 * service calls the server received. The helpers at the end wrap the repeated waits, drawer
 * actions and started-intent checks, and they search view trees for a type or a text.
 */
package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.bottomcontrols.BottomControlsActivity;
import com.zenmedor.ariela.common.CountDrawable;
import com.zenmedor.ariela.common.HassWebView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.dashboard.WebUiFragment;
import com.zenmedor.ariela.moreoptions.GenericInfoDialog;
import com.zenmedor.ariela.moreoptions.LovelaceViewEditorDialog;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The dashboard as a user reaches it against the server stand-in: its tabs and pages, toolbar and
 * drawer, the web UI, the dashboards list, the view editor, the quick-launch sheet and voice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h8000dp")
public class DashboardTest {

    /**
     * Created in setUp and stopped in tearDown, so no test sees another's server state.
     */
    private HassServerStub server;
    /**
     * Set only by launch(). Tests that reach the dashboard through ArielaHost leave it as it was.
     */
    private ActivityController<DashboardActivity> controller;
    /**
     * The activity the helpers look into. It is set by launch() or by tests that open or follow an
     * activity through ArielaHost.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        // Resets ArielaHost before anything else, then configures the app with the new server's
        // URL and ArielaHost.TOKEN, and only then hosts the service.
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
    }

    @After
    public void tearDown() {
        // The service is stopped before the server it talks to.
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void splashOpensADashboardWithATabPerViewThatReloadsOnLovelaceUpdated() throws Exception {
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        Activity[] next = new Activity[1];
        // The array holds the result because a lambda cannot assign a local variable.
        // follow(splash) is polled until it returns the activity the splash went on to, for at
        // most 10000 ms.
        assertTrue(ArielaHost.idleUntil(() -> (next[0] = ArielaHost.follow(splash)) != null, 10000));
        dashboard = (DashboardActivity) next[0];
        RecyclerView tabs = tabs(3);
        assertTrue(pageTexts().contains("At a Glance"));
        // Clicks the third tab, which is expected to bring up the page containing "Where is
        // everyone".
        tabs.getChildAt(2).findViewById(R.id.parent).performClick();
        assertTrue(ArielaHost.idleUntil(() -> pageTexts().contains("Where is everyone"), 5000));

        JSONObject config = server.getLovelaceConfig();
        // Removing the second view leaves two, so the lovelace_updated event should rebuild the
        // strip with two tabs.
        config.getJSONArray("views").remove(1);
        server.setLovelaceConfig(config.toString());
        server.fireEvent("lovelace_updated", null);
        tabs(2);
        // After the reload, the first view's page is expected to be on screen again.
        assertTrue(ArielaHost.idleUntil(() -> pageTexts().contains("At a Glance"), 5000));
    }

    @Test
    public void toolbarBadgeCountsPersistentNotifications() throws Exception {
        // Adds one persistent notification on the server. The badge below is expected to read "2".
        server.setState("persistent_notification.backup", "notifying", new JSONObject().put("title", "Backup"));
        launch();
        tabs(3);
        // opened again, as a user comes back, while the service holds the notifications
        dashboard = ArielaHost.launch(DashboardActivity.class);
        // Waits for the newly launched activity to show its tabs before the badge is read.
        tabs(3);
        assertEquals("2", badge());

        // Both toolbar items start an activity whose extra_fragment_id picks the screen: 2 for
        // notifications, 11 for about.
        shadowOf(dashboard).clickMenuItem(R.id.action_notifications);
        assertEquals(2, started().getIntExtra("extra_fragment_id", 0));
        shadowOf(dashboard).clickMenuItem(R.id.action_about);
        assertEquals(11, started().getIntExtra("extra_fragment_id", 0));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndSettingsAskForItsPassword() throws Exception {
        launch();
        tabs(3);
        // The first load stores that the server has a shopping list. Visibility is then checked on
        // a second dashboard, which builds its drawer menu from that stored value.
        assertTrue(Utils.getSharedBooleanValue(dashboard, "SETTING_KEY_HAS_SHOPPING_LIST", false));
        DashboardActivity again = ArielaHost.launch(DashboardActivity.class);
        assertTrue(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_shopping_list).isVisible());

        // Each pair is a drawer item id and the extra_fragment_id expected in the intent it
        // starts.
        int[][] fragments = {{R.id.nav_servers, 8}, {R.id.nav_shopping_list, 3}, {R.id.nav_server_config, 1},
                {R.id.nav_about, 11}, {R.id.nav_support_development, 10}};
        for (int[] item : fragments) {
            drawer(item[0]);
            assertEquals(item[1], started().getIntExtra("extra_fragment_id", 0));
        }
        // Map and settings start their activities by class, not by a fragment id.
        drawer(R.id.nav_map);
        assertEquals(MapViewerActivity.class.getName(), started().getComponent().getClassName());
        drawer(R.id.nav_settings);
        assertEquals(ArielaSettingsActivity.class.getName(), started().getComponent().getClassName());

        // With a settings password stored, the settings item opens a dialog with an EditText
        // instead of starting the activity.
        Utils.setSharedValue(dashboard, "setting_settings_password", "4321");
        drawer(R.id.nav_settings);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText("1111");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the wrong password, nothing may be started and a toast must have been shown.
        ArielaHost.idle(100);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // A second try with the stored password, "4321", does open the settings activity.
        drawer(R.id.nav_settings);
        ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText("4321");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ArielaSettingsActivity.class.getName(), started().getComponent().getClassName());

        drawer(R.id.nav_dashboards);
        // The dashboards list is started for a result, with fragment id 12.
        assertEquals(12, shadowOf(dashboard).getNextStartedActivityForResult().intent.getIntExtra("extra_fragment_id", 0));
        drawer(R.id.nav_exit);
        assertTrue(dashboard.isFinishing());

        // The negative button of the dialog the logout item opens is expected to log out. The app
        // then goes back to the splash screen and clears the server and password keys.
        drawer(R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ArielaSplashActivity.class.getName(), started().getComponent().getClassName());
        // The default of "x" makes a missing key fail, so the test proves the keys were set to "".
        assertEquals("", Utils.getSharedStringValue(dashboard, "ha_server_key", "x"));
        assertEquals("", Utils.getSharedStringValue(dashboard, "ha_server_password_key", "x"));
    }

    @Test
    public void webUiShowsTheServerFrontendSwipesTabsAndRefreshes() throws Exception {
        // Turns on the web UI and pull-to-refresh, with startup page "1", which the first load is
        // expected to put at the end of the URL as /lovelace/1.
        Utils.setSharedBooleanValue(ArielaHost.app(), "settings_webui", true);
        Utils.setSharedBooleanValue(ArielaHost.app(), "settings_scroll_refresh_webui", true);
        Utils.setSharedValue(ArielaHost.app(), "setting_webui_startup_page", "1");
        launch();
        WebUiFragment[] page = new WebUiFragment[1];
        // Waits until both the fragment and its view exist before the WebView inside it is looked
        // up.
        assertTrue(ArielaHost.idleUntil(() -> (page[0] = webUi()) != null && page[0].getView() != null, 10000));
        HassWebView web = page[0].getView().findViewById(R.id.webview);
        assertEquals(server.getUrl() + "/lovelace/1", shadowOf(web).getLastLoadedUrl());

        // a swipe moves within the views of the config the page asked for
        assertTrue(ArielaHost.settle(10000));
        // A right-to-left swipe across the activity is expected to evaluate a script containing
        // "(1);".
        swipe(300, 400, 50, 400);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("(1);"));
        // a fling up or down scrolls the page and stays on its tab
        swipe(200, 700, 200, 100);
        // The last evaluated script is still the "(1);" one.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("(1);"));
        // The left-to-right swipe is expected to produce a script containing "(0);".
        swipe(50, 400, 300, 400);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("(0);"));

        SwipeRefreshLayout refresh = page[0].getView().findViewById(R.id.refresh_Layout);
        // The reload count before the pull, so the pull's effect can be checked as exactly one
        // more reload.
        int reloads = shadowOf(web).getReloadInvocations();
        long now = SystemClock.uptimeMillis();
        // A drag straight down at x = 200, from y = 100 to y = 900, sent to the SwipeRefreshLayout
        // with 20 ms between events.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 120},
                {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now += 20, move[0], 200, move[1], 0));
        }
        // The drag alone puts the layout into the refreshing state.
        assertTrue(refresh.isRefreshing());
        // The pull ends in the layout's own animation, which calls the page's listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // One call to the page's listener gives exactly one more WebView reload.
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        // the server's dashboard changes: a new page takes this one's place, and this one stops listening
        server.fireEvent("lovelace_updated", null);
        // Waits for a WebUiFragment that is a different object from the old page.
        assertTrue(ArielaHost.idleUntil(() -> webUi() != null && webUi() != page[0], 10000));
        // Reads ServiceClient's private mCallbacks list by reflection to check that the replaced
        // page is no longer registered.
        Field listeners = ServiceClient.class.getDeclaredField("mCallbacks");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(ServiceClient.getInstance(dashboard))).contains(page[0]));
    }

    @Test
    public void dashboardsListSwitchesAndSetsTheDefault() throws Exception {
        launch();
        tabs(3);
        // Chooses "switch only" in the dashboards list, which changes the shown dashboard without
        // storing it as the default.
        pickDashboard("Garden dashboard", R.string.switch_only_text);
        // the home view has an "Outside" too: the garden's page is known once its config is in
        assertTrue(ArielaHost.settle(10000));
        assertTrue(ArielaHost.idleUntil(() -> pageTexts().contains("Outside"), 10000));
        // The tab strip is expected to be hidden while the garden dashboard is shown.
        assertEquals(View.GONE, dashboard.findViewById(R.id.tabsLayout).getVisibility());
        // The read default equals the expected value, so this passes whether the key is unset or
        // holds "default_view". Either way, nothing else was stored.
        assertEquals("default_view", Utils.getSharedStringValue(dashboard, "setting_default_dashboard", "default_view"));

        pickDashboard("Garden dashboard", R.string.switch_setdefault_text);
        // "Set as default" stores the dashboard's url path. The server must also have received a
        // lovelace/config request for that url_path.
        assertEquals("dashboard-garden", Utils.getSharedStringValue(dashboard, "setting_default_dashboard", ""));
        assertTrue(server.getReceivedWsMessages("lovelace/config").stream()
                .anyMatch(m -> "dashboard-garden".equals(m.optString("url_path"))));
    }

    @Test
    public void viewEditorChangesTitleIconAndBadgesOrDeletesTheView() throws Exception {
        launch();
        RecyclerView tabs = tabs(3);
        // A long click on the first tab opens the view editor. Its title field fills in
        // asynchronously, so the test waits for "Home".
        tabs.getChildAt(0).findViewById(R.id.parent).performLongClick();
        LovelaceViewEditorDialog editor = (LovelaceViewEditorDialog) ShadowDialog.getLatestDialog();
        EditText title = editor.findViewById(R.id.editTitle);
        assertTrue(ArielaHost.idleUntil(() -> "Home".equals(title.getText().toString()), 5000));
        title.setText("Living");
        ((EditText) editor.findViewById(R.id.editIcon)).setText("");
        // Opens the badges section and its add dialog, which lists the entities in a ListView.
        editor.findViewById(R.id.btnBadges).performClick();
        editor.findViewById(R.id.addButton).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView entities = chooser.findViewById(R.id.listView);
        // Lays out the ListView's rows, so row() can find the "Coffee Maker" child.
        shadowOf(entities).populateItems();
        View coffee = row(entities, "Coffee Maker");
        coffee.findViewById(R.id.parent).performClick();
        editor.findViewById(R.id.btnSave).performClick();

        // Saving is expected to send exactly one lovelace/config/save. The stored view 0 then has
        // the new title, an empty icon and a badge for switch.coffee_maker.
        assertTrue(ArielaHost.idleUntil(() -> server.getReceivedWsMessages("lovelace/config/save").size() == 1, 5000));
        JSONObject home = server.getLovelaceConfig().getJSONArray("views").getJSONObject(0);
        assertEquals("Living", home.getString("title"));
        assertEquals("", home.getString("icon"));
        assertTrue(home.getJSONArray("badges").toString().contains("switch.coffee_maker"));
        // The tab label is expected in upper case after the save.
        assertTrue(ArielaHost.idleUntil(() -> texts(tabs).contains("LIVING"), 10000));

        // Selects the third tab, then opens the editor from the menu, which is expected to edit
        // that view ("Garden").
        tabs(3).getChildAt(2).findViewById(R.id.parent).performClick();
        ArielaHost.idle(500);
        shadowOf(dashboard).clickMenuItem(R.id.action_edit_view);
        editor = (LovelaceViewEditorDialog) ShadowDialog.getLatestDialog();
        EditText gardenTitle = editor.findViewById(R.id.editTitle);
        assertTrue(ArielaHost.idleUntil(() -> "Garden".equals(gardenTitle.getText().toString()), 5000));
        editor.findViewById(R.id.deleteButton).performClick();
        // Deleting sends the second save and leaves two views in the server's config and two tabs.
        assertTrue(ArielaHost.idleUntil(() -> server.getReceivedWsMessages("lovelace/config/save").size() == 2, 5000));
        assertEquals(2, server.getLovelaceConfig().getJSONArray("views").length());
        tabs(2);
    }

    @Test
    public void quickLaunchSheetTogglesAndShowsInfoOfTheEntitiesNotExcluded() throws Exception {
        // Lists light.kitchen and sun.sun in the quick-launch setting. The sheet below is expected
        // to show neither of them.
        Utils.setSharedValue(ArielaHost.app(), "setting_app_quick_launch_items",
                new JSONArray(Arrays.asList("light.kitchen", "sun.sun")).toString());
        launch();
        tabs(3);
        Activity sheet = ArielaHost.launch(BottomControlsActivity.class);
        RecyclerView grid = sheet.findViewById(R.id.rvEntities);
        // Waits for the grid to have an adapter and more than ten laid-out rows before reading
        // their texts.
        assertTrue(ArielaHost.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 10, 10000));
        List<String> shown = texts(grid);
        assertTrue(shown.contains("Coffee Maker"));
        assertFalse(shown.contains("Kitchen"));
        assertFalse(shown.contains("Sun"));
        // "Security" is expected to be absent as well, though it is not in the setting.
        assertFalse(shown.contains("Security"));

        // A click on the Coffee Maker row must cause exactly one switch.turn_on call on the
        // server, and a long click on another row opens a GenericInfoDialog.
        row(grid, "Coffee Maker").findViewById(R.id.parent).performClick();
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("switch", "turn_on") == 1, 5000));
        row(grid, "Outside Temperature").findViewById(R.id.parent).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GenericInfoDialog);
    }

    @Test
    public void recognisedSpeechReachesTheSpeechSensor() throws Exception {
        // Turns on the same sensor id in both active-sensor settings.
        Utils.setSharedValue(ArielaHost.app(), "setting_active_main_sensors", "[\"27\"]");
        Utils.setSharedValue(ArielaHost.app(), "setting_active_mobile_app_sensors", "[\"27\"]");
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "org.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registers an activity for ACTION_RECOGNIZE_SPEECH, so the speech intent has something to
        // resolve to in Robolectric's package manager.
        shadowOf(ArielaHost.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        launch();
        tabs(3);
        shadowOf(dashboard).clickMenuItem(R.id.action_voice_recognition);
        Intent asked = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("lights on", "night sun")));
        // Hands back two recognition results as if the recognizer had finished. The first one must
        // then appear in an update_sensor_states webhook body on the server.
        shadowOf(dashboard).receiveResult(asked, Activity.RESULT_OK, said);
        assertTrue(ArielaHost.idleUntil(() -> server.getWebhookBodies("update_sensor_states").toString()
                .contains("lights on"), 10000));
    }

    // ---- helpers

    private void launch() {
        // setup() drives the new activity through creation to a resumed, visible state.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = controller.get();
    }

    /** The tab strip once it shows this many tabs, with the app at rest. */
    private RecyclerView tabs(int count) {
        // Waits until the adapter and the laid-out children both number `count`. It then waits for
        // the app to settle and checks again, so a count that is passed through on the way to
        // another one fails.
        RecyclerView tabs = dashboard.findViewById(R.id.tabsRecycle);
        BooleanSupplier shown = () -> tabs.getAdapter() != null
                && tabs.getAdapter().getItemCount() == count && tabs.getChildCount() == count;
        assertTrue("tabs " + count, ArielaHost.idleUntil(shown, 10000) && ArielaHost.settle(10000)
                && ArielaHost.idleUntil(shown, 10000));
        return tabs;
    }

    /** The texts of the dashboard page on screen. */
    private List<String> pageTexts() {
        // Returns the texts of the first resumed fragment that has a view, or an empty list when
        // there is none.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed() && fragment.getView() != null) {
                return texts(fragment.getView());
            }
        }
        return new ArrayList<>();
    }

    private WebUiFragment webUi() {
        // Returns the first WebUiFragment in the manager, or null if there is none.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebUiFragment) {
                return (WebUiFragment) fragment;
            }
        }
        return null;
    }

    private void drawer(int item) {
        // Clears the recorded dialogs first, so ShadowDialog.getLatestDialog afterwards finds only
        // a dialog opened by this item. The item's action is then run on the menu directly,
        // without opening the drawer.
        ShadowDialog.reset();
        NavigationView navigation = dashboard.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        ArielaHost.idle(50);
    }

    private Intent started() {
        ArielaHost.idle(50);
        // Takes the next started intent off Robolectric's queue, so consecutive calls see
        // consecutive starts. A null intent fails the test.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Picks a dashboard in the list that the drawer opens, with one of the dialog's buttons. */
    private void pickDashboard(String name, int button) throws Exception {
        drawer(R.id.nav_dashboards);
        // Launches the list screen from the intent the drawer started, since under Robolectric it
        // does not start on its own. The list is expected to hold two dashboards.
        Intent list = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        Activity dashboards = ArielaHost.launch(BaseFragmentActivity.class, list);
        ListView items = dashboards.findViewById(R.id.list);
        assertTrue(ArielaHost.idleUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2, 5000));
        shadowOf(items).populateItems();
        row(items, name).findViewById(R.id.list_item_holder).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        String label = dashboard.getString(button);
        // Finds the dialog's button by its label text, compared ignoring case.
        findText(choice.getWindow().getDecorView(), label).performClick();
        assertTrue(dashboards.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dashboards).getResultCode());
        // Passes the list's result to the dashboard by hand, which is how the chosen dashboard
        // reaches it in this test.
        shadowOf(dashboard).receiveResult(list, Activity.RESULT_OK, null);
    }

    private void swipe(float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // Down, a move through the midpoint and up, 20 ms apart, dispatched to the activity as a
        // whole. A 50 ms idle follows so the gesture's effects run.
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2,
                (fromY + toY) / 2, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        ArielaHost.idle(50);
    }

    private String badge() throws Exception {
        // The notifications icon is a LayerDrawable. The badge text is the private mCount field of
        // its count layer, read by reflection.
        LayerDrawable icon = (LayerDrawable) ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_notifications).getIcon();
        CountDrawable count = (CountDrawable) icon.findDrawableByLayerId(R.id.ic_group_count);
        Field field = CountDrawable.class.getDeclaredField("mCount");
        field.setAccessible(true);
        return (String) field.get(count);
    }

    private static View row(ViewGroup list, String text) {
        // Returns the first direct child with the text anywhere in its subtree, and fails the test
        // when there is none.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with all of its children. Collection is
        // depth-first and keeps only non-empty texts.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself first and returns the first match, or
        // null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // The text is compared ignoring case. The search is depth-first, and the first match wins.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
