package com.zenmedor.ariela.fragments.setup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.host.ArielaHost;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Supplier;

/** What a person does on the setup screens: read, type, tap; shared by the setup tests. */
final class SetupScreens {

    private SetupScreens() {
    }

    static String text(int res) {
        return ArielaHost.app().getString(res);
    }

    /** Waits until the supplier gives a value, running the main looper meanwhile. */
    static <T> T await(Supplier<T> supplier, long ms) {
        Object[] out = new Object[1];
        assertTrue("timed out", ArielaHost.idleUntil(() -> (out[0] = supplier.get()) != null, ms));
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** The fragment on top of a BaseFragmentActivity, once it is the given class. */
    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        return await(() -> {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment f = fragments.get(i);
                if (!f.isHidden() && f.getView() != null) {
                    return type.isInstance(f) ? type.cast(f) : null;
                }
            }
            return null;
        }, 5000);
    }

    static void type(Fragment fragment, int id, String value) {
        TextView view = fragment.getView().findViewById(id);
        assertNotNull(view);
        view.setText(value);
    }

    static void tap(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        ArielaHost.idle(0);
    }

    /** The latest shown dialog once it shows the given text. */
    static Dialog dialogWith(String text, long ms) {
        return await(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Dialog d = dialogs.get(i);
                if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                    return d;
                }
            }
            return null;
        }, ms);
    }

    /** Taps the button with the given text in an open dialog. */
    static void tapDialogButton(String text) {
        Dialog dialog = dialogWith(text, 5000);
        View button = find(dialog.getWindow().getDecorView(), text);
        assertTrue(button instanceof Button);
        assertTrue(button.performClick());
        ArielaHost.idle(0);
    }

    static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The started activity the given one asks for, built as the system builds it. */
    static Activity next(Activity from, long ms) {
        return await(() -> ArielaHost.follow(from), ms);
    }

    /** Splash with nothing stored: its sheet's Configure opens the setup at the intro. */
    static BaseFragmentActivity openSetupFromSplash() {
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        dialogWith(text(R.string.server_not_configured_text), 5000);
        tapDialogButton(text(R.string.configure_text));
        Activity setup = next(splash, 5000);
        assertTrue(setup instanceof BaseFragmentActivity);
        return (BaseFragmentActivity) setup;
    }

    /**
     * Walks the setup from the intro to the credentials screen the short way: no location
     * permission, the given home Wi-Fi, no certificate, the given local address, no external one.
     */
    static CredentialsInputFragment toCredentials(BaseFragmentActivity setup, String wifi, String url) {
        tap(top(setup, IntroSetupFragment.class), R.id.nextBtn);
        tap(top(setup, LocationPermissionDialog.class), R.id.skipBtn);
        WifiNameFragment wifiName = top(setup, WifiNameFragment.class);
        type(wifiName, R.id.editWifiName, wifi);
        tap(wifiName, R.id.nextBtn);
        tapDialogButton(text(R.string.skip_text));
        tap(top(setup, DeviceNameSetupFragment.class), R.id.nextBtn);
        ServerLocalIPFragment local = top(setup, ServerLocalIPFragment.class);
        type(local, R.id.editLocalIP, url);
        tap(local, R.id.nextBtn);
        dialogWith(text(R.string.connection_local_ip_success_text_message), 10000);
        tapDialogButton(text(R.string.skip_text));
        return top(setup, CredentialsInputFragment.class);
    }
}
