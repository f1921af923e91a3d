/*
 * Takes a server address typed by the user, checks that it answers an HTTP request, and on success
 * stores it under the shared key ha_server_external_key and moves on to CredentialsInputFragment.
 * The next button trims the text and hands it to HAServerConnectionTester. That background thread
 * normalises the address, shows a spinner dialog and sends one request through the ApiHTTPClient
 * client. Every outcome of the thread is posted back with runOnUiThread to
 * onServerConnectionFailed or onServerConnectionSucceeded. These share mLoadingDialog and
 * mServerFoundDialog with the thread and close whatever is open before continuing.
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

public class ServerExternalFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(ServerExternalFragment.class);
    /**
     * Bottom sheet shown on a failed connection; kept in a field so that a later result can
     * dismiss an earlier sheet.
     */
    private BottomFragmentDialog mServerFoundDialog;
    /**
     * Spinner created on the UI thread by the tester; both result handlers dismiss it if it is
     * showing.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setup_local_ip;
    }

    @Override
    protected void onViewCreated() {
        if (Build.VERSION.SDK_INT >= 21) {
            mActivity.getWindow().setNavigationBarColor( mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }

        MaterialToolbar topAppBar = findViewById(R.id.topAppBar);
        if(topAppBar != null){
            topAppBar.setTitle(R.string.external_ip);
            topAppBar.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();
                if (id == R.id.action_menu_help) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.info_text)
                            .setIcon(R.drawable.halogo)
                            .setMessage(R.string.external_ip_address_msg)
                            .setPositiveButton(R.string.ok_text, (dialog, id1) -> {
                                dialog.dismiss();
                            })
                            .show();
                    return true;
                }
                return false;
            });
        }

        TextInputEditText textAddress = findViewById(R.id.editLocalIP);

        FloatingActionButton nextBtn = findViewById(R.id.nextBtn);
        if(nextBtn != null){
            nextBtn.setOnClickListener( view -> {
                // An empty field yields an empty string, which the tester reports as a failure
                // without making any network call.
                String address = "";
                if(!TextUtils.isEmpty(textAddress.getText())){
                    address = textAddress.getText().toString().trim();
                }
                address = Utils.removeEndCharacter(address,'/');
                // A new thread is started for each tap, each with its own copy of the address.
                HAServerConnectionTester connectionTester = new HAServerConnectionTester(address);
                connectionTester.start();
            });
        }
    }

    /**
     * Clears the stored address, which the tester saves before sending its request, so a failed
     * attempt leaves no address behind.
     */
    private void onServerConnectionFailed(){
        Utils.setSharedValue(mActivity,"ha_server_external_key","");

        if(mLoadingDialog != null){
            if(mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
        }
        if(mServerFoundDialog != null){
            if(mServerFoundDialog.isShowing()){
                mServerFoundDialog.dismiss();
                mServerFoundDialog = null;
            }
        }
        // When the activity is finishing, no new sheet is built, but the stored value has already
        // been cleared and the open dialogs closed.
        if(mActivity.isFinishing()) return;
        mServerFoundDialog = new BottomFragmentDialog(mActivity);
        mServerFoundDialog.setTitle(R.string.connection_server_failed);
        mServerFoundDialog.setMessage(R.string.connection_server_failed_message);
        mServerFoundDialog.setIcon(R.drawable.halogo);
        mServerFoundDialog.addButton(R.string.ok_text, (dialog, which) -> {
            mServerFoundDialog.dismiss();
        });
        mServerFoundDialog.show();
    }

    private void onServerConnectionSucceeded(String address){
        if(mLoadingDialog != null){
            if(mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
        }
        if(mServerFoundDialog != null){
            if(mServerFoundDialog.isShowing()){
                mServerFoundDialog.dismiss();
                mServerFoundDialog = null;
            }
        }

        address = Utils.removeEndCharacter(address,'/');
        Utils.setSharedValue(mActivity,"ha_server_external_key",address);
        CredentialsInputFragment serverInputFragment = new CredentialsInputFragment();
        addAndShowFragment(serverInputFragment);
    }

    /**
     * Runs the check off the UI thread; mAddress is rewritten in place as the scheme and port are
     * filled in.
     */
    private class HAServerConnectionTester extends  Thread{
        private final String TAG = Utils.makeTAG(HAServerConnectionTester.class);
        private String mAddress;

        private HAServerConnectionTester(String address){
            this.mAddress = address;
        }

        @Override
        public void run() {
            // Checked before the spinner is created, so an empty address fails without showing a
            // loading dialog.
            if(TextUtils.isEmpty(mAddress)){
                Log.e(TAG,"HAServerConnectionTester: invalid address = " + mAddress);
                runOnUiThread( () -> {
                    onServerConnectionFailed();
                });
                return;
            }

            runOnUiThread( () -> {
                mLoadingDialog =new ProgressDialog(mActivity);
                mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
                mLoadingDialog.setIndeterminate(true);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
            });
            if(!mAddress.startsWith("http://") && !mAddress.startsWith("https://")){
                mAddress = "http://"+mAddress;
            }
            if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG,"HAServerConnectionTester: connecting to "+mAddress);
            try{
                URL url = new URL(mAddress);
                int port = url.getPort();
                // No port given: fall back to the default one for the scheme
                if(port == -1){
                    if(mAddress.startsWith("https")){
                        port = 443;
                    }else{
                        port = 8123;
                    }
                    mAddress = new URL(url.getProtocol(), url.getHost(), port, url.getFile()).toString();
                }
                // Saved before the request is sent; the failure handler resets the value to empty,
                // and the success handler stores it again.
                Utils.setSharedValue(mActivity,"ha_server_external_key",mAddress);
                // enqueue runs the call asynchronously, so run() ends right after this statement.
                // The callbacks execute on another thread, which is why each one posts to
                // runOnUiThread.
                ApiHTTPClient.getHTTPClient(mActivity)
                        .newCall(new Request.Builder().url(mAddress).build())
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(TAG,"HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error = " + e.toString());
                                runOnUiThread(() -> {
                                    ServerExternalFragment.this.onServerConnectionFailed();
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                if(response == null){
                                    Log.e(TAG,"onResponse: null response");
                                    runOnUiThread(() -> {
                                        ServerExternalFragment.this.onServerConnectionFailed();
                                    });
                                    return;
                                }
                                // Closing releases the body. isSuccessful reads only the status
                                // code, true for 200 to 299, so it still works afterwards.
                                response.close();
                                if(response.isSuccessful()){
                                    runOnUiThread(() -> {
                                        ServerExternalFragment.this.onServerConnectionSucceeded(mAddress);
                                    });
                                }else{
                                    Log.e(TAG,"HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error =" + response.toString());
                                    runOnUiThread(() -> {
                                        ServerExternalFragment.this.onServerConnectionFailed();
                                    });
                                }
                            }
                        });

            }catch (Exception e){
                // A malformed address, such as one whose port is not a number, makes new URL throw
                // and lands here.
                Log.e(TAG,"HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error ="+e.toString());
                runOnUiThread( () -> {
                    ServerExternalFragment.this.onServerConnectionFailed();
                });
            }

        }
    }
}
