package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared setup of the addon tests: the example server, the app configured for it as setup leaves
 * it, and the service joined through ServiceClient as a screen joins it.
 */
public abstract class AddonsTestBase {
    static final String BROKER = "tcp://127.0.0.1:1884";
    static final String BROKER_USER = "ariela";
    static final String BROKER_PASSWORD = "ariela-mqtt";
    /** setting_phone_name as the device name screen stores it; the tracking name in lower case. */
    static final String PHONE = "test_phone";

    protected HassServerStub server;
    protected Application app;

    @Before
    public void setUpServer() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        app = ArielaHost.app();
        ArielaHost.configure(app, server.getUrl(), ArielaHost.TOKEN, true);
        Utils.setSharedValue(app, "setting_phone_name", PHONE);
        // the tracker is on unless switched off; each test switches on what it is about
        Utils.setSharedBooleanValue(app, "setting_device_tracker", false);
    }

    @After
    public void tearDownServer() {
        ArielaHost.stopService();
        // what the stopped service's threads still post (icons, replies) lands in this test
        ArielaHost.idle(500);
        server.stop();
    }

    /** The phone on the Wi-Fi network of the given SSID, stored as the home network by setup. */
    protected void onHomeWifi(String ssid) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"" + ssid + "\"");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Sensor id lists as SensorsActivity stores them. */
    protected void sensors(String list, int... ids) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < ids.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(ids[i]).append('"');
        }
        Utils.setSharedValue(app, list, json.append(']').toString());
    }

    /** Starts the service, binds it and connects as the dashboard does; waits for the entities. */
    protected ServiceClient connect() {
        ArielaHost.hostService();
        ServiceClient client = ServiceClient.getInstance(app);
        boolean[] asked = {false};
        assertTrue("connected", ArielaHost.idleUntil(() -> {
            if (!asked[0]) {
                asked[0] = client.connectServer();
            }
            return client.getAuthState() == 2 && client.getEntityById("zone.home") != null;
        }, 15000));
        return client;
    }
}
