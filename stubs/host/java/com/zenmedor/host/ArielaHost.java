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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.stubserver.HassServerStub;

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
     * A new run: the app's static singletons of an earlier run in this JVM are dropped, and the
     * permissions the app asks for count as granted, as a user who accepted them.
     */
    public static void reset() throws Exception {
        if (Boolean.getBoolean("ariela.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        stopService();
        setStatic("com.zenmedor.arielacore.service.ServiceClient", "sServiceClient", null);
        setStatic("com.zenmedor.arielacore.api.icons.ImageUtils", "sInstance", null);
        setStatic("com.zenmedor.arielacore.common.Utils", "sDBSettings", null);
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

    public static void stopService() {
        if (sService != null) {
            ServiceController<ArielaService> service = sService;
            sService = null;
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

    public static void idle(long ms) {
        idleUntil(() -> false, ms);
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
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(activity, intent);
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

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
