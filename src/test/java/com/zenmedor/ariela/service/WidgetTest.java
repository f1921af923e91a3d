/*
 * Tests SensorWidget through Robolectric's app-widget shadow against a stub server. setUp
 * configures the app, starts the hosted service and creates one widget instance whose id every
 * test uses. configure goes through the APPWIDGET_CONFIGURE screen as a user would: it waits for
 * the entity list, filters it, picks an entity and then a text size from a dialog. The tests then
 * read the views the shadow renders for that widget id, and they poll, since redraws follow server
 * state asynchronously. The tap test fires the click PendingIntent the widget registered and
 * checks the toggle on the stub.
 */
package com.zenmedor.ariela.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.ariela.widgets.AddWidgetActivity;
import com.zenmedor.ariela.widgets.SensorWidget;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The sensor widget as the launcher runs it: placed, configured through AddWidgetActivity
 * (APPWIDGET_CONFIGURE), redrawn on com.zenmedor.ariela.sensorupdate, tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private HassServerStub server;
    private Application app;
    /**
     * This Robolectric shadow creates widget instances and renders their RemoteViews into views
     * that can be queried.
     */
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        app = ArielaHost.app();
        ArielaHost.configure(app, server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget places a SensorWidget with the widget_sensor layout and returns the new
        // widget id.
        widgetId = widgets.createWidget(SensorWidget.class, R.layout.widget_sensor);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void configureListsFilteredEntitiesAndStoresChoice() {
        // Filters by camera, picks Front Door Camera and chooses text-size position 4.
        AddWidgetActivity config = configure("camera", "Front Door Camera", 4);

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result intent must carry the widget id, as launchers require before they keep a
        // configured widget; the -1 default makes a missing extra fail.
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The choice is kept in the widget's options bundle under extra_item_id,
        // extra_item_text_size and extra_item_name.
        Bundle options = AppWidgetManager.getInstance(app).getAppWidgetOptions(widgetId);
        assertEquals("camera.front_door", options.getString("extra_item_id"));
        assertEquals(4, options.getInt("extra_item_text_size"));
        assertEquals("Front Door Camera", options.getString("extra_item_name"));
        assertWidgetShows(R.id.valueView, "idle");
        assertEquals("Front Door Camera", widgetText(R.id.switchName));
        // getTextSize is in pixels, and dividing by scaledDensity gives sp, so size position 4
        // must show as 22 sp within 0.01.
        assertEquals(22f, ((TextView) widgetView(R.id.switchName)).getTextSize()
                / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // The icon arrives later than the text, so the test waits for the image to get a drawable.
        assertTrue(ArielaHost.idleUntil(() -> ((ImageView) widgetView(R.id.switchImgView)).getDrawable() != null, 10000));
    }

    @Test
    public void widgetFollowsServerState() {
        configure("outside", "Outside Temperature", 2);
        // The stub's starting value 14.2 is shown with its unit.
        assertWidgetShows(R.id.valueView, "14.2 °C");

        // The state changes only on the stub, and the widget must follow it without any action on
        // the device.
        server.setState("sensor.outside_temperature", "3.5");

        assertWidgetShows(R.id.valueView, "3.5 °C");
        assertEquals("Outside Temperature", widgetText(R.id.switchName));
    }

    @Test
    public void tapTogglesEntityThroughBootReceiver() throws Exception {
        configure("coffee", "Coffee Maker", 1);
        assertWidgetShows(R.id.valueView, "off");

        // the launcher sends the click PendingIntent that the widget registered
        PendingIntent click = PendingIntent.getBroadcast(app, 0, new Intent(app, BootReceiver.class)
                .setAction("switch.coffee_maker"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result shows that the widget registered a broadcast with request code 0, the
        // BootReceiver component and the entity id as its action.
        assertNotNull(click);
        click.send();

        assertWidgetShows(R.id.valueView, "on");
        // The tap must cause exactly one switch.toggle, after which the stub's state is on.
        assertEquals(1, server.countServiceCalls("switch", "toggle"));
        assertEquals("on", server.getState("switch.coffee_maker").getString("state"));
    }

    @Test
    public void configureWithoutWidgetIdCancels() {
        AddWidgetActivity config = ArielaHost.launch(AddWidgetActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));

        // Without EXTRA_APPWIDGET_ID the screen finishes at once with RESULT_CANCELED.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }

    /** The launcher opens the configuration screen of the new widget; the user filters and picks. */
    private AddWidgetActivity configure(String filter, String name, int textSize) {
        AddWidgetActivity config = ArielaHost.launch(AddWidgetActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ListView list = config.findViewById(R.id.listView);
        // The wait needs the list to be visible with more than ten entries, which shows the
        // entities have loaded.
        assertTrue(ArielaHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 10, 10000));
        // entities that come later list all again, so the user types once the start has settled
        assertTrue(ArielaHost.settle(10000));

        ((EditText) config.findViewById(R.id.searchView)).setText(filter);
        // The short idle lets the adapter apply the filter.
        ArielaHost.idle(100);
        List<String> names = new ArrayList<>();
        // Every entry left must contain the filter in its lower-cased friendly name. The filters
        // passed in are lower case, so for example "Outside Temperature" matches outside.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((com.zenmedor.arielacore.Entity) list.getItemAtPosition(i)).getFriendlyName());
            assertTrue(names.get(i).toLowerCase().contains(filter));
        }
        int position = names.indexOf(name);
        // The message of this assertion is the list of names, which shows what the filter left
        // when the wanted name is missing.
        assertTrue(names.toString(), position >= 0);
        // performItemClick needs a row view, and the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        // Picking an entity opens a dialog of text sizes; this is the latest dialog shown.
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // textSize is used as the list position in the dialog, not as a size in sp.
        sizes.getListView().performItemClick(null, textSize, textSize);
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the entity's icon link may come from the icon set first
        assertTrue(ArielaHost.idleUntil(config::isFinishing, 10000));
        return config;
    }

    private void assertWidgetShows(int id, String text) {
        // The result of the wait is ignored; the assertEquals that follows fails with the actual
        // text shown.
        ArielaHost.idleUntil(() -> text.equals(widgetText(id)), 10000);
        assertEquals(text, widgetText(id));
    }

    private View widgetView(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String widgetText(int id) {
        View view = widgetView(id);
        // A missing view fails here instead of as a NullPointerException on the cast.
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }
}
