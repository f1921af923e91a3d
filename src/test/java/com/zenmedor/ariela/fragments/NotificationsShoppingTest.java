/*
 * Checks two dashboard screens against the server stub on a 411x1200 dp configuration:
 * notifications, opened from the toolbar, and the shopping list, opened from the navigation
 * drawer. Each test acts through the UI, then polls both the stub's recorded state (service calls,
 * entity states, the shopping list JSON) and the rendered rows. Both are polled because the
 * screens update only after a server round trip. setUp only resets the host and starts the stub;
 * each test launches its own dashboard.
 */
package com.zenmedor.ariela.fragments;

import static com.zenmedor.ariela.ScreensFromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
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

/** Notifications (toolbar bell, fragment 2) and the shopping list (drawer, fragment 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class NotificationsShoppingTest {
    private HassServerStub server;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void notificationsListCreateAndDismiss() throws Exception {
        Activity screen = toolbar(dashboard(server), R.id.action_notifications);
        // Welcome is a notification that exists in the stub's example states.
        awaitText(screen, "Welcome");
        ListView list = screen.findViewById(R.id.notificationList);
        TextView message = row(list, "Welcome").findViewById(R.id.message);
        // the markdown body shows as text with the bold part styled
        assertEquals("The server stand-in is running. Open Developer tools to poke it.", message.getText().toString());
        Spanned spanned = (Spanned) message.getText();
        // Exactly one bold span covering only the phrase Developer tools pins down how the body
        // was converted.
        StyleSpan[] spans = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("Developer tools", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());

        createNotification(screen, "Door", "Front door *open*");
        awaitText(screen, "Door");
        // The newest recorded service call must be the create just sent, and it must pass the raw
        // markdown through unchanged.
        JSONObject created = server.getServiceCalls().get(server.getServiceCalls().size() - 1);
        assertEquals("persistent_notification", created.getString("domain"));
        assertEquals("create", created.getString("service"));
        assertEquals("Front door *open*", created.getJSONObject("service_data").getString("message"));
        // The row shows the same message rendered, with the asterisks removed.
        assertEquals("Front door open", ((TextView) row(list, "Door").findViewById(R.id.message)).getText().toString());

        // Dismissing must remove the entity at the stub and then the row, leaving the other
        // notification listed.
        row(list, "Welcome").findViewById(R.id.dismissBtn).performClick();
        assertTrue(ArielaHost.idleUntil(() -> server.getState("persistent_notification.welcome") == null, 5000));
        assertTrue(ArielaHost.idleUntil(() -> !ArielaHost.screenTexts(screen).contains("Welcome"), 5000));
        assertTrue(ArielaHost.screenTexts(screen).contains("Door"));
    }

    private void createNotification(Activity screen, String title, String body) {
        // The fab opens the create dialog. Its fields sit in the dialog's window, so they are
        // reached through the root view of the dialog's title text.
        screen.findViewById(R.id.fab).performClick();
        ArielaHost.idle(200);
        ((EditText) find(screen, screen.getString(R.string.create_notification)).getRootView().findViewById(R.id.editTitle)).setText(title);
        ((EditText) find(screen, screen.getString(R.string.create_notification)).getRootView().findViewById(R.id.editMessage)).setText(body);
        // Tapping the button labelled create_text submits both fields.
        click(screen, screen.getString(R.string.create_text));
    }

    @Test
    public void shoppingListAddCheckAndClear() throws Exception {
        // One open and one completed item, so both lists and the clear bar start out populated.
        server.addShoppingItem("Milk", false);
        server.addShoppingItem("Bread", true);
        // a dashboard reads at its start whether the server has the list, which the first one may
        // do before the server's components are known: the list is reached from the next one
        assertTrue(Utils.getSharedBooleanValue(dashboard(server), "SETTING_KEY_HAS_SHOPPING_LIST", false));
        // drawer taps the shopping list entry on the newly launched dashboard and returns the
        // screen it opens.
        Activity screen = drawer(ArielaHost.launch(DashboardActivity.class), R.id.nav_shopping_list);
        awaitText(screen, "Milk");
        ListView unchecked = screen.findViewById(R.id.listviewUnchecked);
        ListView checked = screen.findViewById(R.id.listviewChecked);
        assertNotNull(row(checked, "Bread"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clearLayout).getVisibility());

        ((EditText) screen.findViewById(R.id.editAddItem)).setText("Eggs");
        screen.findViewById(R.id.btnAdd).performClick();
        assertTrue(ArielaHost.idleUntil(() -> row(unchecked, "Eggs") != null, 5000));
        // The new item is appended at index 2, after Milk and Bread.
        assertEquals("Eggs", item(server.getShoppingList(), 2).getString("name"));

        ((CheckBox) row(unchecked, "Milk").findViewById(R.id.listItem)).setChecked(true);
        // Ticking the checkbox must mark the item complete at the stub, and then move the row from
        // the unchecked list to the checked one.
        assertTrue(ArielaHost.idleUntil(() -> item(server.getShoppingList(), 0).optBoolean("complete"), 5000));
        assertTrue(ArielaHost.idleUntil(() -> row(unchecked, "Milk") == null && row(checked, "Milk") != null, 5000));

        // Clear removes only completed items: of Milk, Bread and Eggs, only Eggs remains, the
        // checked list empties and the clear bar hides.
        screen.findViewById(R.id.btnClear).performClick();
        assertTrue(ArielaHost.idleUntil(() -> server.getShoppingList().length() == 1, 5000));
        assertEquals("Eggs", item(server.getShoppingList(), 0).getString("name"));
        assertTrue(ArielaHost.idleUntil(() -> checked.getChildCount() == 0, 5000));
        assertEquals(View.GONE, screen.findViewById(R.id.clearLayout).getVisibility());
        assertFalse(ArielaHost.screenTexts(screen).contains("Milk"));
    }

    private static JSONObject item(JSONArray list, int index) {
        // optJSONObject returns null instead of throwing when the index is past the end of the
        // list.
        return list.optJSONObject(index);
    }
}
