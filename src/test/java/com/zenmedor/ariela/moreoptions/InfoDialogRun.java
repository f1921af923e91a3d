/*
 * Base class for the info dialog tests. Before each test it resets the host, starts the example
 * server, configures the app with its URL and token, hosts the service and launches the splash
 * activity. It then waits for the next activity, for weather.home to load, and for the app to
 * settle. Subclasses use the dashboard and server fields with helpers for opening dialogs,
 * touching views, waiting for service calls and states, and reading visible text. stopApp stops
 * the service and the server after each test.
 */
package com.zenmedor.ariela.moreoptions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

/**
 * Shared run for the info dialog tests: the app started from its launcher activity against the
 * example server, with the dashboard shown and the entities loaded.
 */
abstract class InfoDialogRun {

    protected HassServerStub server;
    protected Activity dashboard;

    @Before
    public void startApp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        // A lambda cannot assign a local variable, so the followed activity is kept in a one-slot
        // array. Polling stops at the first non-null result of follow.
        Activity[] next = new Activity[1];
        assertTrue(ArielaHost.idleUntil(() -> (next[0] = ArielaHost.follow(splash)) != null, 10000));
        dashboard = next[0];
        // weather.home is the entity waited for before the tests start.
        assertTrue(ArielaHost.idleUntil(() -> entity("weather.home") != null, 10000));
        assertTrue(ArielaHost.settle(10000));
    }

    @After
    public void stopApp() {
        ArielaHost.stopService();
        server.stop();
    }

    protected Entity entity(String id) {
        // Reads the entity from the ServiceClient instance got with the dashboard. Callers check
        // it against null in their waits.
        return ServiceClient.getInstance(dashboard).getEntityById(id);
    }

    /** Opens the entity's dialog the way the cards and rows do. */
    @SuppressWarnings("unchecked")
    protected <T extends Dialog> T open(String id) {
        // The latest dialog before the call is kept so the assertion can tell a newly shown dialog
        // from an old one. The 100 ms idle lets the new one show. The cast to T is unchecked, so a
        // wrong T fails where the caller assigns it.
        Dialog before = ShadowDialog.getLatestDialog();
        AbstractInfoDialog.showInfoDialog(entity(id), dashboard);
        ArielaHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return (T) dialog;
    }

    protected static void click(Dialog dialog, int viewId) {
        View view = dialog.findViewById(viewId);
        assertNotNull(view);
        // A hidden view fails the test here instead of being clicked, which tests rely on to prove
        // a control is offered.
        assertTrue(view.isShown());
        view.performClick();
    }

    /** A finger put down at the first point, moved along the others and lifted at the last. */
    protected static void drag(View view, float... xy) {
        // xy holds x,y pairs, and all events share the down time. Each move is stamped 10 × its
        // array index later and the lift 10 × the array length later, so three points give times
        // 0, 20, 40 and 60 ms. A single pair gives a down and an up at one point: a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /** Waits until the server's state of the entity passes the check and the app holds it. */
    protected JSONObject awaitState(String id, Predicate<JSONObject> check) {
        // First the server's own state must pass the check, then the app must hold that state.
        // Both waits allow 8 s, and the returned state is read from the server again.
        assertTrue("state of " + id + ": " + server.getState(id),
                ArielaHost.idleUntil(() -> check.test(server.getState(id)), 8000));
        assertTrue("app's state of " + id, ArielaHost.awaitEntity(server, id, 8000));
        return server.getState(id);
    }

    /** Waits for the n-th call (1 = first) to domain.service and returns its service data. */
    protected JSONObject awaitCall(String domain, String service, int n) {
        // Calls are matched in recorded order and only for this domain and service. So n = 2
        // returns the second such call's service_data even if other calls came between, and the
        // failure message lists every call.
        assertTrue(domain + "." + service + " x" + n + " in " + server.getServiceCalls(),
                ArielaHost.idleUntil(() -> server.countServiceCalls(domain, service) >= n, 8000));
        int seen = 0;
        for (JSONObject call : server.getServiceCalls()) {
            if (domain.equals(call.optString("domain")) && service.equals(call.optString("service")) && ++seen == n) {
                return call.optJSONObject("service_data");
            }
        }
        throw new AssertionError();
    }

    protected static String attr(JSONObject state, String key) {
        // String.valueOf turns a missing attribute into "null", and numbers and booleans into
        // their text, so checks compare strings such as "false" or "0.35".
        return String.valueOf(state.optJSONObject("attributes").opt(key));
    }

    /** The visible texts of one dialog. */
    protected static List<String> texts(Dialog dialog) {
        List<String> out = new java.util.ArrayList<>();
        // Texts come in depth-first pre-order from the decor view, so the entries after a label
        // belong to the views laid out after it. The forecast test relies on this order.
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are invisible or gone are skipped along with their whole subtree, and empty
        // texts are not collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The view showing the text (exactly) in the tree, or null. */
    protected static View findText(View root, String text) {
        // Matching is exact and requires the view to be shown. The first match in depth-first
        // order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
