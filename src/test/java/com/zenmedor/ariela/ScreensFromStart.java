package com.zenmedor.ariela;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Runs the app from its start for the screen tests: splash, dashboard with the
 * entities loaded, then the drawer, the toolbar or the settings screen; finds and taps views by
 * their text as a user does.
 */
public final class ScreensFromStart {

    private ScreensFromStart() {
    }

    /** The splash with the server stored opens the dashboard; then its loads settle. */
    public static DashboardActivity dashboard(HassServerStub server) throws Exception {
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        Activity dashboard = await(() -> ArielaHost.follow(splash), 15000);
        assertTrue(ArielaHost.idleUntil(() -> ServiceClient.getInstance(null) != null
                && ServiceClient.getInstance(null).getEntityById("sun.sun") != null, 15000));
        assertTrue(ArielaHost.settle(10000));
        return (DashboardActivity) dashboard;
    }

    /** Taps the drawer entry and builds the screen it opens. */
    public static Activity drawer(DashboardActivity dashboard, int itemId) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        assertTrue("hidden drawer entry", nav.getMenu().findItem(itemId).isVisible());
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        return next(dashboard);
    }

    /** Taps the toolbar entry and builds the screen it opens. */
    public static Activity toolbar(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return next(activity);
    }

    /** The drawer's settings, then the settings button with the given title. */
    public static Activity fromSettings(DashboardActivity dashboard, int titleRes) {
        Activity settings = drawer(dashboard, R.id.nav_settings);
        click(settings, settings.getString(titleRes));
        return next(settings);
    }

    public static Activity next(Activity from) {
        Activity next = ArielaHost.follow(from);
        assertNotNull("no screen opened", next);
        ArielaHost.idle(200);
        return next;
    }

    public static <T> T await(Supplier<T> value, long ms) {
        Object[] box = new Object[1];
        assertTrue("timed out", ArielaHost.idleUntil(() -> (box[0] = value.get()) != null, ms));
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** Waits until the screen (with its dialogs) shows the text. */
    public static void awaitText(Activity activity, String text) {
        assertTrue("never shown: " + text + " in " + ArielaHost.screenTexts(activity),
                ArielaHost.idleUntil(() -> ArielaHost.screenTexts(activity).contains(text), 10000));
    }

    /** The shown view (activity, then open dialogs) whose text is the given one; null if none. */
    public static View find(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        for (View root : roots) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text, or the nearest clickable parent of it. */
    public static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("not shown: " + text + " in " + ArielaHost.screenTexts(activity), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        ArielaHost.idle(100);
    }

    /** The addon the running service holds under the id; null if none. */
    public static Object addon(int id) {
        try {
            Object service = ArielaHost.hostService();
            Field machine = service.getClass().getDeclaredField("mStateMachine");
            machine.setAccessible(true);
            Object stateMachine = machine.get(service);
            Field addons = stateMachine.getClass().getDeclaredField("mAddons");
            addons.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) addons.get(stateMachine);
            synchronized (map) {
                return map.get(id);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The row of the list that holds a view showing the text. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
