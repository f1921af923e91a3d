/*
 * Implements the setup step that records the home Wi-Fi network. The field is prefilled with the
 * SSID of the current connection when it can be read. On Next, the name is saved under
 * "server_wifi_network_key" and "ha_home_zone_networks" is rebuilt to map only that network to
 * "zone.home". The user is then asked whether to load a certificate: continuing opens
 * CertificateFragment, while skipping clears both certificate preferences and opens
 * DeviceNameSetupFragment.
 */
package com.zenmedor.ariela.fragments.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiNameFragment extends BaseConfigFragment {

	private static final String TAG = Utils.makeTAG(WifiNameFragment.class);
	private TextInputEditText mEditWifiName;

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_setup_wifi_name;
	}


	@Override
	protected void onViewCreated() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
		}

		mEditWifiName = findViewById(R.id.editWifiName);
		if (mEditWifiName != null) {
			// Prefill only; the user can overwrite the name, and an empty result leaves the field
			// blank.
			mEditWifiName.setText(getWiFiName());
		}

		MaterialToolbar toolbar = findViewById(R.id.topAppBar);
		if (toolbar != null) {
			toolbar.setOnMenuItemClickListener(menuItem -> {
				// Handle help item press
				if (menuItem.getItemId() == R.id.action_menu_help) {
					new AlertDialog.Builder(mActivity)
							.setTitle(R.string.info_text)
							.setIcon(R.drawable.halogo)
							.setMessage(R.string.enter_wifi_home_name)
							.setPositiveButton(R.string.ok_text, (dialog, which) -> {
							})
							.show();
					return true;
				}

				return false;
			});
		}

		FloatingActionButton nextButton = findViewById(R.id.nextBtn);
		if (nextButton != null) {
			nextButton.setOnClickListener(v -> {
				if (TextUtils.isEmpty(mEditWifiName.getText())) {
					Toast.makeText(getContext(), R.string.please_enter_wifi_name, Toast.LENGTH_LONG).show();
				} else {
					String wifiSSID = mEditWifiName.getText().toString();
					if (com.zenmedor.arielacore.common.Utils.DEBUG) {
						Log.d(TAG, "setOnItemClickListener : wifi name = " + wifiSSID);
					}
					Utils.setSharedValue(mActivity, "server_wifi_network_key", wifiSSID);
					String set_wifi = Utils.getSharedStringValue(mActivity, "server_wifi_network_key", "");
					if (com.zenmedor.arielacore.common.Utils.DEBUG) {
						Log.d(TAG, "setOnItemClickListener: set SSID = " + set_wifi);
					}

					try {
						// Cleared first, so if the name is empty or the JSON building throws, no
						// old home-network mapping is left behind.
						Utils.setSharedValue(mActivity, "ha_home_zone_networks", "");

						// Reads the value back from preferences, so the JSON holds exactly what
						// was stored.
						String name = Utils.getSharedStringValue(mActivity, "server_wifi_network_key", "");
						// Store the wifi network as belonging to the home zone
						if (!TextUtils.isEmpty(name)) {
							// For the name MyHome this stores
							// [{"wifi":"MyHome","zone":"zone.home"}]. A single entry replaces any
							// earlier list.
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("wifi", name);
							jsonObject.put("zone", "zone.home");
							jsonArray.put(jsonObject);

							Utils.setSharedValue(mActivity, "ha_home_zone_networks", jsonArray.toString());

							// Reached only when the stored name is not empty, so the certificate
							// step is never offered without a home network.
							showCertificateLoadDialog();
						}
					} catch (Exception e) {
						Log.e(TAG, "exception while trying to set home networks = " + e.toString());
					}
				}
			});
		}

	}

	private void showCertificateLoadDialog() {
		BottomFragmentDialog chooseCertificateDialog = new BottomFragmentDialog(getActivity());
		chooseCertificateDialog.setTitle(R.string.choose_certificate);
		chooseCertificateDialog.setMessage(R.string.certificate_choose_text);
		chooseCertificateDialog.setIcon(R.drawable.vector_ic_certificate_blue);

		chooseCertificateDialog.setOnDismissListener(DialogInterface::dismiss);
		chooseCertificateDialog.addButton(R.string.continue_text, (dialog, which) -> {
			dialog.dismiss();
			addAndShowFragment(new CertificateFragment());
		});
		chooseCertificateDialog.addButton(R.string.skip_text, (dialog, which) -> {

			// Skipping wipes both the stored certificate and its password, so no earlier
			// certificate is used after this choice.
			Utils.setSharedValue(mActivity, "setting_key_pcks_certificate", "");
			Utils.setSharedValue(mActivity, "setting_key_certificate_password", "");

			dialog.dismiss();
			addAndShowFragment(new DeviceNameSetupFragment());
		});
		chooseCertificateDialog.show();
	}

	/**
	 * Returns the current SSID, or "" when Wi-Fi is off, the manager or connection info is
	 * missing, or the SSID cannot be read.
	 */
	private String getWiFiName() {

		WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (com.zenmedor.arielacore.common.Utils.DEBUG) {
			Log.d(TAG, "getWiFiName: trying to get wifi name from wifi manager");
		}

		String wifiName = "";

		if (wifiManager == null) {
			Log.e(TAG, "getWiFiName: null wifi manager");
		} else {
			if (wifiManager.isWifiEnabled()) {

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo == null) {
					Log.e(TAG, "getWiFiName: null wifiInfo");
				} else {
					// WifiInfo.getSSID wraps a UTF-8 decodable name in double quotes, so the value
					// goes through Utils.removeDoubleQuotes before it is shown.
					wifiName = Utils.removeDoubleQuotes(wifiInfo.getSSID());
					Log.e(TAG, "getWiFiName: wifiInfo = " + wifiInfo.toString());
				}
			} else {
				Log.e(TAG, "getWiFiName: wifi is not enabled");
			}
		}


		if (com.zenmedor.arielacore.common.Utils.DEBUG) {
			Log.d(TAG, "getWiFiName: current wifi name = " + wifiName);
		}

		// Android reports "<unknown ssid>" when the SSID is not available to the app. That
		// placeholder becomes "" so it is never prefilled or saved as a real network name.
		if ("<unknown ssid>".equalsIgnoreCase(wifiName)) {
			wifiName = "";
		}

		return wifiName;
	}


}
