/*
 * Shows the server's entity registry as a tappable list. On view creation it raises a spinner,
 * hides any floating action button and sends a "config/entity_registry/list" request through the
 * shared ServiceClient. The reply listener parses the "result" array into HAEntity records off the
 * UI thread, then posts either the list fill or a toast-and-go-back to the UI thread. Each row
 * looks up the matching core Entity by id for its friendly name and icon, and tapping a row opens
 * that entity's info dialog. mClient must be assigned before initEntities runs or any row is
 * drawn.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.CustomRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityRegistryFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(EntityRegistryFragment.class);
    /**
     * Obtained in onViewCreated and used both for the registry request and for the per-row entity
     * lookups, so the adapter also depends on it being set.
     */
    private ServiceClient mClient;
    /**
     * Shown from view creation until a reply arrives; onPause dismisses it and drops the
     * reference, so every later use checks for null.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_users;
    }

    @Override
    protected void onViewCreated() {
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
        // onPause puts the server config title back when the user leaves this screen.
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.entity_registry_text));

        FloatingActionButton fab = findViewById(R.id.fab);
        // The layout may or may not contain a floating action button; when it does, it is hidden,
        // and a missing one is tolerated.
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        mClient = ServiceClient.getInstance(mActivity);

        // Must follow the mClient assignment, since initEntities sends through it immediately.
        initEntities();
    }


    @Override
    public void onPause() {
        super.onPause();
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void initEntities() {

        // The listener is invoked away from the UI thread, which is why every view change below is
        // posted with runOnUiThread.
        mClient.send(new CustomRequest("config/entity_registry/list"), new IResultRequestListener.Stub(){
            @Override
            public void onRequestResult(boolean success, byte[] data,
                                        boolean isCompressed) {
                // The payload may arrive compressed; the flag from the service decides whether it
                // is inflated before being read as text.
                String result = Utils.getDecompressedText(data, isCompressed);
                // The spinner is dismissed whatever the outcome; the success flag is never
                // consulted, and only the parsed list decides what happens next.
                runOnUiThread(() -> {
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                });
                ArrayList<HAEntity> data_array = new ArrayList<>();
                // Any parse error, including one entry lacking "entity_id", "name" or "platform",
                // ends the loop but keeps what was already added. For example, if the third of
                // five entries has no "name", only the first two are shown.
                try {
                    JSONObject root = new JSONObject(result);
                    JSONArray array = root.getJSONArray("result");
                    for(int i = 0; i < array.length() ; i++) {
                        JSONObject temp = array.getJSONObject(i);
                        HAEntity entity = new HAEntity(temp.getString("entity_id"), temp.getString("name"), temp.getString("platform"));
                        data_array.add(entity);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onRequestResult: exception");
                }

                // An empty list covers a failed request, an empty "result" array and a parse error
                // on the first entry alike, and all of them take the failure path.
                if(data_array.isEmpty()) {
                    runOnUiThread(() -> onEntitiesRetrieveFailed());
                } else {
                    runOnUiThread(() -> initEntitiesList(data_array));
                }
            }
        });
    }

    private void onEntitiesRetrieveFailed() {
        Toast.makeText(mActivity, R.string.failed_to_retrieve_entities_message, Toast.LENGTH_LONG).show();
        // Leaves the screen after the toast, since there is nothing to show.
        mActivity.onBackPressed();
    }

    /**
     * The adapter is attached only when the layout provides the list view; otherwise the parsed
     * data is simply dropped.
     */
    private void initEntitiesList(ArrayList<HAEntity> ha_errors) {
        ListView listview = findViewById(R.id.listviewUsers);
        EntitiesAdapter adapter = new EntitiesAdapter(mActivity, ha_errors);
        if (listview != null) {
            listview.setAdapter(adapter);
        }
    }


    private void onEntitySelected(HAEntity entity) {
        // Fetches the live core Entity for the registry id at tap time. A listener is only
        // installed on rows whose lookup succeeded when drawn.
        Entity skEntity = mClient.getEntityById(entity.getID());
        AbstractInfoDialog.showInfoDialog(skEntity, mActivity);
    }

    /**
     * Binds registry records to rows, reusing inflated rows through a ViewHolder stored in each
     * row's tag.
     */
    private class EntitiesAdapter extends ArrayAdapter<HAEntity> {
        EntitiesAdapter(Context context,
                                  List<HAEntity> entities) {
            super(context, R.layout.entities_registry_item, entities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            // Only newly inflated rows look up their child views; recycled rows take the cached
            // holder from the tag.
            if (row == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.entities_registry_item, parent, false);
                holder.name = row.findViewById(R.id.nameTextView);
                holder.description = row.findViewById(R.id.descriptionTextView);
                holder.platform = row.findViewById(R.id.platformTextView);
                holder.logo = row.findViewById(R.id.logo);
                holder.parent = row.findViewById(R.id.configParent);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final HAEntity entity = getItem(position);
            // Looked up on every bind. Registry entries whose id has no loaded core entity are
            // drawn blank.
            Entity skEntity = mClient.getEntityById(entity.getID());

            if(skEntity != null) {
                // The default icon is applied to the core entity before its drawable is requested,
                // so the image lookup sees it.
                HassUtils.applyDefaultIcon(skEntity);
                holder.name.setText(skEntity.getFriendlyName());
                holder.description.setText(entity.getID());
                holder.platform.setText(entity.getPlatform());
                try {
                    // The drawable is delivered through a callback; a null drawable is ignored and
                    // leaves whatever image the row already had.
                    ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, skEntity, (drawable -> {
                        if(drawable == null) return;
                        if (holder.logo != null) {
                            holder.logo.setImageDrawable(drawable);
                        } else {
                            Log.e(TAG, "getView: holder no longer attached to window");
                        }
                    }));

                } catch (Exception e) {
                    Log.e(TAG, "getView: exception = " + e.toString());
                }

                // Reset on every bind so a recycled row opens the entity it now shows rather than
                // its previous one.
                holder.parent.setOnClickListener(view -> onEntitySelected(entity));
            } else {
                // Clears the text, image and click target so a recycled row keeps nothing from the
                // entity it showed before.
                holder.name.setText("");
                holder.description.setText("");
                holder.platform.setText("");
                holder.logo.setImageDrawable(null);
                holder.parent.setOnClickListener(null);
            }
            return row;
        }
    }


    /**
     * Caches a row's child views so getView does not search the row again on each bind.
     */
    private static class ViewHolder {
        TextView name;
        TextView description;
        TextView platform;
        ImageView logo;
        RelativeLayout parent;
    }


    /**
     * Holds the three strings read from one registry entry; rows show the core entity's friendly
     * name rather than the stored name.
     */
    private static class HAEntity {
        private final String mEntityID;
        private final String mName;
        private final String mPlatform;

        HAEntity(String entity_id, String name, String platform) {
            mEntityID = entity_id;
            mName = name;
            mPlatform = platform;
        }

        String getID() {
            return mEntityID;
        }

        public String getName() {
            return mName;
        }

        public String getPlatform() {
            return mPlatform;
        }
    }
}
