/*
 * A settings screen where the user enters an external server address for remote access, has it
 * checked, and stores it once the check passes. The Connect button normalizes the typed URL and
 * starts an HAConnectionTester, passing this activity as the callback target. The tester then
 * reports back through onConnectionStarted, onConnectionFailed and onConnectionSucceeded, which
 * show a spinner and then a result dialog. mLoadingDialog is the state these callbacks share,
 * together with onPause. The stored value lives under the "ha_server_external_key" shared
 * preference, and the Clear button empties it.
 */
package com.zenmedor.ariela;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.HAConnectionTester;

import java.net.URL;

public class ArielaExternalSetupActivity extends AppCompatActivity implements
        HAConnectionTester.IConnectionTester {

    private static final String TAG = Utils.makeTAG(ArielaExternalSetupActivity.class);

    /**
     * Created anew by each onConnectionStarted. Dismissed by the failure and success callbacks and
     * by onPause; only the failure path sets it back to null.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Read once in onCreate, defaulting to "", and passed unchanged to every connection test
     * started from this screen.
     */
    private String mServerPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_ariela_external_setup);
        // Read only once. The click lambda captures this value, so a change to the preference
        // while the screen is open is not seen until the activity is recreated.
        final boolean hasAccessToken = Utils
                .getSharedBooleanValue(this, "has_server_token_access", false);

        //set status bar and navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(R.color.app_status_bar_color_collapsed);
            getWindow().setStatusBarColor(color);
            int navColor = getResources().getColor(R.color.app_navigationbar_color_hide);
            getWindow().setNavigationBarColor(navColor);
        }
        mServerPassword = Utils.getSharedStringValue(this, "ha_server_password_key", "");
        Button btnSave = findViewById(R.id.connectBtn);
        final TextInputEditText textView = findViewById(R.id.editServer);
        // The example address is shown as a hint only while the field has focus, and cleared when
        // focus leaves.
        textView.setOnFocusChangeListener((view, b) -> {
            if (b) {
                textView.setHint("http://myserver.myaddress:8123");
            } else {
                textView.setHint("");
            }
        });

        btnSave.setOnClickListener(view -> {
            // An empty field becomes "", so new URL below throws, the error is logged, and the
            // tester still receives "".
            String url = !TextUtils.isEmpty(textView.getText()) ? textView.getText().toString() : "";
            // A trailing '/' is stripped first. A missing port is inserted right after the host
            // below.
            url = Utils.removeEndCharacter(url, '/');
            try {
                URL httpUrl = new URL(url);
                int port = httpUrl.getPort();
                if (port == -1) {
                    if (url.startsWith("https")) {
                        url = new URL(httpUrl.getProtocol(), httpUrl.getHost(), 443,
                                httpUrl.getFile()).toString();
                    } else {
                        url = new URL(httpUrl.getProtocol(), httpUrl.getHost(), 8123,
                                httpUrl.getFile()).toString();
                    }
                }
            } catch (Exception e) {
                // On a parse failure the string from before the port step is kept and still passed
                // to the tester, so the connection check itself reports the bad address.
                Log.e(TAG, "connect: exception = " + e.toString());
            }

            // This activity is both the Context and the listener, so the tester's results come
            // back to the three callbacks below.
            HAConnectionTester tester = new HAConnectionTester(
                    this,
                    hasAccessToken,
                    url,
                    mServerPassword,
                    this
            );
            tester.start();
        });

        Button clearBtn = findViewById(R.id.clearConfigBtn);
        // Only the external address preference is emptied. Other stored server settings and the
        // text field are left as they are.
        clearBtn.setOnClickListener(v -> {
            Utils.setSharedValue(this,
                    "ha_server_external_key", "");

            Toast.makeText(this,
                    getResources().getString(R.string.current_external_config_cleared),
                    Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the spinner so it is not left attached when the activity leaves the
        // foreground. The reference is kept, so later callbacks still check isShowing.
        if ((mLoadingDialog != null) && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed() {
        // Callbacks may come from the tester's own thread, and dialogs must be built on the main
        // thread.
        runOnUiThread(() -> {
            if ((mLoadingDialog != null) && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            // isDestroyed exists only from API 17. Showing a dialog on a destroyed or finishing
            // activity would attach it to a window that is going away, so the callback stops there
            // instead.
            if (Build.VERSION.SDK_INT >= 17) {
                if (isDestroyed()) {
                    return;
                }
            }
            if (isFinishing()) {
                return;
            }
            // On failure the dialog only closes. The activity stays open so the user can edit the
            // address and try again.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.connection_server_failed_message)
                    //set positive button
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        //set what would happen when positive button is clicked
                        dialog.dismiss();
                    })
                    //set icon
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                    })
                    //set on key listener
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        // Back is consumed here by closing the dialog. Returning true keeps the
                        // key from reaching the activity, so the screen itself does not close on
                        // the same press.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }).show();
        });
    }

    @Override
    public void onConnectionSucceeded(String server, String token) {
        runOnUiThread(() -> {
            if ((mLoadingDialog != null) && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            // The address is stored before the destroyed and finishing checks, so a successful
            // test is kept even when no confirmation can be shown. The value saved is the server
            // string the tester reports, not the text field's content.
            Utils.setSharedValue(this,
                    "ha_server_external_key", server);

            if (Build.VERSION.SDK_INT >= 17) {
                if (isDestroyed()) {
                    return;
                }
            }
            if (isFinishing()) {
                return;
            }
            // Unlike the failure dialog, any way of closing this one runs the dismiss listener,
            // which finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    //set positive button
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        //set what would happen when positive button is clicked
                        dialog.dismiss();
                    })
                    //set icon
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                        finish();
                    })
                    //set on key listener
                    .setOnKeyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }).show();
        });
    }

    @Override
    public void onConnectionStarted() {
        runOnUiThread(() -> {
            // A new dialog replaces any earlier reference, and onPause or a later callback
            // dismisses the newest one.
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setMessage(getString(R.string.connecting_please_wait));
            mLoadingDialog.setIndeterminate(true);
            // Only touches outside are blocked. Cancelable is left at the dialog default.
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.show();
        });
    }
}
