/*
 * Lets the user pick a .pfx, .crt or .p12 certificate during setup, copies it to one fixed file in
 * the app cache directory, and on Next saves that cache path and the typed password to shared
 * settings before opening the device-name step. The certificate field is the link between the two
 * handlers. The chooser fills it with the picked path and clears it when the file is missing or
 * the copy fails. Next stores the cache path only when the field is non-empty, and otherwise
 * stores an empty path.
 */
package com.zenmedor.ariela.fragments.setup;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obsez.android.lib.filechooser.ChooserDialog;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CertificateFragment extends BaseConfigFragment {
    private final static String TAG = Utils.makeTAG(CertificateFragment.class);
    /**
     * Shows the picked certificate's path; whether it is empty when Next is pressed decides if the
     * cached copy's path gets saved.
     */
    private EditText mEditCertificate;

    /**
     * Copies sourceFile into destFile through NIO channels, creating missing parent directories
     * and the destination file first; each channel is closed on success and on failure, and a
     * close error during failure handling is swallowed so the first error reaches the caller.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = new FileInputStream(sourceFile).getChannel();
        try {
            FileChannel destination = new FileOutputStream(destFile).getChannel();
            try {
                // The output stream is opened without append, so an existing destination is
                // overwritten from position 0.
                destination.transferFrom(source, 0, source.size());
            }
            catch (Throwable t){
                if(destination!=null) {
                    try {
                        destination.close();
                    }
                    catch (Throwable tt){
                        // ignore close failure, the original error is rethrown
                    }
                }
                throw t;
            }
            // Reached only after a successful transfer; the catch above already closed the channel
            // on failure.
            if(destination!=null){
                destination.close();
            }
        }
        catch (Throwable t){
            if(source!=null){
                try{
                    source.close();
                }
                catch (Throwable tt){
                    // ignore close failure, the original error is rethrown
                }
            }
            throw t;
        }
        if(source!=null){
            source.close();
        }
    }

    @Override
    protected void onViewCreated() {
        // Navigation bar colour can only be set from API 21; older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }
        final MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        if (toolbar != null) {
            // Only the help item is handled; returning false leaves other menu items to default
            // handling.
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_menu_help) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.info_text)
                            .setIcon(R.drawable.halogo)
                            .setMessage(R.string.certificate_message_info)
                            .setPositiveButton(R.string.ok_text, (dialog, id) -> {
                            })
                            .show();
                    return true;
                }
                return false;
            });
        }
        mEditCertificate = findViewById(R.id.editCertificate);
        Button btnBrowse = findViewById(R.id.btnSearchCertificate);
        TextView certificatePathTextView = findViewById(R.id.certificatePathTextView);

        if (certificatePathTextView != null) {
            // From API 28 the app's external Documents folder is named in the hint as the place to
            // copy a certificate into; on older versions the hint is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String path = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                certificatePathTextView.setText(String.format(mActivity.getResources().getString(R.string.copy_certificate_text), path));
            } else {
                certificatePathTextView.setVisibility(View.GONE);
            }
        }

        if (btnBrowse != null) {
            String path;
            // The chooser starts in that same folder on API 28 and up; below that an empty start
            // path is passed, leaving the start location to the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                path = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            } else {
                path = "";
            }
            // Lists files only, without hidden ones, restricted to the three certificate
            // extensions.
            btnBrowse.setOnClickListener(v -> new ChooserDialog(mActivity)
                    .withFilter(false, false, "pfx", "crt", "p12")
                    .withStartFile(path)
                    .withResources(R.string.choose_certificate, R.string.title_choose, R.string.dialog_cancel)
                    .withChosenListener((path1, pathFile) -> {
                        if(pathFile != null && pathFile.exists()) {
                            mEditCertificate.setText(path1);
                            //copy the certificate to cache directory
                            File cacheDir = mActivity.getCacheDir();
                            // Whatever extension was picked, the copy always goes to this one .pfx
                            // name, so only one custom certificate is kept, and the Next handler
                            // rebuilds exactly this path.
                            File customizeCertificate = new File(cacheDir + File.separator + "user_custom_certificate.pfx");
                            // Removes the earlier copy before writing the new one; copyFile then
                            // creates the file again.
                            if(customizeCertificate.exists()) {
                                customizeCertificate.delete();
                            }
                            try {
                                copyFile(pathFile, customizeCertificate);
                            }
                            catch (IOException exception) {
                                // A failed copy clears the field, so Next saves an empty
                                // certificate path instead of pointing at a partial file.
                                Log.e(TAG, "onChoosePath: exception = " + exception.toString());
                                mEditCertificate.setText("");
                            }
                        }
                        else {
                            // A null or missing selection also clears the field, dropping any
                            // earlier choice.
                            mEditCertificate.setText("");
                        }
                        Log.e(TAG, "onChoosePath = " + path1 + " pathFile = " + pathFile.getAbsolutePath());
                    })
                    .build()
                    .show());
        }

        EditText editCertificatePassword = findViewById(R.id.editCertificatePassword);
        //next
        FloatingActionButton nextBtn = findViewById(R.id.nextBtn);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(v -> {
                String certCachePath = "";
                // Example: a picked file that copied fine leaves the field set, so the cache path
                // is saved; after a failed copy the field is empty and "" is saved.
                if(!TextUtils.isEmpty(mEditCertificate.getText())) {
                    certCachePath = mActivity.getCacheDir() + File.separator + "user_custom_certificate.pfx";
                }

                // The trimmed password is saved even when no certificate was chosen.
                Utils.setSharedValue(mActivity, "setting_key_certificate_password", editCertificatePassword.getText().toString().trim());
                Utils.setSharedValue(mActivity, "setting_key_pcks_certificate", certCachePath);

                // The next setup step is shown whether or not a certificate was set.
                addAndShowFragment(new DeviceNameSetupFragment());
            });
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setup_certificate;
    }
}
