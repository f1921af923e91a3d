/*
 * Checks that the widgets updater broadcasts an entity's new value only to sensor widgets bound to
 * it. A widget is created through the shadow AppWidgetManager with its entity in the options, and
 * broadcasts are captured from before the connect. A state change on the stub server must come
 * back as an update carrying the name, the formatted value and the widget's component.
 */
package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.zenmedor.ariela.widgets.SensorWidget;
import com.zenmedor.host.ArielaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Addon 2: the widgets updater tells the sensor widgets of their entity's new value.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonsWidgetsTest extends AddonsTestBase {

    /**
     * Filled on the main looper by the receiver from ArielaHost.receive, so it is read only
     * between idles.
     */
    private List<Intent> sent;

    private int widget(String entityId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creates a SensorWidget instance with its layout and returns its id, under which the
        // options below are stored.
        int id = shadowOf(manager).createWidget(SensorWidget.class, com.zenmedor.ariela.R.layout.widget_sensor);
        // as AddWidgetActivity stores the chosen entity
        Bundle options = new Bundle();
        options.putString("extra_item_id", entityId);
        options.putInt("extra_item_text_size", 14);
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    private List<Intent> updates(String entityId) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : sent) {
            if (entityId.equals(intent.getStringExtra("extra_item_id"))) {
                list.add(intent);
            }
        }
        return list;
    }

    @Test
    public void changedEntityOfAWidgetIsBroadcastToTheWidget() {
        // Registered before the widget and the connect, so the first update is captured too.
        sent = ArielaHost.receive(SensorWidget.WIDGET_SENSOR_COMPONENT_UPDATE);
        widget("sensor.outside_temperature");
        connect();
        // Waiting for the first update before the change keeps the 15.3 update apart from the
        // initial value.
        assertTrue(ArielaHost.idleUntil(() -> !updates("sensor.outside_temperature").isEmpty(), 5000));
        server.setState("sensor.outside_temperature", "15.3");
        Intent[] update = new Intent[1];
        assertTrue(ArielaHost.idleUntil(() -> {
            for (Intent intent : updates("sensor.outside_temperature")) {
                // The value carries the entity's unit, so 15.3 arrives as 15.3 °C.
                if ("15.3 °C".equals(intent.getStringExtra("extra_item_value"))) {
                    update[0] = intent;
                }
            }
            return update[0] != null;
        }, 5000));
        assertEquals("Outside Temperature", update[0].getStringExtra("extra_item_name"));
        assertEquals("com.zenmedor.ariela.widgets.SensorWidget", update[0].getComponent().getClassName());
        // entities no widget shows are not sent
        server.setState("light.kitchen", "on");
        // The check is for an absence, so it uses a fixed wait instead of a condition.
        ArielaHost.idle(500);
        assertTrue(updates("light.kitchen").isEmpty());
    }
}
