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
        long t0=System.nanoTime();
        BaseFragmentActivity setup = openSetupFromSplash();
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"BaseFragmentActivity setup = openSetupFr");
        tap(top(setup, IntroSetupFragment.class), R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(top(setup, IntroSetupFragment.class)");

        LocationPermissionDialog permission = top(setup, LocationPermissionDialog.class);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"LocationPermissionDialog permission = to");
        tap(permission, R.id.grantButton);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(permission, R.id.grantButton);");
        tapDialogButton(text(R.string.grant_permission_text));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tapDialogButton(text(R.string.grant_perm");
        String[] asked = shadowOf(setup).getLastRequestedPermission().requestedPermissions;
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"String[] asked = shadowOf(setup).getLast");
        int code = shadowOf(setup).getLastRequestedPermission().requestCode;
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"int code = shadowOf(setup).getLastReques");
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked[0]);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertEquals(Manifest.permission.ACCESS_");
        shadowOf(ArielaHost.app()).grantPermissions(asked);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"shadowOf(ArielaHost.app()).grantPermissi");
        setup.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"setup.onRequestPermissionsResult(code, a");

        WifiNameFragment wifi = top(setup, WifiNameFragment.class);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"WifiNameFragment wifi = top(setup, WifiN");
        type(wifi, R.id.editWifiName, "");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(wifi, R.id.editWifiName, );");
        tap(wifi, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(wifi, R.id.nextBtn);");
        assertEquals(text(R.string.please_enter_wifi_name), lastToast());
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertEquals(text(R.string.please_enter_");
        type(wifi, R.id.editWifiName, "HomeNet");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(wifi, R.id.editWifiName, HomeNet)");
        tap(wifi, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(wifi, R.id.nextBtn);");
        tapDialogButton(text(R.string.skip_text));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tapDialogButton(text(R.string.skip_text)");

        DeviceNameSetupFragment name = top(setup, DeviceNameSetupFragment.class);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"DeviceNameSetupFragment name = top(setup");
        type(name, R.id.etDeviceName, "My Phone-2");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(name, R.id.etDeviceName, My Phone-");
        tap(name, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(name, R.id.nextBtn);");

        ServerLocalIPFragment local = top(setup, ServerLocalIPFragment.class);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"ServerLocalIPFragment local = top(setup,");
        type(local, R.id.editLocalIP, "127.0.0.1:1");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(local, R.id.editLocalIP, 127.0.0.1");
        tap(local, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(local, R.id.nextBtn);");
        dialogWith(text(R.string.connection_server_failed_message), 10000);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"dialogWith(text(R.string.connection_serv");
        tapDialogButton(text(R.string.ok_text));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tapDialogButton(text(R.string.ok_text));");
        type(local, R.id.editLocalIP, server.getUrl() + "/");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(local, R.id.editLocalIP, server.get");
        tap(local, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(local, R.id.nextBtn);");
        tapDialogButton(text(R.string.setup_external_ip_text));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tapDialogButton(text(R.string.setup_exte");

        ServerExternalFragment external = top(setup, ServerExternalFragment.class);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"ServerExternalFragment external = top(se");
        type(external, R.id.editLocalIP, server.getUrl());
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(external, R.id.editLocalIP, server.");
        tap(external, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(external, R.id.nextBtn);");

        CredentialsInputFragment credentials = top(setup, CredentialsInputFragment.class);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"CredentialsInputFragment credentials = t");
        type(credentials, R.id.editUserName, "owner");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(credentials, R.id.editUserName, ow");
        type(credentials, R.id.editPassword, "wrong");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(credentials, R.id.editPassword, wr");
        tap(credentials, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(credentials, R.id.nextBtn);");
        dialogWith(text(R.string.incorrect_password_message_text), 10000);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"dialogWith(text(R.string.incorrect_passw");
        tapDialogButton(text(R.string.ok_text));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tapDialogButton(text(R.string.ok_text));");
        type(credentials, R.id.editPassword, "owner");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"type(credentials, R.id.editPassword, ow");
        tap(credentials, R.id.nextBtn);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tap(credentials, R.id.nextBtn);");
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"dialogWith(text(R.string.setup_complete_");

        assertEquals("My_Phone_2", Utils.getSharedStringValue(setup, "setting_phone_name", ""));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertEquals(My_Phone_2, Utils.getShar");
        assertEquals(server.getUrl(), Utils.getSharedStringValue(setup, "ha_server_key", ""));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertEquals(server.getUrl(), Utils.getS");
        assertEquals(server.getUrl(), Utils.getSharedStringValue(setup, "ha_server_external_key", ""));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertEquals(server.getUrl(), Utils.getS");
        assertEquals("HomeNet", Utils.getSharedStringValue(setup, "server_wifi_network_key", ""));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertEquals(HomeNet, Utils.getSharedS");
        String temporary = Utils.getSharedStringValue(setup, "ha_server_password_key", "");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"String temporary = Utils.getSharedString");
        assertTrue(server.hasToken(temporary));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertTrue(server.hasToken(temporary));");
        assertTrue(Utils.getSharedBooleanValue(setup, "ha_server_temporary_key", false));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertTrue(Utils.getSharedBooleanValue(s");

        ArielaHost.hostService();
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"ArielaHost.hostService();");
        tapDialogButton(text(R.string.ok_text));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"tapDialogButton(text(R.string.ok_text));");
        Activity dashboard = next(setup, 5000);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"Activity dashboard = next(setup, 5000);");
        assertTrue(dashboard instanceof DashboardActivity);
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertTrue(dashboard instanceof Dashboar");
        assertTrue(ArielaHost.idleUntil(() -> !Utils.getSharedBooleanValue(setup, "ha_server_temporary_key", true), 10000));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertTrue(ArielaHost.idleUntil(() -> !U");
        String permanent = Utils.getSharedStringValue(setup, "ha_server_password_key", "");
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"String permanent = Utils.getSharedString");
        assertFalse(permanent.equals(temporary));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertFalse(permanent.equals(temporary))");
        assertTrue(server.hasToken(permanent));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertTrue(server.hasToken(permanent));");
        assertTrue(ArielaHost.idleUntil(() -> server.getAuthenticatedCount() == 1, 10000));
        System.out.println("T "+(System.nanoTime()-t0)/1000000+" "+"assertTrue(ArielaHost.idleUntil(() -> se");
    }
}
