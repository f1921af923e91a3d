/*
 * Collects server credentials during setup and checks them before finishing. With a user name, it
 * chains three requests against the server address saved earlier: it starts a login flow, posts
 * the credentials to that flow to get a code, and trades the code for an access token. With no
 * user name, the password alone goes to HAConnectionTester, which reports back through the
 * IConnectionTester callbacks. Each outcome dismisses the shared progress dialog and shows either
 * a failure alert or a success alert. Closing the success alert stops ArielaService, opens
 * DashboardActivity and finishes the host activity. Network callbacks arrive off the UI thread, so
 * every outcome handler switches to it with runOnUiThread.
 */
package com.zenmedor.ariela.fragments.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.HAConnectionTester;
import com.zenmedor.arielacore.service.ArielaService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsInputFragment extends BaseConfigFragment implements HAConnectionTester.IConnectionTester {
    private static final String TAG = Utils.makeTAG(CredentialsInputFragment.class);
    /**
     * Spinner shown while a check is running; onConnectionStarted creates it, and the outcome
     * handlers and onPause dismiss it.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Base URL from the ha_server_key setting; each request URL is this value with a path
     * appended, e.g. a base of X makes the token request go to X/auth/token.
     */
    private String mServerAddress;

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible screen; nulling it makes
        // the later outcome handlers skip their dismiss.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    protected void onViewCreated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }
        final MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_menu_help) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.info_text)
                            .setIcon(R.drawable.halogo)
                            .setMessage(R.string.credentials_message)
                            .setPositiveButton(R.string.ok_text, (dialog, id) -> {
                            })
                            .show();
                    return true;
                }
                return false;
            });
        }

        // Read once when the view is created; a later change to the setting is not seen by this
        // fragment.
        mServerAddress = Utils.getSharedStringValue(mActivity, "ha_server_key", "");

        Button btnWebLogin = findViewById(R.id.btnWebLogin);
        if (btnWebLogin != null) {
            // Offers a browser-based login step as an alternative to typing credentials here.
            btnWebLogin.setOnClickListener(v -> addAndShowFragment(new HASetupWebLogin()));
        }

        FloatingActionButton nextBtn = findViewById(R.id.nextBtn);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(v -> {
                TextInputEditText passwordEt = findViewById(R.id.editPassword);
                // An empty password field becomes "" rather than null, so both paths always get a
                // string.
                String pass = TextUtils.isEmpty(passwordEt.getText()) ? "" : passwordEt.getText().toString();
                TextInputEditText editUserName = findViewById(R.id.editUserName);
                String userName = "";
                if (!TextUtils.isEmpty(editUserName.getText())) {
                    userName = editUserName.getText().toString();
                }
                // A user name selects the token login flow; without one, only the password is
                // checked, by an HAConnectionTester started with this fragment as its listener.
                if (!TextUtils.isEmpty(userName)) {
                    dologinflow(userName, pass);
                } else {
                    new HAConnectionTester(mActivity, false, mServerAddress, pass, this).start();
                }
            });
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setup_credentials;
    }

    /**
     * First request of the flow: posts a client id and redirect uri built from the server address
     * to /auth/login_flow, then passes the returned flow_id to testLogin; a network error, empty
     * body, read error or bad JSON all end in onConnectionFailed.
     */
    private void dologinflow(final String username, final String password) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "dologinFlow: called");
        }
        // Called from the click handler on the UI thread, so the spinner is up before any callback
        // can dismiss it, and it stays up across all three chained requests.
        onConnectionStarted();
        try {
            JSONObject json = new JSONObject();
            json.put("client_id", this.mServerAddress + "/");
            json.put("redirect_uri", this.mServerAddress + "/?auth-callback");
            // The second element is a JSON null, so the handler is sent as a two-item array.
            json.put("handler", new JSONArray().put("homeassistant").put((String) null));
            final OkHttpClient client = ApiHTTPClient.getHTTPClient(mActivity);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            String url = mServerAddress + "/auth/login_flow";
            Request request = new Request.Builder().url(url).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onConnectionFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream stream = response.body() != null ? response.body().byteStream() : null;
                    if (stream == null) {
                        onConnectionFailed();
                    } else {
                        // All bytes are collected first and decoded once as UTF-8, so a multi-byte
                        // character split across two reads stays intact.
                        ByteArrayOutputStream builder = new ByteArrayOutputStream();
                        byte[] bytes = new byte[8192];
                        try {
                            while (true) {
                                int read = stream.read(bytes);
                                if (read == -1) {
                                    break;
                                }
                                builder.write(bytes, 0, read);
                            }
                        } catch (IOException e) {
                            onConnectionFailed();
                            stream.close();
                            return;
                        }
                        stream.close();
                        String message = builder.toString("UTF-8");
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                            Log.d(TAG, "onResponse: message = " + message);
                        }
                        try {
                            JSONObject json = new JSONObject(message);
                            Log.e(TAG, "flow_id = " + json.getString("flow_id"));
                            // getString throws JSONException when flow_id is absent, which the
                            // catch below turns into the failure alert.
                            testLogin(json.getString("flow_id"), username, password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onConnectionFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches errors raised while building the body or request, such as an invalid URL
            // made from the server address.
            Log.e(TAG, "doLoginFlow: exception = " + e.toString());
            onConnectionFailed();
        }
    }

    /**
     * Last step: posts the code as a form-encoded authorization_code grant to /auth/token and
     * hands the returned access_token to the private onConnectionSucceeded(String).
     */
    private void retrieveBearerAuth(final String code) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "retrieveBearerAuth: called");
        }
        final OkHttpClient client = ApiHTTPClient.getHTTPClient(mActivity);
        // The client_id is a fixed string, the same one testLogin sends, and not the one built
        // from the server address in dologinflow.
        RequestBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", "https://home-assistant.io/iOS")
                .build();
        String url = mServerAddress + "/auth/token";
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

        try {
            Request request = requestBuilder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "retrieveBearerAuth: exception = " + e.toString());
                    onConnectionFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream stream = response.body() != null ? response.body().byteStream() : null;
                    if (stream == null) {
                        onConnectionFailed();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        byte[] bytes = new byte[8192];
                        try {
                            while (true) {
                                int read = stream.read(bytes);
                                if (read == -1) {
                                    break;
                                }
                                sb.append(new String(bytes, 0, read));
                            }
                        } catch (IOException e) {
                            onConnectionFailed();
                            stream.close();
                            return;
                        }
                        stream.close();

                        String message = sb.toString();
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                            Log.d(TAG, "onResponse: message = " + message);
                        }
                        try {
                            JSONObject json = new JSONObject(message);
                            // A response without access_token throws JSONException and ends in the
                            // failure alert instead of a success.
                            String token = json.getString("access_token");
                            Log.e(TAG, "onResponse: token received");

                            onConnectionSucceeded(token);
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "onResponse: " + e.toString());
                            onConnectionFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onConnectionFailed();
        }
    }

    /**
     * Second step: posts user name and password to the flow named by flowid and sends the
     * response's result field, the code, to retrieveBearerAuth; for example flowid abc is posted
     * to the server address plus /auth/login_flow/abc.
     */
    private void testLogin(String flowid, final String username, final String password) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "testLogin: called");
        }
        try {
            JSONObject json = new JSONObject();
            json.put("client_id", "https://home-assistant.io/iOS");
            json.put("username", username);
            json.put("password", password);
            OkHttpClient client = ApiHTTPClient.getHTTPClient(mActivity);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            String url = mServerAddress + "/auth/login_flow/" + flowid;
            Request request = new Request.Builder().url(url).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onConnectionFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream stream = response.body() != null ? response.body().byteStream() : null;
                    if (stream == null) {
                        onConnectionFailed();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        byte[] bytes = new byte[8192];
                        try {
                            while (true) {
                                int read = stream.read(bytes);
                                if (read == -1) {
                                    break;
                                }
                                sb.append(new String(bytes, 0, read));
                            }
                        } catch (IOException e) {
                            onConnectionFailed();
                            stream.close();
                            return;
                        }

                        stream.close();
                        String message = sb.toString();
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                            Log.d(TAG, "onResponse: message = " + message);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            // A response whose result field is missing or not a string throws
                            // JSONException, which becomes the failure alert.
                            retrieveBearerAuth(jsonObject.getString("result"));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            onConnectionFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "onReceive: exception = " + e.toString());
            onConnectionFailed();
        }
    }

    @Override
    public void onConnectionFailed() {
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.incorrect_password_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(DialogInterface::dismiss)
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        // Back closes only the alert, and returning true consumes the key so it is
                        // not handled again.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });
    }

    //Called by HAConnectionTester when the connection with the password succeeds
    @Override
    public void onConnectionSucceeded(final String serverAddress, final String password) {
        // Password-only success: stores the password and sets both token flags to false so later
        // code treats the stored value as a plain password; serverAddress is not used.
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            Utils.setSharedValue(mActivity, "ha_server_password_key", password);
            Utils.setSharedBooleanValue(mActivity, "has_server_token_access", false);
            Utils.setSharedBooleanValue(mActivity, "ha_server_temporary_key", false);

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                        // Closing the alert in any way stops the running service before the
                        // dashboard opens and setup's activity finishes.
                        Intent intent = new Intent(mActivity, ArielaService.class);
                        mActivity.stopService(intent);
                        startActivity(new Intent(mActivity, DashboardActivity.class));
                        mActivity.finish();
                    })
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });
    }

    //Called when the username/password login flow has returned an access token
    private void onConnectionSucceeded(final String token) {
        // Token success, reached from the token request's network callback, so the work is posted
        // to the UI thread.
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            // When no Wi-Fi network setting is stored yet, the server address is also copied into
            // the external address setting.
            if (TextUtils.isEmpty(Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""))) {
                Utils.setSharedValue(mActivity, "ha_server_external_key", Utils.getSharedStringValue(mActivity, "ha_server_key", ""));
            }

            //access_token
            Utils.setSharedValue(mActivity, "ha_server_password_key", token);
            // The token sits under the same key as a password; these two flags set to true are
            // what mark it as an access token, the opposite of the password path.
            Utils.setSharedBooleanValue(mActivity, "has_server_token_access", true);
            Utils.setSharedBooleanValue(mActivity, "ha_server_temporary_key", true);

            new AlertDialog
                    .Builder(mActivity)
                    .setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                        Intent intent = new Intent(mActivity, ArielaService.class);
                        // The same exit as the password path: stop the service, launch the
                        // dashboard, then finish setup.
                        mActivity.stopService(intent);

                        Intent i = new Intent(mActivity, DashboardActivity.class);
                        mActivity.startActivity(i);
                        mActivity.finish();
                    })
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .show();
        });
    }

    @Override
    public void onConnectionStarted() {
        // When called from the click handler this runs at once; a fresh dialog is made on every
        // call and stored in mLoadingDialog for the outcome handlers.
        runOnUiThread(() -> {
            mLoadingDialog = new ProgressDialog(mActivity);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
            mLoadingDialog.setIndeterminate(true);
            // Outside touches do not close it, so it stays visible while the requests run.
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.show();
        });
    }
}
