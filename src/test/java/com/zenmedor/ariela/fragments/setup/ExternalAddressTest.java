/*
 * Tests the external-address screen opened from settings. setUp points the app at the stub and
 * empties the stored external address. A single test then tries an unreachable address, then a
 * working one, then clears the setting. openFromSettings taps the settings row and casts the next
 * started activity. connect types into the server field and taps connect, and the dialog helpers
 * wait up to 10 s for the outcome.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenmedor.ariela.ArielaExternalSetupActivity;
import com.zenmedor.ariela.ArielaSettingsActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalAddressTest {

    private HassServerStub server;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        // Each run starts with an empty external address, so the first assert proves a failed
        // check stores nothing.
        Utils.setSharedValue(ArielaHost.app(), "ha_server_external_key", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ArielaExternalSetupActivity openFromSettings() {
        Activity settings = ArielaHost.launch(ArielaSettingsActivity.class);
        assertTrue(find(settings.getWindow().getDecorView(), text(R.string.prefs_external_address)).performClick());
        return (ArielaExternalSetupActivity) next(settings, 5000);
    }

    private static void connect(Activity screen, String address) {
        android.widget.TextView field = screen.findViewById(R.id.editServer);
        field.setText(address);
        assertTrue(screen.findViewById(R.id.connectBtn).performClick());
    }

    @Test
    public void externalAddressTestedSavedAndCleared() {
        ArielaExternalSetupActivity screen = openFromSettings();
        // Port 1 on localhost is expected to refuse the connection, producing the failure dialog.
        connect(screen, "http://127.0.0.1:1");
        dialogWith(text(R.string.connection_server_failed_message), 10000);
        tapDialogButton(text(R.string.ok_text));
        assertEquals("", Utils.getSharedStringValue(screen, "ha_server_external_key", ""));

        // The address is typed with a trailing slash but stored without it, for example the stub's
        // URL plus / is saved as the bare URL.
        connect(screen, server.getUrl() + "/");
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        assertEquals(server.getUrl(), Utils.getSharedStringValue(screen, "ha_server_external_key", ""));
        tapDialogButton(text(R.string.ok_text));
        // OK on the success dialog must close the screen.
        assertTrue(screen.isFinishing());

        ArielaExternalSetupActivity again = openFromSettings();
        // Reopening shows the clear button, which removes the saved address and confirms with a
        // toast.
        assertTrue(again.findViewById(R.id.clearConfigBtn).performClick());
        assertEquals(text(R.string.current_external_config_cleared), lastToast());
        // The default of x distinguishes a stored empty string from a missing key.
        assertEquals("", Utils.getSharedStringValue(again, "ha_server_external_key", "x"));
    }
}
