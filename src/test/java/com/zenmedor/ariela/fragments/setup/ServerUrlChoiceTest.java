/*
 * Checks which stored address Utils.getServerURL returns, without any server. setUp stores an
 * internal address, an external address and a home Wi-Fi name. Each test switches the simulated
 * network through the SetupNetworks helpers or Robolectric shadows, then reads the result after
 * each preference change. Every call reads the current preferences, which lets one test walk
 * through several fallbacks in order.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupNetworks.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.host.ArielaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Which stored address Utils.getServerURL gives on which network. */
@RunWith(RobolectricTestRunner.class)
public class ServerUrlChoiceTest {

    private static final String INTERNAL = "http://192.168.1.5:8123";
    private static final String EXTERNAL = "https://home.example.org:443";
    private Context context;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        context = ArielaHost.app();
        Utils.setSharedValue(context, "ha_server_key", INTERNAL);
        Utils.setSharedValue(context, "ha_server_external_key", EXTERNAL);
        Utils.setSharedValue(context, "server_wifi_network_key", "HomeNet");
    }

    private String url() {
        return Utils.getServerURL(context);
    }

    @Test
    public void wifiPicksByHomeName() throws Exception {
        onWifi("HomeNet", "192.168.1.77");
        assertEquals(INTERNAL, url());
        // Off the home Wi-Fi the external address wins; once it is emptied, the internal one is
        // used instead.
        onWifi("Cafe", "10.1.2.3");
        assertEquals(EXTERNAL, url());
        Utils.setSharedValue(context, "ha_server_external_key", "");
        assertEquals(INTERNAL, url());
    }

    @Test
    public void mobileDataPicksExternalThenFallsBack() {
        onMobile();
        // On mobile data the external address comes first, and the internal one once it is empty.
        // An address in ha_server_ip_address_external_key then takes over even though the internal
        // one is still set. With that also cleared and settings_use_internal_ip false, the result
        // is an empty string.
        assertEquals(EXTERNAL, url());
        Utils.setSharedValue(context, "ha_server_external_key", "");
        assertEquals(INTERNAL, url());
        Utils.setSharedValue(context, "ha_server_ip_address_external_key", "http://203.0.113.7:8123");
        assertEquals("http://203.0.113.7:8123", url());
        Utils.setSharedValue(context, "ha_server_ip_address_external_key", "");
        Utils.setSharedBooleanValue(context, "settings_use_internal_ip", false);
        assertEquals("", url());
    }

    @Test
    public void vpnUsesInternalWhenSet() {
        onMobile();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        // Adds the VPN transport to the active network's capabilities; on its own this leaves the
        // external address chosen.
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals(EXTERNAL, url());
        // Only with settings_vpn_connection on does the VPN lead to the internal address.
        Utils.setSharedBooleanValue(context, "settings_vpn_connection", true);
        assertEquals(INTERNAL, url());
    }
}
