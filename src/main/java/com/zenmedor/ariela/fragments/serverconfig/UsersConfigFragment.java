/*
 * Lists the server's user accounts, shows one account's details, and creates or deletes accounts,
 * all through ServiceClient requests whose listener callbacks post UI work with runOnUiThread.
 * onViewCreated shows a spinner and calls loadUsersList, whose callback parses the JSON reply into
 * HAUser rows for a ListView or leaves the screen when none are parsed. Creating an account takes
 * two chained requests: the create request returns the new id, which the credentials request then
 * uses. A successful delete or creation reloads the list. The three dialog fields are shared
 * between these flows, and onPause dismisses whichever are showing.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.CustomRequest;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersConfigFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(UsersConfigFragment.class);

    /**
     * Marker looked for in the delete reply text; when present, the user is told they cannot
     * delete their own account and the list is not reloaded.
     */
    private static final String NO_DELETE_SELF = "no_delete_self";

    /**
     * Set in onViewCreated; every request in this class is sent through it, so no send may happen
     * before onViewCreated runs.
     */
    private ServiceClient mClient;
    /**
     * At most one add-user dialog is kept; createUser() dismisses an older one before building a
     * new one, and onPause dismisses and clears it.
     */
    private BottomFragmentDialog mAddUserDialog;
    private AlertDialog mUserInfoDialog;
    /**
     * Spinner shown until the first list reply arrives; onPause sets it to null, so the list
     * callback checks for null before dismissing it.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_users;
    }

    @Override
    protected void onViewCreated() {
        final int renderColor;
        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            renderColor = R.color.app_navigationbar_color_collapsed;
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(renderColor));
        }

        mClient = ServiceClient.getInstance(mActivity);

        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        // Touches outside the spinner must not close it while the first list request is pending.
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();

        // The list request is sent before the add button is wired, so its reply may arrive while
        // the rest of the setup is still running.
        loadUsersList();

        FloatingActionButton addUserButton = findViewById(R.id.fab);
        if (addUserButton != null) {
            addUserButton.setOnClickListener((v) -> createUser());
        }
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.users_text));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each open dialog is dismissed and dropped here so none outlives the paused screen, then
        // the toolbar title goes back to the server config text.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        if (mUserInfoDialog != null && mUserInfoDialog.isShowing()) {
            mUserInfoDialog.dismiss();
            mUserInfoDialog = null;
        }

        if (mAddUserDialog != null && mAddUserDialog.isShowing()) {
            mAddUserDialog.dismiss();
            mAddUserDialog = null;
        }

        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        RelativeLayout parent;
        TextView configName;
        TextView configSummary;
    }

    private class UsersAdapter extends ArrayAdapter<HAUser> {
        UsersAdapter(Context context, List<HAUser> users) {
            super(context, R.layout.server_config_item, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View itemView;
            // A null convertView means a new row must be inflated; otherwise the holder stored in
            // its tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = ((LayoutInflater) LayoutInflater.from(getContext()))
                        .inflate(R.layout.server_config_item, parent, false);
                holder.configName = itemView.findViewById(R.id.configName);
                holder.configSummary = itemView.findViewById(R.id.configMessage);
                holder.parent = itemView.findViewById(R.id.configParent);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }
            final HAUser user = getItem(position);
            holder.configName.setText(user.getName());
            holder.configSummary.setText(user.getID());
            // Set on every bind, because a recycled row may have shown a different user before.
            holder.parent.setOnClickListener((view) -> onUserChosen(user));
            return itemView;
        }
    }

    private void initUsersList(ArrayList<HAUser> users) {
        ListView listView = findViewById(R.id.listviewUsers);
        // A new adapter is installed on each load, so a reload after create or delete replaces the
        // whole list.
        listView.setAdapter(new UsersAdapter(mActivity, users));
    }

    private void onUsersRetrieveFailed() {
        Toast.makeText(mActivity, R.string.failed_to_retrieve_users, Toast.LENGTH_LONG).show();
        // Leaves this screen, since there is nothing to show without a list.
        mActivity.onBackPressed();
    }

    /**
     * Immutable values read from one entry of the list reply.
     */
    private static class HAUser {
        private final String mID;
        private final String mName;
        private final boolean mOwner;
        private final boolean mActive;
        private final boolean mSystemGenerated;

        HAUser(String id, String name, boolean owner, boolean active, boolean sysgen) {
            mID = id;
            mName = name;
            mOwner = owner;
            mActive = active;
            mSystemGenerated = sysgen;
        }

        String getID() {
            return mID;
        }

        public String getName() {
            return mName;
        }

        boolean getOwner() {
            return mOwner;
        }

        public boolean getActive() {
            return mActive;
        }

        boolean getSystemGenerated() {
            return mSystemGenerated;
        }
    }

    private void onUserChosen(final HAUser user) {
        if (user == null) {
            Log.e(TAG, "onUserChosen: null user instance");
            return;
        }
        // Only one info dialog is shown at a time; an open one is replaced.
        if (mUserInfoDialog != null && mUserInfoDialog.isShowing()) {
            mUserInfoDialog.dismiss();
            mUserInfoDialog = null;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        // For example, an owner who is active and not system generated gives "ID: <id>\nOwner:
        // true\nActive: true\nSystem generated: false".
        String msg = "ID: " + user.getID()
                + "\nOwner: " + user.getOwner()
                + "\nActive: " + user.getActive()
                + "\nSystem generated: " + user.getSystemGenerated();
        alertDialogBuilder.setTitle(user.getName())
                .setMessage(msg)
                .setPositiveButton(R.string.ok_text, (dialogInterface, vv) -> dialogInterface.dismiss())
                .setNegativeButton(R.string.delete_text, (dialogInterface, vv) -> {
                    dialogInterface.dismiss();
                    deleteUser(user);
                })
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setOnDismissListener(DialogInterface::dismiss);
        mUserInfoDialog = alertDialogBuilder.show();
    }

    private void loadUsersList() {
        mClient.send(new CustomRequest("config/auth/list"),
                new IResultRequestListener.Stub() {
                    @Override
                    public void onRequestResult(boolean success, byte[] message, boolean compressed) {
                        // The reply is decoded before any parsing; screen changes are posted with
                        // runOnUiThread.
                        final String decoded = Utils.getDecompressedText(message, compressed);
                        runOnUiThread(() -> {
                            // The spinner is dismissed on every reply, whether or not it parses.
                            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        });
                        final ArrayList<HAUser> users = new ArrayList<>();
                        // Any exception stops parsing but keeps the users already added: if the
                        // entry at index 2 lacks "is_owner", entries 0 and 1 are still listed.
                        try {
                            JSONObject json = new JSONObject(decoded);
                            JSONArray jsonArray = json.getJSONArray("result");
                            for (int ii = 0; ii < jsonArray.length(); ii++) {
                                JSONObject jsonResult = jsonArray.getJSONObject(ii);
                                HAUser user = new HAUser(jsonResult.getString("id"),
                                        jsonResult.getString("name"),
                                        jsonResult.getBoolean("is_owner"),
                                        jsonResult.getBoolean("is_active"),
                                        jsonResult.getBoolean("system_generated"));
                                users.add(user);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onRequestResult: exception");
                        }

                        // A reply with no users and a reply that fails on its first entry are
                        // handled the same way, as a failure that leaves the screen.
                        if (users.isEmpty()) {
                            runOnUiThread(UsersConfigFragment.this::onUsersRetrieveFailed);
                        } else {
                            runOnUiThread(() -> initUsersList(users));
                        }
                    }
                }
        );
    }

    /**
     * Command path "config/auth/create", carrying the display name of the new account.
     */
    private static class CreateUserRequest extends HassRequest {
        protected final String name;
        CreateUserRequest(String name) {
            super("config/auth/create");
            this.name = name;
        }
    }

    /**
     * Command path "config/auth_provider/homeassistant/create", binding a login name and password
     * to an existing user id.
     */
    private static class UserCredentialsRequest extends HassRequest {
        final String user_id;
        final String username;
        protected final String password;
        UserCredentialsRequest(String id, String username, String password) {
            super("config/auth_provider/homeassistant/create");
            user_id = id;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Command path "config/auth/delete", carrying the id of the chosen user.
     */
    private static class DeleteUserRequest extends HassRequest {
        final String user_id;
        DeleteUserRequest(HAUser user) {
            super("config/auth/delete");
            this.user_id = user.getID();
        }
    }

    /**
     * First step of creation. The success flag is only logged; the flow goes on only if
     * result.user.id can be read from the reply, which is passed to updateUserCredentials.
     */
    private void createUser(String name, String userName, String password) {
        mClient.send(new CreateUserRequest(name), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] message, boolean compressed) {
                final String decoded = Utils.getDecompressedText(message, compressed);
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: success = " + success + " message = " + decoded);
                }
                try {
                    JSONObject json = new JSONObject(decoded);
                    JSONObject result = json.getJSONObject("result");
                    JSONObject user = result.getJSONObject("user");
                    updateUserCredentials(user.getString("id"), userName, password);
                } catch (JSONException ignored) {
                    // An unparsable reply is reported with an empty error text, so the toast ends
                    // with "Error = ".
                    onUserCreationFailed("");
                }
            }
        });
    }

    /**
     * Runs its work on the UI thread, so the request callbacks can call it directly; it also
     * closes the add-user dialog.
     */
    private void onUserCreationFailed(String errorMessage) {
        runOnUiThread(() -> {
            Toast.makeText(mActivity, "Something went wrong. Please try again later. Error = " + errorMessage, Toast.LENGTH_LONG).show();
            mAddUserDialog.dismiss();
        });
    }

    /**
     * Second step of creation. On success it confirms with a toast, closes the dialog and reloads
     * the list; otherwise it reports the server's error message.
     */
    private void updateUserCredentials(String id, String userName, String password) {
        mClient.send(new UserCredentialsRequest(id, userName, password), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] message, boolean compressed) {
                final String decoded = Utils.getDecompressedText(message, compressed);
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: success = " + success + " message = " + decoded);
                }
                if (success) {
                    runOnUiThread(() -> {
                        Toast.makeText(mActivity, "User \"" + userName + "\" has been created", Toast.LENGTH_LONG).show();
                        mAddUserDialog.dismiss();
                        // Reloading here rebuilds the adapter, so the new account shows up without
                        // leaving the screen.
                        loadUsersList();
                    });
                } else {
                    // Stays empty when the reply has no "error" object or that object has no
                    // "message".
                    String errorMessage = "";
                    try {
                        JSONObject jsonObject = new JSONObject(decoded);
                        JSONObject error = jsonObject.getJSONObject("error");
                        errorMessage = error.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onUserCreationFailed(errorMessage);
                }

            }
        });
    }
    
    /**
     * Builds and shows the add-user form; the actual requests start only from its Create button.
     */
    private void createUser() {
        if (mAddUserDialog != null && mAddUserDialog.isShowing()) {
            mAddUserDialog.dismiss();
            mAddUserDialog = null;
        }
        mAddUserDialog = new BottomFragmentDialog(mActivity, R.layout.message_add_user);
        mAddUserDialog.setTitle(R.string.add_user);
        mAddUserDialog.setIcon(R.drawable.vector_ic_dashboard);
        mAddUserDialog.setOnDismissListener(DialogInterface::dismiss);

        // A field whose view is not found stays null, which TextUtils.isEmpty treats the same as
        // an empty string.
        mAddUserDialog.addButton(R.string.create_text, (dialog, which) -> {
            TextInputEditText nameEdit = mAddUserDialog.findViewById(R.id.editName);
            TextInputEditText userNameEdit = mAddUserDialog.findViewById(R.id.editUserName);
            TextInputEditText passwordEdit = mAddUserDialog.findViewById(R.id.editPassword);
            String name = null;
            String userName = null;
            String password = null;
            if (nameEdit != null) {
                name = nameEdit.getText().toString();
            }

            if (userNameEdit != null) {
                userName = userNameEdit.getText().toString();
            }

            if (passwordEdit != null) {
                password = passwordEdit.getText().toString();
            }
            // The form is closed before the checks, so after an empty-field toast the user has to
            // open the form again.
            mAddUserDialog.dismiss();

            // Fields are checked in the order name, user name, password, and only the first empty
            // one is reported.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(mActivity, R.string.name_cannot_be_empty, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(userName)) {
                Toast.makeText(mActivity, R.string.user_name_cannot_be_empty, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(mActivity, R.string.password_cannot_be_empty, Toast.LENGTH_LONG).show();
            } else {
                createUser(name, userName, password);
            }
        });
        mAddUserDialog.show();
    }

    private void deleteUser(final HAUser user) {
        if (user == null) {
            Log.e(TAG, "deleteUser: null user parameter");
            return;
        }
        // The reply is checked for the self-delete marker before its success flag, so that case
        // always gets its own message.
        mClient.send(new DeleteUserRequest(user), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] message, boolean compressed) {
                final String decoded = Utils.getDecompressedText(message, compressed);
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: success = " + success + " message = " + decoded);
                }
                if (!TextUtils.isEmpty(decoded) && decoded.contains(NO_DELETE_SELF)) {
                    runOnUiThread(() -> Toast.makeText(mActivity, R.string.unable_to_delete_own_account, Toast.LENGTH_LONG).show());
                    return;
                }

                // Only a successful delete reloads the list; a failure without the marker shows
                // nothing to the user.
                if (success) {
                    loadUsersList();
                }
            }
        });
    }
}
