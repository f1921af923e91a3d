/*
 * Lets the user enter MQTT broker addresses and credentials, test them through the shared
 * ServiceClient, and save those that pass. The form is filled from shared values when the view is
 * created, and the check button shows a spinner and tests the local address first. Each test
 * result arrives in a listener callback and is moved to the UI thread. Failure shows an error
 * dialog. Success saves the credentials and the address, then either chains a second test against
 * the external address or, when that field is empty or the external test just passed, shows a
 * success dialog and enables the MQTT addon.
 */
package com.zenmedor.ariela.fragments;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;

public class MQTTClientSetupFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(MQTTClientSetupFragment.class);

    /**
     * Spinner shown while a check runs; it is dismissed on pause, on failure and on success.
     */
    private ProgressDialog mLoadingDialog;

    private EditText mLocalIpEntry;
    private EditText mExternalIPEntry;
    private EditText mUsernameEntry;
    private EditText mPasswordEntry;
    /**
     * Set in onViewCreated; every check request goes through it.
     */
    private ServiceClient mClient;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_mqtt_setup;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is only dismissed, not cleared; each new check creates a fresh one anyway.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);

        mLocalIpEntry = findViewById(R.id.localIpEntry);
        mExternalIPEntry = findViewById(R.id.externalIPEntry);
        mUsernameEntry = findViewById(R.id.usernameEntry);
        mPasswordEntry = findViewById(R.id.passwordEntry);

        mLocalIpEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_local_address", ""));
        mExternalIPEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_external_address", ""));
        mUsernameEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_username", ""));
        mPasswordEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_password", ""));

        Button btn = findViewById(R.id.btnCheckConnection);
        if(btn != null) {
            btn.setOnClickListener(v -> {
                // Without a service client no check starts and no spinner is shown.
                if(mClient == null) {
                    Log.e(TAG, "onCheckConnection: null service client");
                    return;
                }
                showLoadingDialog();
                checkLocalConnection(mLocalIpEntry.getText().toString(),
                        mUsernameEntry.getText().toString(), mPasswordEntry.getText().toString(), true);
            });
        }
    }

    private void showLoadingDialog() {
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * local picks the message: the local one for the first test, the external one for the chained
     * test.
     */
    private void onMQTTConnectionFailed(boolean local) {
        dismissLoadingDialog();
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.connection_server_failed)
                .setMessage(local ? R.string.mqtt_connection_failed : R.string.mqtt_connection_external_failed)
                .setPositiveButton(R.string.ok_text, (dialogInterface, i) -> dialogInterface.dismiss())
                .setIcon(R.drawable.halogo)

                .setOnDismissListener(dialog -> dialog.dismiss())
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                })
                .show();
    }

    /**
     * Handles success for both stages, with local telling them apart.
     */
    private void onMQTTLocalConnectionSucceeded(String address, String username, String password, boolean local) {
        dismissLoadingDialog();
        // Username and password are saved at every successful stage, so if the external test later
        // fails, the local address and credentials stay saved.
        Utils.setSharedValue(mActivity, "setting_mqtt_username", TextUtils.isEmpty(username) ? "" : username);
        Utils.setSharedValue(mActivity, "setting_mqtt_password", TextUtils.isEmpty(password) ? "" : password);
        if(local) {
            Utils.setSharedValue(mActivity, "setting_mqtt_local_address", TextUtils.isEmpty(address) ? "" : address);
        } else {
            Utils.setSharedValue(mActivity, "setting_mqtt_external_address", TextUtils.isEmpty(address) ? "" : address);
        }

        // Chaining: when the local test passes and the external field is not empty, the external
        // address is tested with local false. When that test passes, this method runs again, skips
        // this branch and shows success. The spinner was dismissed above, so none shows during the
        // second test.
        if (local && !TextUtils.isEmpty(mExternalIPEntry.getText()))  {
            checkLocalConnection(mExternalIPEntry.getText().toString(),
                    mUsernameEntry.getText().toString(),
                    mPasswordEntry.getText().toString(), false);
            return;
        }

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.connection_success_text)
                .setMessage(R.string.mqtt_connection_succeeded)
                .setPositiveButton(R.string.ok_text, (dialogInterface, i) -> dialogInterface.dismiss())
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(dialog -> dialog.dismiss())
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                })
                .show();

        // The MQTT addon is enabled only after the last test in the chain succeeds.
        mClient.enableServiceAddon(true, ArielaService.ADDON_MQTT);
    }

    private void checkLocalConnection(String address, String username, String password, boolean local) {
        // The listener is an AIDL stub, so its callback can arrive on a binder thread;
        // runOnUiThread moves the dialog work onto the UI thread.
        mClient.checkMQTTCredentials(address, username, password, new IMQTTSetupListener.Stub() {
            @Override
            public void onReceiveSetupInfo(boolean success) {
                if(!success) {
                    runOnUiThread(() -> onMQTTConnectionFailed(local));
                    return;
                }

                runOnUiThread(() -> onMQTTLocalConnectionSucceeded(address, username, password, local));
            }
        });
    }
}
