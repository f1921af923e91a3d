/*
 * Explains why location access is needed and lets the user grant it or skip; every forward path
 * ends in WifiNameFragment. The grant button opens a bottom sheet whose grant action calls
 * requestLocationPermission. That method asks for fine and coarse location under request code 112
 * and, from Android Q, for background location under 113. onRequestPermissionsResult continues the
 * chain: a granted 112 on Q or later triggers the 113 request, while a refusal shows an alert
 * whose dismissal still moves on. The system prompts therefore run in a fixed order, foreground
 * location first and background second.
 */
package com.zenmedor.ariela.fragments.setup;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

public class LocationPermissionDialog extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(LocationPermissionDialog.class);

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setup_locationpermission;
    }

    @Override
    protected void onViewCreated() {
        MaterialToolbar materialToolbar = findViewById(R.id.topAppBar);
        if(materialToolbar != null){
            // Only the help item is consumed; returning false for any other item leaves it to
            // other handlers.
            materialToolbar.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();
                if (id == R.id.action_menu_help) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.info_text)
                            .setIcon(R.drawable.halogo)
                            .setMessage(R.string.setup_location_text)
                            .setPositiveButton(R.string.ok_text, (dialog, id1) -> {

                            })
                            .show();
                    return true;
                }
                return false;
            });
        }
        MaterialButton grantBtn = findViewById(R.id.grantButton);
        if(grantBtn != null){
            // The bottom sheet repeats the choice: its grant action runs the permission chain,
            // while its skip action goes to WifiNameFragment without asking anything.
            grantBtn.setOnClickListener( view -> {
                BottomFragmentDialog dialog = new BottomFragmentDialog(mActivity);
                dialog.setTitle(R.string.location_enable_text);
                dialog.setMessage(R.string.setup_location_text);
                dialog.setIcon(R.drawable.vector_ic_location_white);
                dialog.setOnDismissListener(dialog1 -> dialog1.dismiss());
                dialog.addButton(R.string.grant_permission_text, (dialog1, which) -> {
                    dialog1.dismiss();
                    requestLocationPermission();
                });
                dialog.addButton(R.string.skip_text, (dialog1, which) -> {
                    dialog1.dismiss();
                    WifiNameFragment wifiNameFragment = new WifiNameFragment();
                    addAndShowFragment(wifiNameFragment);
                });
                dialog.show();
            });
        }
        MaterialButton skipBtn = findViewById(R.id.skipBtn);
        if(skipBtn != null){
            skipBtn.setOnClickListener( view -> {
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
            });
        }
    }
    /**
     * Only grantResults is inspected, and any single non-granted entry makes allOk false. An empty
     * grantResults array leaves allOk true, so it is treated the same as everything granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allOk = true;
        for(int i : grantResults){
            if(i != PackageManager.PERMISSION_GRANTED){
                allOk = false;
                break;
            }
        }
        if(com.zenmedor.arielacore.common.Utils.DEBUG){
            Log.e(TAG,"onRequestPermissionsResult(): request code = " + requestCode + " all ok = " + allOk);
        }
        // Example on Android Q: fine and coarse granted under 112 leads to a request for
        // background location under 113 and returns at once. The next screen appears only when the
        // 113 result arrives. Before Q, a granted 112 goes straight to WifiNameFragment.
        if(requestCode == 112){
            if(allOk){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    Utils.requestPermission(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, getActivity(),113);
                    return;
                }
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
            }else{
                // Tapping OK dismisses the alert, which fires the dismiss listener. Both OK and
                // any other way of closing the alert therefore advance to WifiNameFragment, so a
                // refusal never stops setup.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.info_text)
                        .setIcon(R.drawable.halogo)
                        .setMessage(R.string.permission_location_not_active_text)
                        .setOnDismissListener( dialog -> {
                            WifiNameFragment wifiNameFragment = new WifiNameFragment();
                            addAndShowFragment(wifiNameFragment);
                        })
                        .setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss())
                        .show();

            }
        }else if(requestCode == 113){
            if(allOk){
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
            }else {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.info_text)
                        .setIcon(R.drawable.halogo)
                        .setMessage(R.string.background_location_not_active_text)
                        .setOnDismissListener( dialog -> {
                            WifiNameFragment wifiNameFragment = new WifiNameFragment();
                            addAndShowFragment(wifiNameFragment);
                        })
                        .setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss())
                        .show();

            }
        }

    }

    /**
     * Asks only for what is missing, and skips to WifiNameFragment when everything needed is
     * already held. Before Q, fine and coarse are requested together under 112 if either one is
     * absent.
     */
    private void requestLocationPermission(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            if(!Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION,mActivity)){
                Utils.requestPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, getActivity(), 112);
            }else{
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
           }
        }else{
            if(!Utils.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION,mActivity)){
                // Foreground location is requested before background even when both are missing.
                // The 112 result handler then asks for background, so background is never
                // requested here while fine or coarse is still absent.
                if(!Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION,mActivity) || !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION,mActivity)){
                    Utils.requestPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, getActivity(), 112);
                    if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG,"requestLocationPermission: requesting ACCESS_FINE_LOCATION");
                }else{
                    Utils.requestPermission(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, getActivity(), 113);
                    if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG,"requestLocationPermission: requesting ACCESS_BACKGROUND_LOCATION");
                }
            }else{
                WifiNameFragment wifiNameFragment = new WifiNameFragment();
                addAndShowFragment(wifiNameFragment);
            }
        }
    }
}
