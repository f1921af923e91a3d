/*
 * Setup step that prefills the device name from Utils.getTrackingName and, on Next, saves a
 * non-empty name under setting_phone_name with some characters replaced, then shows
 * ServerLocalIPFragment.
 */
package com.zenmedor.ariela.fragments.setup;

import android.os.Build;
import android.text.TextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

public class DeviceNameSetupFragment extends BaseConfigFragment {
    private final static String TAG = Utils.makeTAG(DeviceNameSetupFragment.class);

    @Override
    protected void onViewCreated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }
        TextInputEditText deviceName = findViewById(R.id.etDeviceName);
        if(deviceName != null) {
            deviceName.setText(Utils.getTrackingName(mActivity));
        }
        FloatingActionButton nextBtn = findViewById(R.id.nextBtn);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(v -> {

                String text = "";
                // The null checks cover a layout without the name field, in which case nothing is
                // saved.
                if (deviceName != null && deviceName.getText() != null) {
                    text = deviceName.getText().toString();
                }
                // An empty name leaves the stored setting unchanged instead of saving "".
                if(!TextUtils.isEmpty(text)) {
                    // Spaces, plus signs, hyphens and apostrophes become underscores, e.g. "My
                    // Phone-2" is saved as "My_Phone_2".
                    text = text.replace(' ', '_').replace('+', '_').replace('-', '_').replace('\'', '_');
                    Utils.setSharedValue(mActivity, "setting_phone_name", text);
                }

                // Moves on to the next step whether or not a name was saved.
                mActivity.addAndShowFragment(new ServerLocalIPFragment());
            });
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_ariela_setup_device_name;
    }
}
