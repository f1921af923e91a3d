/*
 * Hosts one settings screen, chosen by an integer id in the launching intent, and keeps its own
 * stack of the BaseConfigFragment instances it has shown so that back navigation and permission
 * results reach the topmost one. NFC discovery intents are handled before any UI is built: each
 * record's text is sent as a broadcast to BootReceiver and the activity closes. addAndShowFragment
 * is the way fragments are shown; it hides every tracked fragment and shows the requested one. For
 * a fragment not yet tracked, it also adds it to both the fragment manager back stack and
 * mFragments, so the two grow together. onBackPressed pops the list first and then lets the
 * framework pop the back stack.
 */
package com.zenmedor.ariela;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.AboutFragment;
import com.zenmedor.ariela.fragments.AppSupportFragment;
import com.zenmedor.ariela.fragments.CameraStreamingFragment;
import com.zenmedor.ariela.fragments.DashboardsFragment;
import com.zenmedor.ariela.fragments.HAServerFragments;
import com.zenmedor.ariela.fragments.MQTTClientSetupFragment;
import com.zenmedor.ariela.fragments.NotificationsFragment;
import com.zenmedor.ariela.fragments.QuickLaunchItemsFragment;
import com.zenmedor.ariela.fragments.ShoppingListFragment;
import com.zenmedor.ariela.fragments.WearLaunchItemsFragment;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.ariela.fragments.serverconfig.MainConfigFragment;
import com.zenmedor.ariela.fragments.setup.HAWifiChooseFragment;
import com.zenmedor.ariela.fragments.setup.IntroSetupFragment;
import com.zenmedor.ariela.service.receivers.BootReceiver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BaseFragmentActivity extends AppCompatActivity {
    private static final String TAG = Utils.makeTAG(BaseFragmentActivity.class);

    /**
     * Fragments in display order; the last element is treated as the visible one by
     * onRequestPermissionsResult, onResume and onBackPressed. After recreation it is rebuilt from
     * the fragment manager in onCreate.
     */
    private final ArrayList<BaseConfigFragment> mFragments = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before the theme and layout are applied so a tag-launched instance finishes without
        // inflating anything. The check returns true for any of the three NFC discovery actions,
        // even when no message could be read.
        if (readNFCFromIntent(getIntent())) {
            finish();
            return;
        }

        Utils.applyTheme(this);
        setContentView(R.layout.activity_server_config);
        // Guarded because the status and navigation bar colour setters exist only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int color = getResources().getColor(R.color.app_status_bar_color_collapsed);
            getWindow().setStatusBarColor(color);
            int hideColor = getResources().getColor(R.color.app_navigationbar_color_hide);
            getWindow().setNavigationBarColor(hideColor);
        }
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null) {
            if (getIntent().hasExtra("extra_title")) {
                toolbar.setTitle(getIntent().getStringExtra("extra_title"));
            }
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // -1 marks "no id"; a missing extra and an explicit -1 both close the activity.
        int fragID = -1;
        if (getIntent() != null) {
            if (getIntent().hasExtra("extra_fragment_id")) {
                fragID = getIntent().getIntExtra("extra_fragment_id", -1);
            }
        }
        if (fragID == -1) {
            finish();
            return;
        }
        // On recreation the fragment manager has already restored the fragments, so they are
        // collected into mFragments and the early return avoids adding a second copy. Id 4 hides
        // the toolbar again to match case 4 below.
        if (savedInstanceState != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseConfigFragment) {
                    mFragments.add((BaseConfigFragment) f);
                }
            }
            if (!mFragments.isEmpty()) {
                if (fragID == 4) {
                    toolbar.setVisibility(View.GONE);
                }
                return;
            }
        }
        // Each id maps to one fragment; 7 and any other unlisted id reach the default and close
        // the activity. For example, id 12 shows DashboardsFragment.
        switch (fragID) {
            case 1:
                addAndShowFragment(new MainConfigFragment());
            break;
            case 2:
                addAndShowFragment(new NotificationsFragment());
            break;
            case 3:
                addAndShowFragment(new ShoppingListFragment());
            break;
            case 4:
                toolbar.setVisibility(View.GONE);
                addAndShowFragment(new IntroSetupFragment());
            break;
            case 5:
                addAndShowFragment(new HAWifiChooseFragment());
            break;
            case 6:
                MQTTClientSetupFragment mqttFrag = new MQTTClientSetupFragment();
                addAndShowFragment(mqttFrag);
            break;
            case 8:
                addAndShowFragment(new HAServerFragments());
                break;
            case 9:
                addAndShowFragment(new CameraStreamingFragment());
                break;
            case 10:
                addAndShowFragment(new AppSupportFragment());
                break;
            case 11:
                addAndShowFragment(new AboutFragment());
                break;
            case 12:
                addAndShowFragment(new DashboardsFragment());
                break;
            case 13:
                addAndShowFragment(new QuickLaunchItemsFragment());
                break;
            case 14:
                addAndShowFragment(new WearLaunchItemsFragment());
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Only the top tracked fragment receives the result; fragments below it never see it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!mFragments.isEmpty()) {
            BaseConfigFragment lastFrag = mFragments.get(mFragments.size() - 1);
            if (lastFrag != null) {
                lastFrag.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The top fragment is already in mFragments, so addAndShowFragment only hides the others and
     * shows it again, adding no back-stack entry.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mFragments.isEmpty()) {
            BaseConfigFragment lastFrag = mFragments.get(mFragments.size() - 1);
            addAndShowFragment(lastFrag);
        }
    }

    /**
     * With two tracked fragments, the top one is dropped from the list, super pops its back-stack
     * entry, and the remaining one is shown again. With one, the list empties and the activity
     * finishes without popping.
     */
    @Override
    public void onBackPressed() {
        if (!mFragments.isEmpty()) {
            mFragments.remove(mFragments.size() - 1);
        }
        if (mFragments.isEmpty()) {
            finish();
        } else {
            super.onBackPressed();
            BaseConfigFragment lastFrag = mFragments.get(mFragments.size() - 1);
            addAndShowFragment(lastFrag);
        }
    }

    /**
     * Looks the toolbar up on each call; lets hosted fragments change the title.
     */
    public void setToolBarText(String text) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(text);
    }

    /**
     * GONE rather than INVISIBLE, so the fragment area can take the toolbar's space.
     */
    public void setToolBarVisible(boolean isVisible) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Membership is tested with contains, which for Fragment compares identity. Any exception,
     * such as one thrown by commit, is logged and not rethrown to the caller.
     */
    public synchronized void addAndShowFragment(final BaseConfigFragment fragment) {
        try {
            FragmentManager man = getSupportFragmentManager();
            FragmentTransaction transaction = man.beginTransaction();
            // A new fragment is added to the holder and tagged with its simple class name.
            if (!mFragments.contains(fragment)) {
                transaction.add(R.id.fragmentHolder, fragment, fragment.getClass().getSimpleName());
            }
            // This also hides the target if it is already tracked; the show call below overrides
            // that within the same transaction.
            for (BaseConfigFragment frag : mFragments) {
                transaction.hide(frag);
            }
            transaction.show(fragment);
            // The back-stack entry and the list entry are added together, and only the first time
            // a fragment is shown.
            if (!mFragments.contains(fragment)) {
                transaction.addToBackStack(fragment.getClass().getSimpleName());
                mFragments.add(fragment);
            }
            transaction.commit();
        } catch (Exception ex) {
            Log.e(TAG, "addAndShowFragment: exception = " + ex.toString());
        }
    }

    /**
     * Returns true for any NFC discovery action and false otherwise. Each record payload is read
     * as an NDEF Text record: a status byte, then the language code, then the text.
     */
    private boolean readNFCFromIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    NdefRecord[] records = msgs[i].getRecords();
                    Log.e(TAG, "readNFCFromIntent: message = " + msgs[i]);
                    if (records != null && records.length > 0) {
                        for (NdefRecord record : records) {
                            byte[] payload = record.getPayload();
                            // Skips empty payloads and any whose language code length would leave
                            // no room for text. For example, with a 3-byte payload a length of 3
                            // is skipped, while a length of 2 yields an empty string.
                            if (payload == null || payload.length == 0 || (payload[0] & 63) >= payload.length) {
                                continue;
                            }
                            // Bit 7 of the status byte selects UTF-16; otherwise UTF-8 is used.
                            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                            // low six bits of the status byte hold the language code length
                            int languageCodeLength = payload[0] & 63;
                            try {
                                // Example: a status byte of 0x02, a 2-byte language code and 3
                                // text bytes (6 bytes in all) give offset 3 and count 6 - 2 - 1 =
                                // 3.
                                String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                                Log.e(TAG, "readNFCFromIntent: payload = " + text);
                                // Each record sends its own explicit broadcast to BootReceiver.
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending
                                // intent and replaces its text extra for every record before
                                // sending it at once. FLAG_IMMUTABLE is added only from API 23,
                                // where it exists.
                                Intent tagIntent = new Intent(BaseFragmentActivity.this, BootReceiver.class);
                                tagIntent.setAction("com.zenmedor.arielacore.nfc.tagread");
                                tagIntent.putExtra("extra_nfc_tag", text);
                                final PendingIntent pi = PendingIntent.getBroadcast(this, 0, tagIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                                Toast.makeText(BaseFragmentActivity.this, getString(R.string.sending_nfc_tag, text), Toast.LENGTH_LONG).show();
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    Log.e(TAG, "readNFCFromIntent: pending intent ex = " + e.toString());
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UnsupportedEncoding", e.toString());
                            }
                        }
                    }
                }
            }
            // True even when the intent carried no messages, so onCreate still finishes.
            return true;
        } else {
            return false;
        }
    }
}
