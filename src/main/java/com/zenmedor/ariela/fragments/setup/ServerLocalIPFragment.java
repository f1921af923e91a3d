/*
 * Implements the setup step where the user types the server's local address and the app checks
 * that it answers. Tapping Next starts a background thread. The thread normalizes the address,
 * saves it under "ha_server_key" and sends an asynchronous OkHttp GET. Each outcome is posted back
 * to the UI thread, to either the success or the failure handler. The loading spinner and the
 * result dialog are kept in fields so that each handler can close whatever dialog is still open
 * before showing its own. A successful check leads on to the external-address step or to the
 * credentials step.
 */
package com.zenmedor.ariela.fragments.setup;

import android.app.ProgressDialog;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ServerLocalIPFragment extends BaseConfigFragment {


	private static final String TAG = Utils.makeTAG(ServerLocalIPFragment.class);


	/**
	 * Created and shown only from the tester thread's runOnUiThread block, and dismissed by either
	 * result handler.
	 */
	private ProgressDialog mLoadingDialog;

	/**
	 * Holds the result dialog. It is replaced on every attempt, so repeated Next taps never stack
	 * two result dialogs.
	 */
	private BottomFragmentDialog mServerFoundDialog;

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_setup_local_ip;
	}

	@Override
	protected void onViewCreated() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
		}

		MaterialToolbar toolbar = findViewById(R.id.topAppBar);
		if (toolbar != null) {
			toolbar.setOnMenuItemClickListener(menuItem -> {
				// Handle help item press
				if (menuItem.getItemId() == R.id.action_menu_help) {
					new AlertDialog.Builder(mActivity)
							.setTitle(R.string.info_text)
							.setIcon(R.drawable.halogo)
							.setMessage(R.string.local_ip_address_msg)
							.setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss())
							.show();
					return true;
				}

				return false;
			});
		}

		TextInputEditText editLocalIP = findViewById(R.id.editLocalIP);

		FloatingActionButton nextButton = findViewById(R.id.nextBtn);
		if (nextButton != null) {
			nextButton.setOnClickListener(v -> {
				String address = "";

				// An empty field leaves address as "", which the tester thread treats as a failure
				// without making a network call.
				if (!TextUtils.isEmpty(editLocalIP.getText())) {
					address = editLocalIP.getText().toString().trim();
				}

				address = Utils.removeEndCharacter(address, '/');

				// A new thread is started for every tap, and nothing stops several tests from
				// running at once.
				HAServerConnectionTester connectionTester = new HAServerConnectionTester(address);
				connectionTester.start();
			});
		}
	}

	private void onServerConnectionFailed() {
		// Clears the stored address so that a failed check never leaves an unreachable server
		// saved from the tester thread's earlier write.
		Utils.setSharedValue(mActivity, "ha_server_key", "");

		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (mServerFoundDialog != null && mServerFoundDialog.isShowing()) {
			mServerFoundDialog.dismiss();
			mServerFoundDialog = null;
		}
		// Stops here when the activity is closing, after the spinner has been dismissed but before
		// a new dialog is attached to a dying window.
		if (mActivity.isFinishing()) {
			return;
		}
		mServerFoundDialog = new BottomFragmentDialog(mActivity);
		mServerFoundDialog.setTitle(R.string.connection_server_failed);
		mServerFoundDialog.setMessage(R.string.connection_server_failed_message);
		mServerFoundDialog.setIcon(R.drawable.halogo);
		mServerFoundDialog.addButton(R.string.ok_text, (dialog, which) -> mServerFoundDialog.dismiss());
		mServerFoundDialog.show();
	}


	private void onServerConnectionSucceeded(String address) {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (mServerFoundDialog != null && mServerFoundDialog.isShowing()) {
			mServerFoundDialog.dismiss();
			mServerFoundDialog = null;
		}


		address = Utils.removeEndCharacter(address, '/');
		Utils.setSharedValue(mActivity, "ha_server_key", address);

		mServerFoundDialog = new BottomFragmentDialog(mActivity);
		mServerFoundDialog.setTitle(R.string.connection_success_text);
		mServerFoundDialog.setMessage(R.string.connection_local_ip_success_text_message);
		mServerFoundDialog.setIcon(R.drawable.halogo);
		mServerFoundDialog.addButton(R.string.setup_external_ip_text, (dialog, which) -> {
			mServerFoundDialog.dismiss();
			addAndShowFragment(new ServerExternalFragment());
		});
		mServerFoundDialog.addButton(R.string.skip_text, (dialog, which) -> {
			addAndShowFragment(new CredentialsInputFragment());
		});
		mServerFoundDialog.show();
	}

	/**
	 * Runs one reachability test for one address, off the UI thread, and reports back only through
	 * the two result handlers.
	 */
	private class HAServerConnectionTester extends Thread {
		private final String TAG = Utils.makeTAG(HAServerConnectionTester.class);
		private String mAddress;

		private HAServerConnectionTester(String address) {
			mAddress = address;
		}

		@Override
		public void run() {
			if (TextUtils.isEmpty(mAddress)) {
				Log.e(TAG, "HAServerConnectionTester: invalid address = " + mAddress);
				runOnUiThread(ServerLocalIPFragment.this::onServerConnectionFailed);
				return;
			}
			// Posted to the UI queue before any result can be posted, so a later failure or
			// success handler runs after the spinner exists and can dismiss it.
			runOnUiThread(() -> {
				mLoadingDialog = new ProgressDialog(mActivity);
				mLoadingDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
				mLoadingDialog.setIndeterminate(true);
				mLoadingDialog.setCanceledOnTouchOutside(false);
				mLoadingDialog.show();
			});

			if (!mAddress.startsWith("http://") && !mAddress.startsWith("https://")) {
				mAddress = "http://" + mAddress;
			}
			if (com.zenmedor.arielacore.common.Utils.DEBUG) {
				Log.d(TAG, "HAServerConnectionTester: connecting to " + mAddress);
			}
			try {

				URL url = new URL(mAddress);

				if (url.getPort() == -1) {
					if (mAddress.startsWith("https")) {
						mAddress = new URL(url.getProtocol(), url.getHost(), 443, url.getFile()).toString();
					} else {
						//assume default port
						mAddress = new URL(url.getProtocol(), url.getHost(), 8123, url.getFile()).toString();
					}
				}


				// Saved before the request is sent. The failure handler clears it again and the
				// success handler overwrites it.
				Utils.setSharedValue(mActivity, "ha_server_key", mAddress);

				Request request = new Request.Builder().url(mAddress).build();

				ApiHTTPClient.getHTTPClient(mActivity).newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.e(TAG, "onFailure(): exception while reaching the address = " + mAddress + " . Error = " + e.toString());
						runOnUiThread(ServerLocalIPFragment.this::onServerConnectionFailed);
					}

					@Override
					public void onResponse(Call call, Response response) {
						if (response == null) {
							Log.e(TAG, "onResponse: null response");
							runOnUiThread(ServerLocalIPFragment.this::onServerConnectionFailed);
						} else {
							// Closing releases the response body only. isSuccessful reads the
							// status code, which stays available, so a 2xx code still counts as
							// success.
							response.close();
							if (response.isSuccessful()) {
								runOnUiThread(() -> onServerConnectionSucceeded(mAddress));
							} else {
								Log.e(TAG, "HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error =" + response.toString());
								runOnUiThread(ServerLocalIPFragment.this::onServerConnectionFailed);
							}
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error =" + e.toString());
				runOnUiThread(ServerLocalIPFragment.this::onServerConnectionFailed);
			}
		}
	}

}
