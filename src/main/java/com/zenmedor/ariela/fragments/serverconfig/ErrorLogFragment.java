/*
 * Fetches the server's error log over HTTP and lists each entry's level, message and source.
 * onViewCreated raises a spinner and calls initErrorLog, which appends "/api/error/all" to the
 * stored server URL, picks an auth header from shared preferences and enqueues an OkHttp GET. The
 * callback reads the body into a string, parses it as a JSON array and passes the objects to
 * initEntitiesList. That method posts to the UI thread, drops the spinner and shows either the
 * list or a "no errors" text. Network, parse and request errors all go to
 * onEntitiesRetrieveFailed, which shows a toast and navigates back on the UI thread.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.app.ProgressDialog;
import android.content.Context;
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

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogFragment extends BaseConfigFragment {


    private static final String TAG = Utils.makeTAG(ErrorLogFragment.class);

    /**
     * Shown from view creation; dismissed and set to null either in onPause or once the list has
     * been shown.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_errorlog;
    }

    @Override
    protected void onViewCreated() {
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.please_wait_text));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();

        mActivity.setToolBarText(mActivity.getResources().getString(R.string.error_log));
        initErrorLog();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Restores the server config title set before this screen replaced it.
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void initErrorLog() {
        String url = Utils.getServerURL(mActivity);
        // With no stored server URL the method returns before building a request and without
        // calling the failure path.
        if(TextUtils.isEmpty(url)) {
            Log.e(TAG, "initErrorLog: null or empty URL");
            return;
        }
        url = url + "/api/error/all";

        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "initErrorLog: url = " + url);

        OkHttpClient httpClient = ApiHTTPClient.getHTTPClient(mActivity);
        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        // Sent as the legacy "x-ha-access" header unless the token flag is set, in which case it
        // goes out as a Bearer token. An unset value defaults to an empty string.
        final String password = Utils.getSharedStringValue(mActivity, "ha_server_password_key",  "");
        if (!Utils.getSharedBooleanValue(mActivity, "has_server_token_access", false)) {
            requestBuilder.addHeader("x-ha-access", password);
        } else {
            requestBuilder.addHeader("Authorization", "Bearer " + password);
        }

        try {
            // OkHttp runs these callbacks on its own thread, so each path hands UI work to helpers
            // that post to the UI thread.
            httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "initErrorLog: failure = " + (e != null ? e.toString() : ""));
                    onEntitiesRetrieveFailed();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // A response without a body ends the callback here, with neither the list nor
                    // the failure path.
                    if(response.body() != null) {
                        InputStream in = response.body().byteStream();

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Copies the whole body in 8 KB chunks. The finally block closes both the
                        // stream and the response even if a read throws.
                        byte[] buffer = new byte[8192];
                        try {
                            for (int count; (count = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, count);
                            }
                        } finally {
                            in.close();
                            response.close();
                        }
                        String message = out.toString("UTF-8");

                        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.e(TAG, "initErrorLog: message = " + message);

                        try {
                            // The body must be a top-level JSON array of objects. A parse error is
                            // logged and handled like a network failure.
                            JSONArray array = new JSONArray(message);
                            ArrayList<JSONObject> data_array = new ArrayList<>();
                            for(int i = 0; i < array.length() ; i++) {
                                data_array.add(array.getJSONObject(i));
                            }
                            // An empty array still reaches initEntitiesList, where it shows the
                            // "no errors" text instead of being treated as a failure.
                            initEntitiesList(data_array);
                        } catch (JSONException e) {
                            Log.e(TAG, "initErrorLog: exception = " + e.toString());
                            onEntitiesRetrieveFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or enqueuing the call; a failure of the
            // request itself arrives through onFailure instead.
            e.printStackTrace();
            onEntitiesRetrieveFailed();
        }
    }

    private void onEntitiesRetrieveFailed() {
        // Posts to the UI thread, so it can be called from the OkHttp callback thread as well as
        // from the UI thread.
        runOnUiThread(() -> {
            Toast.makeText(mActivity, R.string.error_log_retrieve_toast, Toast.LENGTH_LONG).show();
            mActivity.onBackPressed();
        });
    }

    private void initEntitiesList(ArrayList<JSONObject> ha_errors) {
        // Called from the OkHttp thread, so all view work is posted to the UI thread here.
        mActivity.runOnUiThread(() -> {
            ListView listview = findViewById(R.id.listviewUsers);
            TextView no_errors = findViewById(R.id.noErrorTextView);

            // The spinner is dismissed for both the empty and the non-empty case before the result
            // is shown.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }

            // An empty log hides the list and shows the text view instead; either view may be
            // missing from the layout, so each is null-checked.
            if(ha_errors.isEmpty()) {
                if (no_errors != null) {
                    no_errors.setVisibility(View.VISIBLE);
                }
                if (listview != null) {
                    listview.setVisibility(View.GONE);
                }
            } else {
                EntitiesAdapter adapter = new EntitiesAdapter(mActivity, ha_errors);
                if (listview != null) {
                    listview.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Static, so it needs nothing from the fragment; each row binds the "level", "message" and
     * "source" strings of one log object.
     */
    private static class EntitiesAdapter extends ArrayAdapter<JSONObject> {
        EntitiesAdapter(Context context,
                        List<JSONObject> ha_errors) {
            super(context, R.layout.dev_options_error_log_item, ha_errors);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            if (row == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.dev_options_error_log_item, parent, false);
                holder.name = row.findViewById(R.id.nameTextView);
                holder.description = row.findViewById(R.id.descriptionTextView);
                holder.errorType = row.findViewById(R.id.errorTypeTextView);
                holder.parent = row.findViewById(R.id.configParent);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final JSONObject item = getItem(position);

            // If a key is missing, getString throws and the later fields are not set. For example,
            // with no "source" key the level and message update but the description keeps the
            // recycled row's old text.
            if(item != null) {
                try {
                    holder.errorType.setText(item.getString("level"));
                    holder.name.setText(item.getString("message"));
                    holder.description.setText(item.getString("source"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return row;
        }
    }

    private static class ViewHolder {
        TextView name;
        TextView description;
        TextView errorType;
        RelativeLayout parent;
    }

}
