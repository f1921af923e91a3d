/*
 * Lets the user keep a list of home networks, each pairing a name with a zone entity id. The name
 * is a Wi-Fi name, or an IP address when EXTRA_IP_MODE is set, and the two modes use separate
 * stored lists. On creation the list is loaded through Utils. If it is empty, it is seeded with
 * the current IP address or a previously saved network name mapped to zone.home, and written out
 * as JSON. Adding through the bottom dialog and removing through a row button both edit mWifiList
 * in place, save the whole list, and refresh the adapter that wraps that same list.
 */
package com.zenmedor.ariela;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.HomeWiFiNetwork;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWifiChooseActivity extends AppCompatActivity {
    /**
     * Boolean extra; true switches the screen to IP addresses.
     */
    public static final String EXTRA_IP_MODE = "extra_ip_mode";
    private static final String TAG = Utils.makeTAG(HomeWifiChooseActivity.class);
    private WifiListAdapter mListAdapter;
    private BottomFragmentDialog mAddDialog;
    /**
     * The same instance backs the adapter, so each change needs notifyDataSetChanged to show.
     */
    private List<HomeWiFiNetwork> mWifiList;
    private boolean mIPAddressMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_home_wifi_choose);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_IP_MODE)) {
            // getExtras is non-null here because hasExtra has just returned true.
            mIPAddressMode = getIntent().getExtras().getBoolean(EXTRA_IP_MODE, false);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int color = getResources().getColor(R.color.app_status_bar_color_collapsed);
            getWindow().setStatusBarColor(color);
            int hideColor = getResources().getColor(R.color.app_navigationbar_color_collapsed);
            getWindow().setNavigationBarColor(hideColor);
        }
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mIPAddressMode ? R.string.settings_wifi_ip_home_title : R.string.settings_wifi_home_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final ListView list = findViewById(R.id.wifiList);
        final View empty = findViewById(R.id.noitemsView);
        list.setEmptyView(empty);
        if (mIPAddressMode) { // fill IP Addresses and convert old WiFi settings if exist
            mWifiList = Utils.getHomeWifiIPNetworks(this);
        } else {
            mWifiList = Utils.getHomeWifiNetworks(this);
        }
        // Example: in Wi-Fi mode with a saved server network value, the store under
        // ha_home_zone_networks becomes a one-element JSON array of {"wifi": that value, "zone":
        // "zone.home"}, and the list gets one matching entry. An empty fallback leaves the list as
        // it was.
        if (mWifiList == null || mWifiList.isEmpty()) {
            Log.e(TAG, "onCreate: null or empty wifi networks list");
            String wifiName = mIPAddressMode ? Utils.getCurrentWifiIPAddress(this) : Utils.getSharedStringValue(this, "server_wifi_network_key", "");
            if (!TextUtils.isEmpty(wifiName)) {
                JSONArray networks = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("wifi", wifiName);
                    jsonObj.put("zone", "zone.home");
                    networks.put(jsonObj);
                    // The JSON is written straight to the mode's key instead of through the set
                    // helpers used elsewhere.
                    Utils.setSharedValue(this, mIPAddressMode ? "ha_home_ip_zone_networks" : "ha_home_zone_networks", networks.toString());
                    if (mWifiList == null) {
                        mWifiList = new ArrayList<>();
                    }
                    mWifiList.add(new HomeWiFiNetwork(wifiName, "zone.home"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (HomeWiFiNetwork net : mWifiList) {
                Log.d(TAG, "home network = " + net);
            }
        }

        // The adapter wraps mWifiList itself rather than a separate list.
        mListAdapter = new WifiListAdapter(mWifiList, this);

        list.setAdapter(mListAdapter);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> showAddDataDialog());
    }

    /**
     * Builds a new dialog on every tap and keeps it in mAddDialog so onPause can close it.
     */
    private void showAddDataDialog() {
        mAddDialog = new BottomFragmentDialog(this, R.layout.message_add_wifi_ip);
        mAddDialog.setTitle(R.string.add_wifi_text);
        mAddDialog.setIcon(R.drawable.halogo);
        mAddDialog.setOnDismissListener(dialog -> dialog.dismiss());
        TextInputEditText textDesc = mAddDialog.findViewById(R.id.editWiFiName);
        TextInputLayout wifiLayout = mAddDialog.findViewById(R.id.editWiFiNameLayout);
        // In IP mode the name field is prefilled with the device's current IP address; Wi-Fi mode
        // only changes the hint.
        if (mIPAddressMode) {
            if (wifiLayout != null) {
                wifiLayout.setHint(getResources().getString(R.string.ip_name_hint));
            }
            if (textDesc != null) {
                textDesc.setText(Utils.getCurrentWifiIPAddress(HomeWifiChooseActivity.this));
            }
        } else {
            if (wifiLayout != null) {
                wifiLayout.setHint(getResources().getString(R.string.wifi_name_hint));
            }
        }
        final CoolSpinner zonesSpinner = mAddDialog.findViewById(R.id.zonesSpinner);
        final ArrayList<String> zoneNames = new ArrayList<>();
        // Zone choices are the entity ids starting with "zone." known to ServiceClient. Without a
        // client the spinner gets no adapter and zoneNames stays empty, so Create adds nothing.
        ServiceClient client = ServiceClient.getInstance(this);
        if (client != null) {
            Collection<String> entityIds = client.getEntities().keySet();
            for (String entityName : entityIds) {
                if (entityName.startsWith("zone.")) {
                    zoneNames.add(entityName);
                }
            }
            ArrayAdapter<String> zonesAdapter = new ArrayAdapter<>(this, R.layout.spinner_list_item, zoneNames);
            if (zonesSpinner != null) {
                zonesSpinner.setAdapter(zonesAdapter);
            }
        } else {
            Log.d(TAG, "onCreate: null service");
        }

        // An empty name shows a toast and keeps the dialog open. Otherwise a network is added only
        // when a zone is selected and no equal network is already listed. The full list is then
        // saved to the mode's store, and the dialog is dismissed.
        mAddDialog.addButton(R.string.create_text, (dialog, but) -> {
            if (TextUtils.isEmpty(textDesc.getText().toString())) {
                Toast.makeText(HomeWifiChooseActivity.this, R.string.wifi_name_cannot_be_empty, Toast.LENGTH_LONG).show();
                return;
            }
            if (zonesSpinner != null) {
                if (!zoneNames.isEmpty() && zonesSpinner.getSelectedIndex() != -1) {
                    HomeWiFiNetwork tmpNetwork = new HomeWiFiNetwork(textDesc.getText().toString(), zoneNames.get(zonesSpinner.getSelectedIndex()));
                    if (!mWifiList.contains(tmpNetwork)) {
                        mWifiList.add(tmpNetwork);
                        if (mIPAddressMode) {
                            Utils.setHomeWifiIPNetworks(HomeWifiChooseActivity.this, mWifiList);
                        } else {
                            Utils.setHomeWifiNetworks(HomeWifiChooseActivity.this, mWifiList);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
            dialog.dismiss();
        });
        mAddDialog.show();
    }

    /**
     * Closes the add dialog when the activity is paused so it is not left showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAddDialog != null && mAddDialog.isShowing()) {
            mAddDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Removes the first equal entry, refreshes the rows and saves the shortened list to the store
     * for the current mode.
     */
    private void removeWifiFromList(HomeWiFiNetwork network) {
        mWifiList.remove(network);
        mListAdapter.notifyDataSetChanged();
        if (mIPAddressMode) {
            Utils.setHomeWifiIPNetworks(this, mWifiList);
        } else {
            Utils.setHomeWifiNetworks(this, mWifiList);
        }
    }

    /**
     * Renders each network as its name, its zone and a remove button.
     */
    private class WifiListAdapter extends ArrayAdapter<HomeWiFiNetwork> {

        private WifiListAdapter(List<HomeWiFiNetwork> objects, Context context) {
            super(context, R.layout.wifi_network_item, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated only when no recycled view is given; otherwise the holder is
            // read back from its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.wifi_network_item, parent, false);
                holder.wifiname = convertView.findViewById(R.id.networkNameView);
                holder.zoneName = convertView.findViewById(R.id.zoneTextView);
                holder.mRemoveBtn = convertView.findViewById(R.id.removeBtn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.wifiname.setText(getItem(position).getWifiName());
            holder.zoneName.setText(getItem(position).getZoneName());
            // Rebound on every call because a recycled row would otherwise keep a listener for a
            // different position.
            holder.mRemoveBtn.setOnClickListener(v -> removeWifiFromList(getItem(position)));
            return convertView;
        }

        private class ViewHolder {
            TextView wifiname;
            TextView zoneName;
            ImageButton mRemoveBtn;
        }
    }
}
