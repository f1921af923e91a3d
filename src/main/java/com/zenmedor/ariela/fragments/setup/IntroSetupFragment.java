/*
 * Shows the first setup screen and, when its next button is tapped, sends the user either to
 * LocationPermissionDialog or straight to WifiNameFragment, depending on which location
 * permissions are already held. On view creation it also recolours the navigation bar and makes
 * one ImageUtils call whose failures are only logged. In debug builds, or when debug mode is on,
 * it also starts a fresh log file.
 */
package com.zenmedor.ariela.fragments.setup;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import java.io.File;
import java.io.IOException;

public class IntroSetupFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(IntroSetupFragment.class);

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_ariela_setup_intro;
    }

    @Override
    protected void onViewCreated() {
        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            mActivity.getWindow().setNavigationBarColor( mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }
        FloatingActionButton nextBtn = findViewById(R.id.nextBtn);
        if(nextBtn != null){
            nextBtn.setOnClickListener( view -> {
                showNextSetupState();
            });
        }
        // Any exception from this call is caught and logged, so the rest of view setup, including
        // the debug log branch below, still runs.
        try {
            ImageUtils.getInstance(mActivity)
                    .getMDIImageLink(mActivity, "mdi:home");
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        if(com.zenmedor.arielacore.common.Utils.DEBUG || Utils.isDebugModeEnabled(mActivity)){
            // Both storage permissions must already be held; nothing on this screen asks for them.
            if(Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE,mActivity) && Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,mActivity)){
                String path = mActivity.getExternalFilesDir(null)+ "/ariela_logfile.log";
                File file = new File(path);
                try{
                    // Deleting first and then creating means each time this screen is created, a
                    // new empty file at the same path is handed to Utils.launchLogcat.
                    if(file.exists()){
                        file.delete();
                    }
                    file.createNewFile();
                    Utils.launchLogcat(path);
                }catch(IOException e){
                    Log.e(TAG, "onCreate: Failed to create log = " + e.toString() );
                }
                // Runs whether or not the file creation above succeeded.
                Log.e(TAG, "onCreate: Log path = " + path );

            }else{
                Log.e(TAG, "onCreate: read storage permission not enabled");
            }

        }else{
            Log.e(TAG, "onCreate: debug mode not enabled");
        }
    }

    /**
     * Below Android Q only fine and coarse location are checked. From Q on, background location is
     * required as well, so a device on Q holding fine and coarse but not background is still sent
     * to LocationPermissionDialog.
     */
    private void showNextSetupState(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            if(!Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION,mActivity)){
                LocationPermissionDialog dialog = new LocationPermissionDialog();
                addAndShowFragment(dialog);
            }else{
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
            }
        }else{
            if(!Utils.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION,mActivity)){
                LocationPermissionDialog dialog = new LocationPermissionDialog();
                addAndShowFragment(dialog);
            }else{
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
            }
        }

    }
}
