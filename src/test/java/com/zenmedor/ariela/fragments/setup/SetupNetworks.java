/*
 * Sets Robolectric shadows so the system reports the phone's network to the setup tests: either
 * Wi-Fi connected with a given SSID and IP address, or mobile data with Wi-Fi off. Both paths go
 * through active, which marks a connected, available network of the given type as the active one.
 */
package com.zenmedor.ariela.fragments.setup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenmedor.host.ArielaHost;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The phone's network as the system reports it, for the setup tests. */
final class SetupNetworks {

    private SetupNetworks() {
    }

    /**
     * InetAddress.getByName only parses a literal IP; a host name would be looked up, and a failed
     * lookup throws UnknownHostException.
     */
    static void onWifi(String ssid, String ip) throws UnknownHostException {
        active(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        WifiManager wifi = (WifiManager) ArielaHost.app().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled before the connection info is set, so the manager reports both
        // together.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Mobile data, Wi-Fi switched off. */
    static void onMobile() {
        active(ConnectivityManager.TYPE_MOBILE);
        WifiManager wifi = (WifiManager) ArielaHost.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
    }

    private static void active(int type) {
        ConnectivityManager cm = (ConnectivityManager) ArielaHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected state, the given type, subtype 0, and available true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
