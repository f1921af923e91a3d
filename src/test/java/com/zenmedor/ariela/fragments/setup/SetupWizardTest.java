/*
 * Walks the whole first-run setup from the splash screen to a connected dashboard against the
 * example server, including a rejected input at several steps. Each step takes the fragment on top
 * of the setup activity, fills and taps it through the SetupScreens helpers, and answers the
 * dialogs it raises. At the end the test checks the stored preferences and the token exchange.
 * tearDown stops the app's service and the server.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.DashboardActivity;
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
public class SetupWizardTest {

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
    public void wizardFromSplashToConnectedDashboard() throws Exception {
        BaseFragmentActivity setup = openSetupFromSplash();
        tap(top(setup, IntroSetupFragment.class), R.id.nextBtn);

        LocationPermissionDialog permission = top(setup, LocationPermissionDialog.class);
        tap(permission, R.id.grantButton);
        tapDialogButton(text(R.string.grant_permission_text));
        // Robolectric records the permission request without answering it. The test therefore
        // grants the permissions in the shadow app and calls onRequestPermissionsResult itself
        // with the recorded request code.
        String[] asked = shadowOf(setup).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(setup).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked[0]);
        shadowOf(ArielaHost.app()).grantPermissions(asked);
        setup.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        WifiNameFragment wifi = top(setup, WifiNameFragment.class);
        // An empty name keeps the wizard on this screen and only shows a toast.
        type(wifi, R.id.editWifiName, "");
        tap(wifi, R.id.nextBtn);
        assertEquals(text(R.string.please_enter_wifi_name), lastToast());
        type(wifi, R.id.editWifiName, "HomeNet");
        tap(wifi, R.id.nextBtn);
        tapDialogButton(text(R.string.skip_text));

        DeviceNameSetupFragment name = top(setup, DeviceNameSetupFragment.class);
        // The name is stored as My_Phone_2, so both the space and the hyphen become underscores.
        type(name, R.id.etDeviceName, "My Phone-2");
        tap(name, R.id.nextBtn);

        ServerLocalIPFragment local = top(setup, ServerLocalIPFragment.class);
        // Port 1 on the loopback address is expected to fail, giving the failure dialog. The
        // second try adds a trailing slash to the server URL, yet the stored value checked below
        // is the URL without it.
        type(local, R.id.editLocalIP, "127.0.0.1:1");
        tap(local, R.id.nextBtn);
        dialogWith(text(R.string.connection_server_failed_message), 10000);
        tapDialogButton(text(R.string.ok_text));
        type(local, R.id.editLocalIP, server.getUrl() + "/");
        tap(local, R.id.nextBtn);
        tapDialogButton(text(R.string.setup_external_ip_text));

        ServerExternalFragment external = top(setup, ServerExternalFragment.class);
        type(external, R.id.editLocalIP, server.getUrl());
        tap(external, R.id.nextBtn);

        CredentialsInputFragment credentials = top(setup, CredentialsInputFragment.class);
        type(credentials, R.id.editUserName, "owner");
        type(credentials, R.id.editPassword, "wrong");
        tap(credentials, R.id.nextBtn);
        // A wrong password shows the incorrect-password dialog, and the same screen is used for
        // the retry.
        dialogWith(text(R.string.incorrect_password_message_text), 10000);
        tapDialogButton(text(R.string.ok_text));
        type(credentials, R.id.editPassword, "owner");
        tap(credentials, R.id.nextBtn);
        dialogWith(text(R.string.setup_complete_message_text), 10000);

        assertEquals("My_Phone_2", Utils.getSharedStringValue(setup, "setting_phone_name", ""));
        assertEquals(server.getUrl(), Utils.getSharedStringValue(setup, "ha_server_key", ""));
        assertEquals(server.getUrl(), Utils.getSharedStringValue(setup, "ha_server_external_key", ""));
        assertEquals("HomeNet", Utils.getSharedStringValue(setup, "server_wifi_network_key", ""));
        // Right after setup, the password key holds a token the server recognises, and the
        // temporary flag is set.
        String temporary = Utils.getSharedStringValue(setup, "ha_server_password_key", "");
        assertTrue(server.hasToken(temporary));
        assertTrue(Utils.getSharedBooleanValue(setup, "ha_server_temporary_key", false));

        // The service is hosted before the final OK is tapped, which is the tap that leads to the
        // dashboard.
        ArielaHost.hostService();
        tapDialogButton(text(R.string.ok_text));
        Activity dashboard = next(setup, 5000);
        assertTrue(dashboard instanceof DashboardActivity);
        // Once connected, the temporary token is replaced: the flag clears, the stored token
        // changes, the server knows the new one, and exactly one authenticated connection is
        // counted.
        assertTrue(ArielaHost.idleUntil(() -> !Utils.getSharedBooleanValue(setup, "ha_server_temporary_key", true), 10000));
        String permanent = Utils.getSharedStringValue(setup, "ha_server_password_key", "");
        assertFalse(permanent.equals(temporary));
        assertTrue(server.hasToken(permanent));
        assertTrue(ArielaHost.idleUntil(() -> server.getAuthenticatedCount() == 1, 10000));
    }
}
