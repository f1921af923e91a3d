/*
 * Checks the addon's ongoing status notification against the stub server. The stored entity list
 * fills the slots of the big view, and the collapsed view shows the connection state. A tap on a
 * slot changes that entity on the server. Each check inflates the posted RemoteViews again, so it
 * reads the notification as it was last posted.
 */
package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenmedor.arielacore.R;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.host.ArielaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Addon 4: the status notification with the connection state and the entity slots of
 * setting_notification_entities.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonsNotificationTest extends AddonsTestBase {

    /**
     * Null until the addon has posted under this id, which is why the waits test for null before
     * inflating.
     */
    private Notification posted() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(16661);
    }

    private View big() {
        // Inflating into a throwaway FrameLayout gives a plain view tree to query by id; it throws
        // while nothing is posted.
        return posted().bigContentView.apply(app, new FrameLayout(app));
    }

    /** The collapsed view's line; null while the notification is being posted again. */
    private String state() {
        Notification n = posted();
        return n == null ? null : ((TextView) n.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.textView)).getText().toString();
    }

    private String slot(View big, int id) {
        return ((TextView) big.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheChosenEntitiesAndTheConnectionState() {
        // Two ids are chosen, so two slots fill and the third stays hidden.
        Utils.setSharedValue(app, "setting_notification_entities", "[\"light.living_room\",\"switch.coffee_maker\"]");
        connect();
        // The wait is on the second name rather than on the post alone, so the asserts below run
        // against a notification already filled from the entities.
        assertTrue(ArielaHost.idleUntil(() -> posted() != null && "Coffee Maker".equals(slot(big(), R.id.entity2Name)), 5000));
        View big = big();
        assertEquals(View.VISIBLE, big.findViewById(R.id.content).getVisibility());
        assertEquals("Living Room", slot(big, R.id.entity1Name));
        assertEquals("Coffee Maker", slot(big, R.id.entity2Name));
        assertEquals(View.GONE, big.findViewById(R.id.entity3).getVisibility());
        assertEquals("Connected", state());
        assertTrue((posted().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Cutting the stub's sockets alone must turn the collapsed line to Disconnected; the test
        // does nothing else to the app.
        server.dropConnections();
        assertTrue(ArielaHost.idleUntil(() -> "Disconnected".equals(state()), 5000));
    }

    @Test
    public void slotTapTogglesThroughBootReceiverAndTheSlotFollowsItsValue() throws Exception {
        // With values shown, the first slot's name view carries the entity's state: off before the
        // tap and on after it.
        Utils.setSharedBooleanValue(app, "setting_notification_entity_value", true);
        Utils.setSharedValue(app, "setting_notification_entities", "[\"switch.coffee_maker\"]");
        connect();
        assertTrue(ArielaHost.idleUntil(() -> posted() != null && !slot(big(), R.id.entity1Name).isEmpty(), 5000));
        assertEquals("off", slot(big(), R.id.entity1Name));
        big().findViewById(R.id.entity1).performClick();
        assertTrue(ArielaHost.idleUntil(() -> "on".equals(slot(big(), R.id.entity1Name)), 5000));
        // The server's own state confirms that the tap reached it and was not only redrawn in the
        // notification.
        assertEquals("on", server.getState("switch.coffee_maker").getString("state"));
    }
}
