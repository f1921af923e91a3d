/*
 * The host's part of running the app under Robolectric, which stands in for Android here: it hands
 * ArielaService's binder to the app's bindService calls as the system would, runs the main looper
 * while the app's network threads work, builds the activities the app starts, and reads what a
 * screen shows. Used by the README's start (ArielaStart) and by the tests. Not part of the app.
 */
package com.zenmedor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.wearable.Wearable;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.HassWebSocket;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class ArielaHost {

    /** The example home that stubs/server ships. */
    public static final File EXAMPLE = new File("stubs/server/example");
    public static final String TOKEN = "stub-token";

    private static ServiceController<ArielaService> sService;

    private ArielaHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The example server, started on a loopback port; icons are asked of it too, as this machine
     * reaches no icon site.
     */
    public static HassServerStub exampleServer() throws Exception {
        HassServerStub server = HassServerStub.example(EXAMPLE);
        server.start();
        System.setProperty("ariela.mdi.url", server.getUrl() + "/local/mdi/");
        return server;
    }

    /**
     * A new run: the app's static singletons and the stand-ins' process-wide state of an earlier
     * run in this JVM are dropped, unbinding works as on a device, and the permissions the app asks
     * for count as granted, as a user who accepted them.
     */
    public static void reset() throws Exception {
        if (Boolean.getBoolean("ariela.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        stopService();
        setStatic("com.zenmedor.arielacore.service.ServiceClient", "sServiceClient", null);
        setStatic("com.zenmedor.arielacore.api.icons.ImageUtils", "sInstance", null);
        setStatic("com.zenmedor.arielacore.common.Utils", "sDBSettings", null);
        Utils.DEBUG = false;
        // an earlier run's server is gone (its port may serve another run now)
        System.clearProperty("ariela.mdi.url");
        BillingClient.clearTestPurchases();
        Wearable.setConnectedNodes(null);
        Wearable.clearSentMessages();
        // Android calls onServiceDisconnected only when the service's process dies, never on unbind.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CAMERA);
    }

    /** Stores the server the way the setup screens store it when no home Wi-Fi is given. */
    public static void configure(Context context, String url, String secret, boolean token) {
        Utils.setSharedValue(context, "ha_server_key", url);
        Utils.setSharedValue(context, "ha_server_external_key", url);
        Utils.setSharedValue(context, "ha_server_password_key", secret);
        Utils.setSharedBooleanValue(context, "has_server_token_access", token);
        Utils.setSharedBooleanValue(context, "ha_server_temporary_key", false);
    }

    /**
     * Creates ArielaService as the system does on the first bindService, and hands its binder to
     * every bindService the app makes from now on.
     */
    public static ArielaService hostService() {
        if (sService == null) {
            Application app = app();
            sService = Robolectric.buildService(ArielaService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ArielaService.class),
                    sService.get().onBind(new Intent(app, ArielaService.class)));
        }
        return sService.get();
    }

    /**
     * Ends the service as the system does, once its clients have gone (a bound service is not
     * destroyed before): its listeners are dropped first, so what its threads still report (the
     * socket's close, say) reaches no screen of this run, nor the main looper of the next one.
     */
    public static void stopService() {
        if (sService != null) {
            ServiceController<ArielaService> service = sService;
            sService = null;
            try {
                List<?> callbacks = (List<?>) get(service.get(), "mCallbacks");
                synchronized (callbacks) {
                    callbacks.clear();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            service.destroy();
        }
    }

    /** Runs the main looper, as time passes, until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * The broadcasts of the action sent from now on, as a receiver registered here gets them: on
     * the main looper that idleUntil drives, so reading the list never meets the app's worker
     * thread adding to it, as reading Robolectric's list of sent broadcasts can.
     */
    public static List<Intent> receive(String action) {
        List<Intent> received = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    public static void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    /**
     * Runs the main looper until the app is at rest: the service is signed in and has its
     * entities, every WebSocket request it sent with a listener has its reply, each reply's
     * listener has run on the service's worker thread, the service's callbacks have returned, and
     * the main looper has run what they posted (the dashboard's pages built from the Lovelace
     * config, say), twice in a row with no new request sent and nothing new to run. A test
     * changes the server's state only after the start has settled: the app applies events on the
     * socket's reader thread but replies on the worker thread, so a get_states reply still on its
     * way there would put back the states older than the event. False after the timeout.
     */
    public static boolean settle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        while (quiet < 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet = atRest() ? quiet + 1 : 0;
            if (quiet < 2 && System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    /**
     * Waits (as idleUntil) until the app's copy of the entity is the server's latest state of it
     * (same last_updated; both absent counts too), then until the service's callbacks that carried
     * it have returned and the main looper has run what they posted, so the screens show it.
     */
    public static boolean awaitEntity(HassServerStub server, String entityId, long timeoutMs) {
        boolean same = idleUntil(() -> {
            ServiceClient client = ServiceClient.getInstance(null);
            Entity entity = client == null ? null : client.getEntityById(entityId);
            JSONObject state = server.getState(entityId);
            return client != null && (entity == null ? state == null
                    : state != null && Objects.equals(entity.last_updated, state.optString("last_updated")));
        }, timeoutMs);
        if (same) {
            callbacksReturned();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return same;
    }

    /** One look at the service: true when nothing it started is still under way. */
    private static boolean atRest() {
        try {
            Object socket = sService == null ? null : get(get(sService.get(), "mStateMachine"), "mWebsocket");
            if (!(socket instanceof HassWebSocket) || ((HassWebSocket) socket).getAuthState() != 2) {
                return false;
            }
            Map<?, ?> entities = (Map<?, ?>) get(socket, "mEntityMap");
            Map<?, ?> requests = (Map<?, ?>) get(socket, "mRequests");
            AtomicInteger lastId = (AtomicInteger) get(socket, "mLastId");
            int sent = lastId.get();
            synchronized (entities) {
                if (entities.isEmpty()) {
                    return false;
                }
            }
            synchronized (requests) {
                if (!requests.isEmpty()) {
                    return false;
                }
            }
            // a reply's listener is posted to the worker before its id leaves mRequests: a marker
            // posted now runs after the listeners of every reply read
            CountDownLatch worker = new CountDownLatch(1);
            if (((android.os.Handler) get(socket, "mHandler")).post(worker::countDown)
                    && !worker.await(2, TimeUnit.SECONDS)) {
                return false;
            }
            callbacksReturned();
            // what they posted is run now; the next pass's time step then draws a frame of it
            boolean nothingPosted = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (requests) {
                return nothingPosted && requests.isEmpty() && lastId.get() == sent;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The service calls its listeners (ServiceClient's among them) under the lock of its list:
     * once the lock is free, every call begun before has returned and posted its work.
     */
    private static void callbacksReturned() {
        if (sService == null) {
            return;
        }
        try {
            Object callbacks = get(sService.get(), "mCallbacks");
            synchronized (callbacks) {
                // taken only once the calls under way have returned
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app(), activity));
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        return controller.get();
    }

    /** Builds the next activity that the given one started, as the system would; null if none. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees: the activity's visible text views, then those of its open dialogs. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The value of a field declared by the object's class or one of its superclasses. */
    private static Object get(Object object, String name) throws ReflectiveOperationException {
        if (object == null) {
            return null;
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
