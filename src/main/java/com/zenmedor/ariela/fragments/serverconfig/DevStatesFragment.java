/*
 * Lets the user overwrite an entity's state and attributes on the server. onViewCreated fills a
 * spinner with the ids of the non-group entities the ServiceClient currently holds. Selecting one
 * copies its current state and attributes into two text fields. The set-state button parses the
 * attributes field as JSON and posts both values for the selected id to the server's states
 * endpoint through the shared HTTP client. Only the outcome is logged.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.service.ServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DevStatesFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(DevStatesFragment.class);

    private ServiceClient mClient;
    /**
     * Entity ids backing the spinner. Spinner positions index directly into this list.
     */
    private ArrayList<String> mItems;
    private TextInputEditText mEditState;
    private TextInputEditText mEditAttributes;
    private CoolSpinner mEntitiesSpinner;

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);
        mEntitiesSpinner = findViewById(R.id.entitiesSpinner);
        mEditState = findViewById(R.id.editState);
        mEditAttributes = findViewById(R.id.editAttributes);
        // Shows the states title while open. onPause puts back the server configuration title.
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.states_text));
        mClient = ServiceClient.getInstance(mActivity);
        initEntities();
        Button btnSetState = findViewById(R.id.btnSetState);
        if(btnSetState != null)
            btnSetState.setOnClickListener(view -> {
                int selectedIndex = mEntitiesSpinner.getSelectedIndex();
                // Ignores the click when the spinner has no valid selection.
                if(selectedIndex < 0 || selectedIndex >= mItems.size())
                    return;
                String entityID = mItems.get(selectedIndex);
                String state = mEditState.getText().toString();
                try {
                    // The attributes text must be a JSON object. If it does not parse, for example
                    // when the field is empty, the update is skipped and nothing is sent.
                    JSONObject attrObject = new JSONObject(mEditAttributes.getText().toString());
                    updateEntityState(entityID, state, attrObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_states;
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    private void initEntities() {
        mItems = new ArrayList<>();
        Map<String, Entity> mEntities = mClient.getEntities();
        for(String key : mEntities.keySet()) {
            Entity entity = mEntities.get(key);
            if(entity == null)
                continue;
            // applyType runs first so that type is set before the group check.
            entity.applyType();
            if(entity.type != EntityType.GROUP)
                mItems.add(entity.id);
        }

        // Creating adapter for mEntitiesSpinner
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<> (mActivity, R.layout.spinner_list_item, mItems);
        mEntitiesSpinner.setAdapter(dataAdapter);

        mEntitiesSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks the entity up again by id when it is selected, so the fields show its
                // values at that moment rather than when the list was built.
                Entity entity = mClient.getEntityById(mItems.get(position));
                if(entity == null) {
                    return;
                }
                // Editing these fields changes only what is sent; the local entity is untouched.
                mEditState.setText(entity.getCurrentState());
                mEditAttributes.setText(entity.attributes.toString());
            }

            public void onNothingSelected(AdapterView<?> arg0) {}

        });
    }

    /**
     * Builds {"state": ..., "attributes": ...} and POSTs it to serverURL/api/states/<id>. If no
     * server URL is set, it returns before sending anything.
     */
    private void updateEntityState(String entityID, String state, JSONObject attr) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", state);
            jsonObject.put("attributes", attr);
            String serverURL = Utils.getServerURL(mActivity);
            if(TextUtils.isEmpty(serverURL))
                return;
            String hass_url = serverURL + "/api/states/" + entityID;
            boolean useBearerAuth = Utils.getSharedBooleanValue(mActivity,
                    "has_server_token_access", false);
            OkHttpClient mClient = ApiHTTPClient.getHTTPClient(mActivity);

            RequestBody body = RequestBody.create(MediaType.parse(
                    "application/json; charset=utf-8"), jsonObject.toString());

            Request.Builder requestBuilder = new Request.Builder()
                    .url(hass_url)
                    .post(body);

            String pwdKey = Utils.getSharedStringValue(
                    mActivity, "ha_server_password_key", "");
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "updateEntityState: url = " + hass_url);

            // The header depends on "has_server_token_access": when it is true, the stored key is
            // sent as a bearer token, otherwise it goes in the x-ha-access header.
            if(!useBearerAuth)
                requestBuilder.addHeader("x-ha-access", pwdKey);
            else {
                requestBuilder.addHeader("Authorization", "Bearer " + pwdKey);
            }
            try {
                // enqueue sends the request on OkHttp's background threads. The callbacks only
                // log, so the screen shows no success or failure.
                mClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, @Nullable final IOException ex) {
                        Log.e(TAG, "updateEntityState: failure = " +
                                (ex != null ? ex.toString() : ""));
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        InputStream is = (response.body() != null ? response.body().byteStream() : null);
                        if(is == null) {
                            Log.e(TAG, "onResponse: null input");
                            return;
                        }
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int read;
                        try {
                            // Reads the body in 8 KB chunks. The finally block closes the stream
                            // and the response even if a read throws.
                            while((read=is.read(buffer)) != -1){
                                result.write(buffer, 0, read);
                            }
                        } finally {
                            is.close();
                            response.close();
                        }
                        // The decoded reply is used only for the debug log.
                        String message = result.toString("UTF-8");
                        if(com.zenmedor.arielacore.common.Utils.DEBUG)
                            Log.d(TAG, "updateEntityState: message = " + message);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateEntityState: json exception = " + e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, "updateEntityState: ex = " + e.toString());
        }
    }
}
