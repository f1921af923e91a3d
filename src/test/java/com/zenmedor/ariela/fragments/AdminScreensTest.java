/*
 * Opens server configuration from the dashboard drawer in a 411dp by 1200dp window, then works
 * through the admin screens it lists. Those screens are users, general, entity registry, error
 * log, MQTT, services and states. Each test taps a screen by its title, acts on it, and checks
 * both the screen's texts and what the stub server recorded or changed (WebSocket messages,
 * service calls, MQTT publishes, users and entity states). The helpers here add and delete users
 * through the sheet and list rows, look up user ids in the stub's user list, and pick spinner
 * items as a touch would.
 */
package com.zenmedor.ariela.fragments;

import static com.zenmedor.ariela.ScreensFromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Server configuration (drawer, fragment 1) and the admin screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class AdminScreensTest {
    private HassServerStub server;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        // Every test starts on the server configuration screen reached from the drawer.
        screen = drawer(dashboard(server), R.id.nav_server_config);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void usersListCreateAndDelete() throws Exception {
        // click comes from ScreensFromStart and taps the view with that text.
        click(screen, screen.getString(R.string.users_text));
        awaitText(screen, "Owner");
        ListView list = screen.findViewById(R.id.listviewUsers);

        // a field left empty is refused before anything is sent
        addUser("Guest", "", "secret");
        // The toast names the empty user name field, and the stub received no user-create message.
        assertEquals(screen.getString(R.string.user_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getReceivedWsMessages("config/auth/create").isEmpty());

        addUser("Guest", "guest", "secret");
        awaitText(screen, "Guest");
        // The first credentials message carries the username and password typed into the sheet,
        // and the user id the stub lists for Guest.
        JSONObject credentials = server.getReceivedWsMessages("config/auth_provider/homeassistant/create").get(0);
        assertEquals("guest", credentials.getString("username"));
        assertEquals("secret", credentials.getString("password"));
        assertEquals("User \"guest\" has been created", ShadowToast.getTextOfLatestToast());
        String guestId = userId(server.getUsers(), "Guest");
        assertEquals(guestId, credentials.getString("user_id"));

        deleteRow(list, "Guest");
        // The user is removed first from the server and then from the list; each wait allows 5000.
        assertTrue(ArielaHost.idleUntil(() -> userId(server.getUsers(), "Guest") == null, 5000));
        assertTrue(ArielaHost.idleUntil(() -> row(list, "Guest") == null, 5000));

        // the signed-in owner cannot delete themselves: the server refuses, the screen says so
        deleteRow(list, "Owner");
        assertTrue(ArielaHost.idleUntil(() -> screen.getString(R.string.unable_to_delete_own_account)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the refusal, the owner is still on the server and still in the list.
        assertNotNull(userId(server.getUsers(), "Owner"));
        assertNotNull(row(list, "Owner"));
    }

    /**
     * Opens the add-user sheet with the floating button and fills its three fields; an empty
     * string leaves that field empty. The idle lets the sheet show. The sheet's title is found,
     * and getRootView reaches the root of the sheet's window, where the fields are. Create is then
     * tapped by its text.
     */
    private void addUser(String name, String userName, String password) {
        screen.findViewById(R.id.fab).performClick();
        ArielaHost.idle(200);
        View sheet = find(screen, screen.getString(R.string.add_user)).getRootView();
        ((EditText) sheet.findViewById(R.id.editName)).setText(name);
        ((EditText) sheet.findViewById(R.id.editUserName)).setText(userName);
        ((EditText) sheet.findViewById(R.id.editPassword)).setText(password);
        click(screen, screen.getString(R.string.create_text));
    }

    /**
     * Tapping a row opens its actions; after a short idle, Delete is tapped by its text.
     */
    private void deleteRow(ListView list, String name) {
        row(list, name).findViewById(R.id.configParent).performClick();
        ArielaHost.idle(100);
        click(screen, screen.getString(R.string.delete_text));
    }

    /**
     * Linear scan of the stub's users for the first entry whose name equals the given one. It
     * returns that entry's id (optString gives "" if it has none), or null when no name matches.
     */
    private static String userId(JSONArray users, String name) {
        for (int i = 0; i < users.length(); i++) {
            if (name.equals(users.optJSONObject(i).optString("name"))) {
                return users.optJSONObject(i).optString("id");
            }
        }
        return null;
    }

    @Test
    public void generalCheckConfigReloadRestartStop() throws Exception {
        click(screen, screen.getString(R.string.general_text));
        TextView result = screen.findViewById(R.id.configResultView);
        TextView errors = screen.findViewById(R.id.configMessageView);
        click(screen, "Check configuration");
        awaitText(screen, screen.getString(R.string.config_valid_text));
        assertEquals(View.GONE, errors.getVisibility());

        // Check errors are set on the stub between the two checks, so the second result turns
        // invalid and shows the error text.
        server.setConfigCheckErrors("Invalid config for [light]: required key not provided");
        click(screen, "Check configuration");
        awaitText(screen, screen.getString(R.string.config_invalid_text));
        assertEquals("Invalid config for [light]: required key not provided", errors.getText().toString());
        assertEquals(View.VISIBLE, result.getVisibility());

        // Each row holds a button's label, then the domain and service its tap should call. The
        // wait requires exactly one recorded call for that pair, followed by the confirmation
        // toast.
        String[][] buttons = {{"Reload groups", "group", "reload"}, {"Reload core", "homeassistant", "reload_core_config"},
                {"Reload automations", "automation", "reload"}, {"Reload scripts", "script", "reload"},
                {"Restart", "homeassistant", "restart"}, {"Stop", "homeassistant", "stop"}};
        for (String[] button : buttons) {
            click(screen, button[0]);
            assertTrue(button[0], ArielaHost.idleUntil(() -> server.countServiceCalls(button[1], button[2]) == 1, 5000));
            assertEquals(screen.getString(R.string.service_has_been_called), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void entityRegistryListAndInfoDialog() throws Exception {
        click(screen, screen.getString(R.string.entity_registry_text));
        awaitText(screen, "sensor.outside_temperature");
        ListView list = screen.findViewById(R.id.listviewUsers);
        View row = row(list, "sensor.outside_temperature");
        assertEquals("Outside Temperature", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("demo", ((TextView) row.findViewById(R.id.platformTextView)).getText().toString());
        row.findViewById(R.id.configParent).performClick();
        // Waits for the info dialog to be created and showing.
        assertTrue(ArielaHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = ArielaHost.screenTexts(screen);
        // the dialog's texts follow the screen's: the entity's name and its state
        assertEquals(Arrays.asList("Outside Temperature", "14.2 °C"),
                Arrays.asList(texts.get(texts.size() - 3), texts.get(texts.size() - 1)));
    }

    @Test
    public void errorLogShowsServerLines() throws Exception {
        click(screen, screen.getString(R.string.error_log));
        // Waiting for the message line shows the log has loaded; the level and the source path are
        // listed as separate texts.
        awaitText(screen, "Error while fetching weather data: timeout");
        List<String> texts = ArielaHost.screenTexts(screen);
        assertTrue(texts.contains("WARNING"));
        assertTrue(texts.contains("components/weather/__init__.py"));
        assertTrue(texts.contains("Setup of platform example is taking over 10 seconds."));
    }

    @Test
    public void mqttPublishReachesServer() throws Exception {
        click(screen, screen.getString(R.string.mqtt_string));
        ((EditText) screen.findViewById(R.id.editTopic)).setText("home/test");
        click(screen, "Publish");
        // an empty payload sends nothing
        ArielaHost.idle(300);
        assertTrue(server.getMqttPublishes().isEmpty());
        ((EditText) screen.findViewById(R.id.editPayload)).setText("{\"on\":true}");
        click(screen, "Publish");
        assertTrue(ArielaHost.idleUntil(() -> server.getMqttPublishes().size() == 1, 5000));
        JSONObject publish = server.getMqttPublishes().get(0);
        assertEquals("home/test", publish.getString("topic"));
        assertEquals("{\"on\":true}", publish.getString("payload"));
        // The publish carries only the topic and the payload, with no entity_id.
        assertFalse(publish.has("entity_id"));
    }

    @Test
    public void servicesListAndCallWithTypedData() throws Exception {
        click(screen, screen.getString(R.string.services_text));
        Spinner spinner = screen.findViewById(R.id.servicesSpinner);
        assertTrue(ArielaHost.idleUntil(() -> spinner.getAdapter() != null, 5000));
        // The item must be in the spinner at a position after 0.
        int index = indexOf(spinner, "light.turn_on");
        assertTrue(index > 0);
        choose(spinner, index);
        ((EditText) screen.findViewById(R.id.editServiceData)).setText("{\"entity_id\":\"light.kitchen\",\"brightness\":120}");
        screen.findViewById(R.id.btnCallService).performClick();
        // The stub changing light.kitchen to on shows the call arrived; the last recorded call is
        // then checked for its domain, service and typed data.
        assertTrue(ArielaHost.idleUntil(() -> "on".equals(server.getState("light.kitchen").optString("state")), 5000));
        JSONObject call = server.getServiceCalls().get(server.getServiceCalls().size() - 1);
        assertEquals("light", call.getString("domain"));
        assertEquals("turn_on", call.getString("service"));
        assertEquals(120, call.getJSONObject("service_data").getInt("brightness"));
    }

    @Test
    public void statesSetsEntityStateAndAttributes() throws Exception {
        click(screen, screen.getString(R.string.states_text));
        Spinner spinner = screen.findViewById(R.id.entitiesSpinner);
        int index = indexOf(spinner, "sensor.outside_humidity");
        choose(spinner, index);
        EditText state = screen.findViewById(R.id.editState);
        EditText attributes = screen.findViewById(R.id.editAttributes);
        // choosing an entity fills in its current state and attributes
        assertEquals(server.getState("sensor.outside_humidity").getString("state"), state.getText().toString());
        assertEquals("Outside humidity", new JSONObject(attributes.getText().toString()).getString("friendly_name"));
        state.setText("64");
        attributes.setText("{\"unit_of_measurement\":\"%\",\"friendly_name\":\"Humidity outside\"}");
        screen.findViewById(R.id.btnSetState).performClick();
        // Waits for the new state on the server, then checks the attributes were replaced as well.
        assertTrue(ArielaHost.idleUntil(() -> "64".equals(server.getState("sensor.outside_humidity").optString("state")), 5000));
        assertEquals("Humidity outside", server.getState("sensor.outside_humidity").getJSONObject("attributes").getString("friendly_name"));
    }

    /**
     * Index of the first adapter item equal to the given string, or -1 if there is none.
     */
    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** A user's touch on the spinner, then the pick from its list. */
    private static void choose(Spinner spinner, int index) {
        long now = SystemClock.uptimeMillis();
        // A down event is dispatched before setSelection. recycle returns the event to the pool,
        // and the idle lets the selection's callbacks run.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        spinner.dispatchTouchEvent(down);
        down.recycle();
        spinner.setSelection(index);
        ArielaHost.idle(200);
    }
}
