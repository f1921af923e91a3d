/*
 * Fills an about screen inside the base configuration fragment. getLayoutRes supplies the layout,
 * and onViewCreated writes a text block with the app name, the installed version name, a build
 * time and the documentation address. It then wires the buttons: the support button opens
 * BaseFragmentActivity with a title and a fragment id, and each other button passes one fixed web
 * address to openURL, which asks the system to view it.
 */
package com.zenmedor.ariela.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

/**
 * Fragment that shows the "about" text and buttons linking to the app's support pages.
 */

public class AboutFragment extends BaseConfigFragment {
    /**
     * Used only by openURL's error log.
     */
    private static final String TAG = Utils.makeTAG(AboutFragment.class);

    /**
     * Also appended to the about text as the website line, besides backing the documentation
     * button.
     */
    private static final String DOCUMENTATION_URL = "http://app.example/";
    private static final String CHANGELOG_URL = "http://app.example/change-log/";
    private static final String TRANSLATE_URL = "https://github.com/example-dev/example-app";
    private static final String FACEBOOK_URL = "https://www.facebook.com/example-app-page/";
    private static final String TWITTER_URL = "https://twitter.com/ExampleApp";
    private static final String PATREON_URL = "https://www.patreon.com/exampleapp";

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_about_ariela;
    }

    @Override
    protected void onViewCreated() {
        // Fallback text kept when the package manager cannot find this package; on success it is
        // replaced by the installed versionName.
        String _version = getString(R.string.unknown_text);

//we can get Version Name
        try {
            _version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, so the about text still renders with the fallback
            // version.
            e.printStackTrace();
        }
        // Builds four newline-separated lines: the app name, "Version: " plus the value above, a
        // fixed build-time line, and "Website: " plus the documentation address.
        final String _about = getString(R.string.app_name) + "\nVersion: " + _version + "\nBuild Time: 2021-02-20 09:50:54" + "\nWebsite: " + DOCUMENTATION_URL;

//we need to cast it to a TextView before we can use it
        TextView aboutView = ((TextView) findViewById(R.id.aboutAppView));

// check if view is found
        if (aboutView != null)
            aboutView.setText(_about);

        // Each button is looked up and null-checked, so a layout without a button still loads and
        // that button is simply skipped.
        MaterialButton button = ((MaterialButton) findViewById(R.id.buttonSupport));
        if (button != null) {
            button.setOnClickListener(v -> {
                // Starts a new BaseFragmentActivity carrying the support title and fragment id 10
                // as extras under the keys shown.
                Intent intent = new Intent(mActivity, BaseFragmentActivity.class);
                intent.putExtra("extra_title", getResources().getString(R.string.app_support_development));
                intent.putExtra("extra_fragment_id", 10);
                startActivity(intent);
            });
        }

        // The same variable is reused for each remaining button; each listener captures its own
        // constant address, not the variable.
        button = ((MaterialButton) findViewById(R.id.buttonDocumentation));
        if (button != null)
            button.setOnClickListener(v -> openURL(DOCUMENTATION_URL));

        button = ((MaterialButton) findViewById(R.id.buttonChangeLog));
        if (button != null)
            button.setOnClickListener(v -> openURL(CHANGELOG_URL));

        button = ((MaterialButton) findViewById(R.id.buttonTranslate));
        if (button != null)
            button.setOnClickListener(v -> openURL(TRANSLATE_URL));

        button = ((MaterialButton) findViewById(R.id.buttonFacebook));
        if (button != null)
            button.setOnClickListener(v -> openURL(FACEBOOK_URL));

        button = ((MaterialButton) findViewById(R.id.buttonTwitter));
        if (button != null)
            button.setOnClickListener(v -> openURL(TWITTER_URL));

        button = ((MaterialButton) findViewById(R.id.buttonPatreon));
        if (button != null)
            button.setOnClickListener(v -> openURL(PATREON_URL));
    }

    /**
     * Any exception from startActivity, such as no installed app being able to view the address,
     * is logged and swallowed, so a tap cannot crash the fragment.
     */
    private void openURL(String URL) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        } catch (Exception e) {
            Log.e(TAG, "openURL: exception = " + e.toString());
        }
    }
}
