/*
 * Checks that the server Wi-Fi row in the settings screen opens a chooser listing scanned
 * networks, and that a picked network is stored and shown on the row. setUp gives the Wi-Fi shadow
 * five scan results, including a duplicate and a nameless entry, and posts a connected Wi-Fi
 * state. The test then follows three steps: the settings row, the chooser activity that row starts
 * for a result, and that result handed back to settings.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.zenmedor.ariela.ArielaSettingsActivity;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.host.ArielaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupWifiChooseTest {

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        WifiManager wifi = (WifiManager) ArielaHost.app().getSystemService(Context.WIFI_SERVICE);
        // Five results: two identical secured Home entries, one open Home entry, one with an empty
        // name, and a secured Garden entry.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Home", "[WPA2-PSK-CCMP][ESS]"),
                scan("Home", "[WPA2-PSK-CCMP][ESS]"),
                scan("Home", "[ESS]"),
                scan("", "[ESS]"),
                scan("Garden", "[WPA2-PSK-CCMP][ESS]")));
        // The system keeps the last Wi-Fi network state as a sticky broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ArielaHost.app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * The BSSID ends in the name's length, so Home gives 02:00:00:00:00:04 and the empty name
     * gives 02:00:00:00:00:00. Both secured Home entries therefore share one BSSID.
     */
    private static ScanResult scan(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + ssid.length(), capabilities, -50, 2412);
    }

    @Test
    public void scannedNetworkChosenFromSettings() {
        Activity settings = ArielaHost.launch(ArielaSettingsActivity.class);
        // This is the label the row is expected to show while no network is stored, formatted with
        // the not-set text.
        String label = settings.getString(R.string.prefs_server_wifi_value, settings.getString(R.string.prefs_not_set));
        assertTrue(find(settings.getWindow().getDecorView(), label).performClick());
        // The click starts the chooser for a result. Robolectric records the request instead of
        // launching it, so the chooser is built here from the recorded intent.
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        BaseFragmentActivity chooser = Robolectric.buildActivity(BaseFragmentActivity.class, asked.intent).setup().get();

        HAWifiChooseFragment fragment = top(chooser, HAWifiChooseFragment.class);
        ListView list = fragment.getView().findViewById(R.id.wifiList);
        // The list may fill after the fragment is shown, so the test waits up to 5 s for a
        // non-empty adapter before reading rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null, 5000);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ScanResult result = (ScanResult) list.getAdapter().getItem(i);
            listed.add(result.SSID + " " + result.capabilities);
        }
        // One row per name and security; hidden networks are left out.
        assertEquals(Arrays.asList("Home [WPA2-PSK-CCMP][ESS]", "Home [ESS]", "Garden [WPA2-PSK-CCMP][ESS]"), listed);

        // Position 2 is Garden in the list asserted above. The row view is made from the adapter
        // so the click has a view to pass.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Robolectric does not deliver the chooser's result to the separately built settings
        // activity, so it is handed over with the request intent, result code and result data.
        shadowOf(settings).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The pick is stored under server_wifi_network_key, and the settings row is relabelled
        // with it.
        assertEquals("Garden", Utils.getSharedStringValue(settings, "server_wifi_network_key", ""));
        assertNotNull(find(settings.getWindow().getDecorView(), settings.getString(R.string.prefs_server_wifi_value, "Garden")));
    }
}
