/*
 * Manages a list of HA server profiles kept as a JSON array string in the common settings
 * database, each entry pairing a display name with its own database file name, while a separate
 * setting holds the database name of the active one. initServersList reads both settings, builds
 * HAServer rows and hands them to the adapter; creating and deleting rewrite the stored array and
 * then call initServersList again, so the list matches what is stored. Taps on rows lead through
 * confirmation dialogs to switchHAServer or deleteHAServer. Switching stores the new active
 * database, closes the current one, hands over to the running service or the splash screen, and
 * finishes the activity.
 */
package com.zenmedor.ariela.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.HAServer;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.DBSettings;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HAServerFragments extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(HAServerFragments.class);

    /**
     * Rows come from HAServersAdapter; the empty view set in onViewCreated is shown when the
     * adapter has no rows.
     */
    private ListView mServersList;
    /**
     * Each dialog field keeps the one open dialog of its kind, so reopening it or pausing the
     * fragment can dismiss the old one first; null means none is tracked.
     */
    private BottomFragmentDialog mNotificationDialog;
    private BottomFragmentDialog mDeleteDialog;
    private BottomFragmentDialog mSwitchDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_servers_fragment;
    }

    @Override
    protected void onViewCreated() {
        mServersList = findViewById(R.id.serverList);
        // Layout lookups here are null-checked, so a missing view is skipped rather than wired.
        if (mServersList != null) {
            mServersList.setEmptyView(findViewById(R.id.textViewEmpty));
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(view -> createHAServer());
        }

        // Window status and navigation bar colours can only be set from API 21 (Lollipop), so
        // older devices keep their default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(R.color.app_status_bar_color_collapsed);
            mActivity.getWindow().setStatusBarColor(color);
            int navigationBarColor = getResources().getColor(R.color.app_navigationbar_color_collapsed);
            mActivity.getWindow().setNavigationBarColor(navigationBarColor);
        }

        // Loads and shows the stored servers each time the view is created.
        initServersList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dialogs are dismissed and dropped when the fragment pauses, so none stays on screen
        // while it is paused.
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
        if (mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }
    }

    /**
     * Opens a form dialog for a new server name; pressing create appends an entry to the stored
     * array and refreshes the list, but does not make the new server active.
     */
    private void createHAServer() {
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }

        mNotificationDialog = new BottomFragmentDialog(mActivity, R.layout.message_add_server);
        mNotificationDialog.setTitle(R.string.create_server_text);
        mNotificationDialog.setIcon(R.drawable.halogo);
        mNotificationDialog.setOnDismissListener(dialog -> dialog.dismiss());
        mNotificationDialog.addButton(R.string.create_text, (dialogInterface, i) -> {
            TextInputEditText nameEntry = mNotificationDialog.findViewById(R.id.editTitle);
            // An empty name shows a toast and returns before settings are opened, so no entry is
            // added and this handler does not dismiss the dialog.
            if(TextUtils.isEmpty(nameEntry.getText())) {
                Toast.makeText(mActivity, R.string.error_create_server_text, Toast.LENGTH_LONG).show();
                return;
            }

            DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
            String serversList = settings.getStringProperty("setting_common_ha_servers", "");
            JSONArray array = null;
            try {
                // An empty stored value starts a fresh array; a malformed one throws, which skips
                // the save and refresh but still closes settings and dismisses the dialog.
                if(!TextUtils.isEmpty(serversList)) {
                    array = new JSONArray(serversList);
                } else {
                    array = new JSONArray();
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("server_name", nameEntry.getText().toString());
                // The database file name is made unique with the current time in milliseconds:
                // "HAServer_", that number, then ".db". Deleting and switching match servers by
                // this name, not by display name.
                jsonObject.put("server_db", "HAServer_" + System.currentTimeMillis() + ".db");
                array.put(jsonObject);

                settings.setStringProperty("setting_common_ha_servers", array.toString());
                // The refresh runs after the write so the new row appears at once.
                initServersList();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Settings are closed whether or not the JSON step succeeded; a failure to close is
            // only logged.
            try {
                settings.close();
            } catch (Exception e) {
                Log.e(TAG, "createServer: exception = " + e.toString());
            }

            runOnUiThread(() -> dialogInterface.dismiss());
        });

        mNotificationDialog.show();
    }

    /**
     * Rebuilds the adapter from storage on every call, so the other methods use it as the refresh
     * after any change.
     */
    private void initServersList() {
        DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
        String serversList = settings.getStringProperty("setting_common_ha_servers", "");
        // Active database name; it is read before any seeding below, so on first run it is empty.
        String activeServerDb = settings.getStringProperty("setting_common_ha_server", "");

        final ArrayList<HAServer> servers = new ArrayList<>();
        try {
            // With no stored list, a default entry pointing at ArielaSettings.db is written and
            // made active, so later reads find a populated list.
            if(TextUtils.isEmpty(serversList)) {
                JSONArray array = new JSONArray();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("server_name", mActivity.getResources().getString(R.string.default_text));
                jsonObject.put("server_db", "ArielaSettings.db");
                array.put(jsonObject);

                settings.setStringProperty("setting_common_ha_servers", array.toString());
                settings.setStringProperty("setting_common_ha_server", "ArielaSettings.db");
            }

            // Parses the string read at the top of the method; the value seeded above is not
            // re-read here.
            JSONArray jsonArray = new JSONArray(serversList);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(jsonObject != null) {
                    String serverName = jsonObject.getString("server_name");
                    String serverDb = jsonObject.getString("server_db");
                    // A row is active when its database name equals the stored active name; for
                    // example, an active name of HAServer_5.db marks only the entry with that
                    // server_db.
                    boolean isActive = activeServerDb.equals(serverDb) ? true : false;
                    servers.add(new HAServer(serverName, serverDb, isActive));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "initServersList: exception = " + e.toString());
        }

        try {
            settings.close();
        } catch (Exception e) {
            Log.e(TAG, "initServersList: exception = " + e.toString());
        }

        // If nothing was stored or no entry was parsed, one in-memory default row, marked active,
        // is added, so the adapter always gets at least one row.
        if(TextUtils.isEmpty(serversList) || servers.isEmpty()) {
            servers.add(new HAServer(mActivity.getResources().getString(R.string.default_text),
                    "ArielaSettings.db", true));
        }

        HAServersAdapter adapter = new HAServersAdapter(mActivity, servers);
        mServersList.setAdapter(adapter);
        mServersList.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the first stored entry whose database name matches the server, writes the array
     * back, then refreshes the list.
     */
    private void deleteHAServer(HAServer server) {
        DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
        String serversList = settings.getStringProperty("setting_common_ha_servers", "");
        try {
            JSONArray array = new JSONArray(serversList);
            // -1 means no match, in which case the array is written back unchanged.
            int index = -1;
            for(int i = 0; i < array.length();i++) {
                JSONObject object = array.getJSONObject(i);
                if(object != null) {
                    String serverDB = object.getString("server_db");
                    if(serverDB.equals(server.getServerDB())) {
                        index = i;
                        break;
                    }
                }
            }
            if(index != -1) {
                // JSONArray.remove exists only from API 19 (KitKat); below that the entry stays in
                // the stored list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    array.remove(index);
                }
            }

            settings.setStringProperty("setting_common_ha_servers", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            settings.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteHAServer: exception = " + e.toString());
        }

        /* refresh the view */
        initServersList();
    }

    private void switchHAServer(HAServer server) {
        // Switching to the server that is already active only shows a toast.
        if(server.getActive()) {
            Toast.makeText(mActivity, R.string.switch_server_already_active, Toast.LENGTH_LONG).show();
            return;
        }

        DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
        // The new choice is stored and settings closed before the current database is closed and
        // the switch is handed off.
        settings.setStringProperty("setting_common_ha_server", server.getServerDB());

        try {
            settings.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteHAServer: exception = " + e.toString());
        }

        com.zenmedor.arielacore.common.Utils.closeCurrentDB();

        // A running ArielaService is asked to switch; otherwise the splash activity is started.
        // The current activity finishes in both cases.
        if (com.zenmedor.arielacore.common.Utils.isArielaServiceRunning(mActivity, ArielaService.class)) {
            ServiceClient.getInstance(mActivity).switchServer();
        } else {
            startActivity(new Intent(mActivity, ArielaSplashActivity.class));
        }

        mActivity.finish();
    }

    /**
     * Confirms the switch to the tapped server; yes calls switchHAServer, which itself rejects a
     * server that is already active.
     */
    private void onHAServerClicked(HAServer server) {
        if(mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }

        // The confirmation string is a format pattern that takes the server name as its argument.
        String message = String.format(mActivity.getResources().getString(R.string.switch_server_confirmation), server.getName());
        mSwitchDialog = new BottomFragmentDialog(mActivity);
        mSwitchDialog.setTitle(R.string.switch_server_title);
        mSwitchDialog.setMessage(message);
        mSwitchDialog.setIcon(R.drawable.halogo);
        mSwitchDialog.setOnDismissListener(dialog -> dialog.dismiss());
        mSwitchDialog.addButton(R.string.yes_text, (dialogInterface, i) ->
                switchHAServer(server));
        mSwitchDialog.addButton(R.string.no_text, (dialogInterface, i) ->
                dialogInterface.dismiss());
        mSwitchDialog.show();
    }

    /**
     * Checks run before the confirmation: the active server and any server whose display name
     * equals the default label cannot be deleted, and both cases show the same toast.
     */
    private void onDeleteHAServer(HAServer server) {
        if(server.getActive()) {
            Toast.makeText(mActivity, R.string.active_server_cannot_be_deleted, Toast.LENGTH_LONG).show();
            return;

        }

        if(server.getName().equals(getString(R.string.default_text))) {
            Toast.makeText(mActivity, R.string.active_server_cannot_be_deleted, Toast.LENGTH_LONG).show();
            return;

        }

        if(mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }

        String message = String.format(mActivity.getResources().getString(R.string.delete_server_confirmation),
                server.getName());
        mDeleteDialog = new BottomFragmentDialog(mActivity);
        mDeleteDialog.setTitle(R.string.delete_server_title);
        mDeleteDialog.setMessage(message);
        mDeleteDialog.setIcon(R.drawable.halogo);
        mDeleteDialog.setOnDismissListener(dialog -> dialog.dismiss());
        mDeleteDialog.addButton(R.string.yes_text, (dialogInterface, i) ->
                deleteHAServer(server));
        mDeleteDialog.addButton(R.string.no_text, (dialogInterface, i) ->
                dialogInterface.dismiss());
        mDeleteDialog.show();
    }

    /**
     * Resource id 0 is passed because getView inflates ha_server_item itself.
     */
    private class HAServersAdapter extends ArrayAdapter<HAServer> {
        private HAServersAdapter(Context context, ArrayList<HAServer> servers) {
            super(context, 0, servers);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            HAServer server = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            final View result;

            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.ha_server_item, parent, false);
                viewHolder.mTitle = convertView.findViewById(R.id.serverNameView);
                viewHolder.mDismiss = convertView.findViewById(R.id.removeBtn);
                viewHolder.mParent = convertView.findViewById(R.id.list_item_holder);

                result = convertView;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }

            if(viewHolder == null) {
                return result;
            }

            if(viewHolder.mTitle != null) {
                viewHolder.mTitle.setText(server != null ? server.getName() : "");
            }

            // Listeners are set on every call because a recycled row must act on the server now at
            // this position, not the one it showed before.
            viewHolder.mParent.setOnClickListener(view -> onHAServerClicked(server));

            viewHolder.mDismiss.setOnClickListener(v -> {
                // The remove button rejects the active server here with its own message before
                // onDeleteHAServer runs its own checks.
                if(server != null && server.getActive()) {
                    Toast.makeText(mActivity, R.string.active_server_cannot_delete, Toast.LENGTH_LONG).show();
                    return;
                }
                if(server != null) {
                    onDeleteHAServer(server);
                }
            });

            return result;
        }
    }

    /**
     * Caches the three row views that are looked up once, when the row is inflated.
     */
    private static class ViewHolder {
        TextView mTitle;
        ImageButton mDismiss;
        RelativeLayout mParent;
    }
}
