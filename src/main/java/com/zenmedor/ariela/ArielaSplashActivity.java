/*
 * Start screen that decides where the app goes on launch. It applies the theme, sets debug mode
 * and updates the security provider, then calls initializeSplash. For the debug package, that call
 * waits until the storage permissions have been requested. initializeSplash reads the saved server
 * address and password and starts an HAConnectionTester with this activity as listener. On success
 * the dashboard opens after a short delay; on a failed test or a missing address, a bottom dialog
 * offers retry, switching servers or configuring. Two flags tie the steps together: mBackPressed
 * marks the activity as left and suppresses dialogs and navigation, while mButtonPressed tells a
 * dismissal caused by a dialog button apart from a plain dismissal, which finishes the activity.
 */
package com.zenmedor.ariela;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.DashboardWallActivity;
import com.zenmedor.arielacore.common.HAConnectionTester;

public class ArielaSplashActivity extends AppCompatActivity implements
        HAConnectionTester.IConnectionTester {

    private static final String TAG = Utils.makeTAG(ArielaSplashActivity.class);

    /**
     * Starts as the raw "ha_server_key" value and is then replaced by Utils.getServerURL for the
     * actual connection test.
     */
    private String mServerAddress;
    private String mServerPassword;
    /**
     * Holds whichever bottom dialog is current (not configured, or connection failed), so onPause
     * and the button handlers can dismiss it.
     */
    private BottomFragmentDialog mConnectionFailedDialog;
    /**
     * Set by onPause and onBackPressed and cleared by onResume. It serves as an "activity is not
     * in front" flag for the dialog and navigation guards.
     */
    private boolean mBackPressed = false;
    /**
     * Reset to false after every show(). Each button that navigates sets it to true before
     * dismissing, so the dismiss listener does not finish the activity a second time.
     */
    private boolean mButtonPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_hasplash);
        //set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#001E62"));
            //set navigation bar color
            getWindow().setNavigationBarColor(Color.parseColor("#001E62"));
        }

        String packageId = getApplicationContext().getPackageName();

        // Passes true for the debug package. For any other package it passes the current stored
        // setting, so debug mode only stays on once it has been enabled.
        Utils.enableDebugMode(this,
                (packageId.equals("com.zenmedor.arieladebug") || Utils.isDebugModeEnabled(this)));

        try {
            // Updates the platform security provider through Play services. Every failure is only
            // logged, so startup continues with the existing provider.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }

        // A process-wide static switch that lets vector drawables be loaded from resources through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        /*
         * Check if application is debug application and request READ and WRITE EXTERNAL STORAGE permissions
         * before continuing.
         * */
        if (packageId.equals("com.zenmedor.arieladebug")) {
            // Only the debug package needs both storage permissions before the splash logic runs.
            // If either is missing, they are requested under code 111, and initializeSplash is
            // deferred to onRequestPermissionsResult.
            if (Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this) &&
                    Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                Log.e(TAG, "application has STORAGE permission");
                initializeSplash();
            } else {
                Log.e(TAG, "application don't have STORAGE permission.Requesting it.");
                Utils.requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, this, 111);
            }
        } else {
            initializeSplash();
        }

        //set animation on ImageViews
        ImageView centeredLogo = findViewById(R.id.haLogoImg);
        // One Animation instance is shared by all three views. Each view is null-checked because
        // findViewById returns null when the layout lacks that id.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
        if (centeredLogo != null) {
            centeredLogo.startAnimation(myFadeInAnimation);
        }
        ImageView logoImageView = findViewById(R.id.halogo_image);
        if (logoImageView != null) {
            logoImageView.startAnimation(myFadeInAnimation);
        }
        //set animation to poweredby textview
        TextView poweredView = findViewById(R.id.tvPowered);
        if (poweredView != null) {
            poweredView.startAnimation(myFadeInAnimation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((mConnectionFailedDialog != null) && mConnectionFailedDialog.isShowing()) {
            mConnectionFailedDialog.dismiss();
        }
        // Any pause counts as leaving, including a screen lock. onConnectionSucceeded tells these
        // apart with getScreenIsOn.
        mBackPressed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mBackPressed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onRequestPermissionsResult: request code = " + requestCode);
        }

        switch (requestCode) {
            // The permission prompt pauses the activity and sets mBackPressed, and this result may
            // arrive before onResume clears it. The flag is cleared here so initializeSplash's
            // dialogs are not suppressed.
            case 111: {
                // If request is cancelled, the result arrays are empty.
                boolean accepted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        accepted = false;
                        break;
                    }
                }
                mBackPressed = false;
                initializeSplash();
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    private void initializeSplash() {
        mServerAddress = Utils.getSharedStringValue(this, "ha_server_key", "");
        mServerPassword = Utils.getSharedStringValue(this, "ha_server_password_key", "");

        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onCreate: server address = " + mServerAddress);
        }
        // An empty stored address means no server was ever set up, so the setup dialog is shown
        // and no test is run.
        if (TextUtils.isEmpty(mServerAddress)) {
            //show empty server address dialog
            showServerNotConfiguredDialog();
        } else {
            mServerAddress = Utils.getServerURL(this);
            final boolean hasAccessToken = Utils.getSharedBooleanValue(this,
                    "has_server_token_access", false);
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "server address = " + mServerAddress + " token auth = " + hasAccessToken);
            }
            // If the resolved URL is empty, the failure dialog is shown directly. Called on the
            // main thread, runOnUiThread runs the action at once.
            if (TextUtils.isEmpty(mServerAddress)) {
                runOnUiThread(() -> onServerConnectionFailed());
            } else {
                HAConnectionTester tester = new HAConnectionTester(this,
                        hasAccessToken,
                        mServerAddress,
                        mServerPassword,
                        this
                );
                tester.start();
            }
        }
    }

    private void showServerNotConfiguredDialog() {
        // The dialog is skipped if the user has already left or the activity is closing, since
        // there is no visible window to show it in.
        if (mBackPressed || isFinishing()) {
            Log.e(TAG, "showServerNotConfiguredDialog: backpressed = " + mBackPressed + " finishing = " + isFinishing());
            return;
        }
        mConnectionFailedDialog = new BottomFragmentDialog(this);
        mConnectionFailedDialog.setTitle(R.string.server_not_configured_text);
        mConnectionFailedDialog.setMessage(R.string.server_not_configured_message_text);
        mConnectionFailedDialog.setIcon(R.drawable.halogo);
        // Closing the dialog without a navigating button (Cancel, back, or a touch outside) ends
        // the splash and leaves the app.
        mConnectionFailedDialog.setOnDismissListener(dialog -> {
            dialog.dismiss();
            if (!mButtonPressed) {
                finish();
            }
        });
        // Fragment id 4 with the intro title opens the setup flow; this splash is finished so back
        // does not return to it.
        mConnectionFailedDialog.addButton(R.string.configure_text, (dialog, which) -> {
            mButtonPressed = true;
            mConnectionFailedDialog.dismiss();
            Intent intent = new Intent(ArielaSplashActivity.this, BaseFragmentActivity.class);
            intent.putExtra("extra_title",
                    getResources().getString(R.string.intro_text));
            intent.putExtra("extra_fragment_id", 4);
            startActivity(intent);
            finish();
        });
        // Fragment id 8 opens the server list for picking another saved server.
        mConnectionFailedDialog.addButton(R.string.switch_server_title, (dialog, which) -> {
            mButtonPressed = true;
            mConnectionFailedDialog.dismiss();
            //start switch server activity
            Intent intent = new Intent(ArielaSplashActivity.this, BaseFragmentActivity.class);
            intent.putExtra("extra_title",
                    getResources().getString(R.string.home_assistant_servers));
            intent.putExtra("extra_fragment_id", 8);
            startActivity(intent);
            finish();
        });
        // mButtonPressed stays false here, so the dismiss listener finishes the activity.
        mConnectionFailedDialog.addButton(R.string.cancel_text, (dialog, which) -> {
            dialog.dismiss();
        });
        mConnectionFailedDialog.show();
        // Runs right after show() returns, before any click, so every new dialog starts with the
        // flag cleared.
        mButtonPressed = false;
    }

    private void onServerConnectionFailed() {
        //check if application is in foreground
        if (mBackPressed || isFinishing()) {
            return;
        }
        mConnectionFailedDialog = new BottomFragmentDialog(this);
        mConnectionFailedDialog.setMessage(R.string.connection_server_failed_splash);
        mConnectionFailedDialog.setTitle(R.string.connection_server_failed);
        //set icon
        mConnectionFailedDialog.setIcon(R.drawable.vector_ic_wifi_disabled);
        // Same rule as the setup dialog: a plain dismissal finishes the activity, while a button
        // that sets mButtonPressed first keeps it alive.
        mConnectionFailedDialog.setOnDismissListener(dialog -> {
            mConnectionFailedDialog.dismiss();
            if (!mButtonPressed) {
                finish();
            }
        });
        // Retry re-reads the server URL and the token flag but reuses mServerPassword from
        // initializeSplash. Its result comes back through the same callbacks, so a second failure
        // builds a fresh dialog.
        mConnectionFailedDialog.addButton(R.string.try_again_text, (dialog, which) -> {
            mButtonPressed = true;
            mConnectionFailedDialog.dismiss();
            mServerAddress = Utils.getServerURL(this);
            final boolean hasAccessToken = Utils.getSharedBooleanValue(this,
                    "has_server_token_access", false);
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "onServerConnectionFailed(): server address = " + mServerAddress + " token auth = " + hasAccessToken);
            }
            HAConnectionTester tester = new HAConnectionTester(
                    ArielaSplashActivity.this,
                    hasAccessToken,
                    mServerAddress,
                    mServerPassword,
                    this
            );
            tester.start();
        });
        mConnectionFailedDialog.addButton(R.string.switch_server_title, (dialog, which) -> {
            mButtonPressed = true;
            //start switch server activity
            Intent intent = new Intent(ArielaSplashActivity.this, BaseFragmentActivity.class);
            intent.putExtra("extra_title",
                    getResources().getString(R.string.home_assistant_servers));
            intent.putExtra("extra_fragment_id", 8);
            startActivity(intent);
            finish();
            // The dismissal comes after finish(), but mButtonPressed is already true, so the
            // listener does not call finish() again.
            mConnectionFailedDialog.dismiss();
        });
        mConnectionFailedDialog.addButton(R.string.configure_text, (dialog, which) -> {
            mButtonPressed = true;
            mConnectionFailedDialog.dismiss();
            Intent intent = new Intent(ArielaSplashActivity.this, BaseFragmentActivity.class);
            intent.putExtra("extra_title",
                    getResources().getString(R.string.intro_text));
            intent.putExtra("extra_fragment_id", 4);
            startActivity(intent);
            finish();
        });
        mConnectionFailedDialog.show();
        mButtonPressed = false;
    }

    @Override
    public void onConnectionFailed() {
        Log.d(TAG, "onConnectionFailed: called");
        runOnUiThread(() -> onServerConnectionFailed());
    }

    @Override
    public void onConnectionSucceeded(String server, String token) {
        Log.d(TAG, "onConnectionSucceeded: called");
        runOnUiThread(() -> {
            // The Handler is created inside the main-thread runnable, so the delayed check also
            // runs on the main thread, 50 ms later.
            new Handler().postDelayed(() -> {
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "run: called: back pressed = " + mBackPressed);
                }
                // Navigation is skipped only when the user left while the screen stayed on. If the
                // pause came from the screen turning off, mBackPressed is true but getScreenIsOn
                // is false, so the dashboard still opens.
                if (mBackPressed && getScreenIsOn()) {
                    //application moved to background
                    return;
                }
                if (isFinishing()) {
                    Log.e(TAG, "onConnectionSucceeded: activity is finishing");
                    return;
                }
                // Android TV gets the wall-style dashboard; every other device gets the standard
                // one. The splash finishes so back does not return to it.
                final Class mainActivity = Utils.isRunningAndroidTV(this) ?
                        DashboardWallActivity.class : DashboardActivity.class;
                Intent main = new Intent(ArielaSplashActivity.this, mainActivity);
                startActivity(main);
                finish();
            }, 50);
        });
    }

    /**
     * No progress indicator is shown during the splash test; the layout's animations fill that
     * time.
     */
    @Override
    public void onConnectionStarted() {

    }

    private boolean getScreenIsOn() {
        // From API 20, the screen counts as on when any display reports a state other than
        // STATE_OFF. Older versions fall back to PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                return true;
            }
            return false;
        }
    }
}
