/*
 * Edits one view of the active dashboard's Lovelace config: its title, icon, path, background and
 * badges. The constructor wires Settings and Badges buttons that switch panes; the add button
 * shows only on the badges pane. It then asks the service client for the config. When the config
 * arrives, the whole config and the chosen view's object are stored, and both panes are filled on
 * the main thread. Save writes the form into mViewConfig and sends mLovelaceConfig. Delete removes
 * the view from the views array and sends the config. Badge add and remove change mViewConfig and
 * mBadgesList together.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.LovelaceSaveRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceViewEditorDialog extends BottomFragmentDialog {

    private final ServiceClient mClient;
    /**
     * Both stay null until the config callback runs. The save, delete and add handlers return
     * early while the value each one needs is still null.
     */
    private JSONObject mViewConfig;
    private JSONObject mLovelaceConfig;
    /**
     * Index into the config's views array, used to look up the view, to read its badges and to
     * delete it.
     */
    private final int mViewPosition;
    private final EditText mEditIcon;
    private final EditText mEditTitle;
    private final EditText mEditURLPath;
    private final EditText mEditBackground;
    private final ListView mListView;
    /**
     * Holds only the badges whose ids match a known entity, so it can be shorter than the view's
     * badges array; toConfigBadgeIndex maps between the two.
     */
    private ArrayList<Entity> mBadgesList;
    private EntitiesAdapter mBadgesAdapter;
    private ImageButton mAddButton;

    private static final String TAG = Utils.makeTAG(LovelaceViewEditorDialog.class);

    public LovelaceViewEditorDialog(int viewToEdit, Context context) {
        super(context, R.layout.layout_lovelace_view_editor);
        setTitle(R.string.view_configuration);
        setIcon(R.drawable.vector_ic_dashboard);
        mViewPosition = viewToEdit;
        mClient = ServiceClient.getInstance(context);
        LinearLayout layoutSettings = findViewById(R.id.layoutSettings);
        LinearLayout layoutBadges = findViewById(R.id.layoutBadges);
        Button btnSettings;
        Button btnBadges;
        Button btnCancel = findViewById(R.id.btnCancel);
        if (btnCancel != null)
            btnCancel.setOnClickListener(v -> {
                dismiss();
            });
        btnSettings = findViewById(R.id.btnSettings);
        if (btnSettings != null)
            btnSettings.setOnClickListener(v -> {
                layoutBadges.setVisibility(View.GONE);
                layoutSettings.setVisibility(View.VISIBLE);
                // mAddButton is assigned further down the constructor; this runs only on a click,
                // after that assignment.
                mAddButton.setVisibility(View.GONE);
            });

        btnBadges = findViewById(R.id.btnBadges);
        if (btnBadges != null)
            btnBadges.setOnClickListener(v -> {
                layoutBadges.setVisibility(View.VISIBLE);
                layoutSettings.setVisibility(View.GONE);
                mAddButton.setVisibility(View.VISIBLE);
            });
        if (layoutBadges != null)
            layoutBadges.setVisibility(View.GONE);
        if (layoutSettings != null)
            layoutSettings.setVisibility(View.VISIBLE);

        mAddButton = findViewById(R.id.addButton);
        if (mAddButton != null)
            mAddButton.setVisibility(View.GONE);

        // The chosen entity's id is added to the badges array, which is created when it is missing
        // or unreadable. The entity is also added to the shown list, so list and array grow
        // together.
        mAddButton.setOnClickListener(v -> {
            new EntityChooserDialog(mContext, new EntityChooserDialog.EntitySelectedListener() {
                @Override
                public void onEntitySelected(Entity entity) {
                    if (mViewConfig == null)
                        return;
                    JSONArray badges = null;
                    if (mViewConfig.has("badges")) {
                        try {
                            badges = mViewConfig.getJSONArray("badges");
                        } catch (JSONException e) {
                            Log.e(TAG, "EntitySelectedListener: failed to retrieve badges");
                        }
                    }
                    if (badges == null) {
                        badges = new JSONArray();
                    }
                    badges.put(entity.id);
                    try {
                        mViewConfig.put("badges", badges);
                        mBadgesList.add(entity);
                        mBadgesAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.e(TAG, "EntitySelectedListener: failed to add badge");
                    }
                }
            }).show();
        });

        mEditBackground = findViewById(R.id.editBackground);
        mEditIcon = findViewById(R.id.editIcon);
        mEditTitle = findViewById(R.id.editTitle);
        mEditURLPath = findViewById(R.id.editURLPath);

        // The dashboard name comes from shared preferences and defaults to default_view when none
        // is stored.
        String dashboard = Utils.getSharedStringValue(mContext, "setting_active_dashboard", "default_view");
        mClient.getLovelaceConfig(new ServiceClient.ILovelaceConfigCallback() {
            @Override
            public void onReceivedLovelaceConfig(JSONObject lovelaceConfig) {
                if (lovelaceConfig == null) {
                    Log.e(TAG, "onReceivedLovelaceConfig: null lovelace config");
                    // Dismissing and UI setup are posted to the main looper, so view work runs on
                    // the UI thread whichever thread delivers the callback.
                    runOnUIThread(LovelaceViewEditorDialog.this::dismiss);
                    return;
                }
                JSONObject viewConfig = HassUtils.getViewByPosition(viewToEdit, lovelaceConfig);
                if (viewConfig == null) {
                    Log.e(TAG, "onReceivedLovelaceConfig: failed to extract groups");
                    runOnUIThread(LovelaceViewEditorDialog.this::dismiss);
                    return;
                }
                // Both fields are set before the UI task is posted, so the buttons can act as soon
                // as the form is filled.
                mViewConfig = viewConfig;
                mLovelaceConfig = lovelaceConfig;
                runOnUIThread(() -> {
                    initSettingsUI(viewConfig);
                    initBadgesUI();
                });
            }
        }, dashboard);
        Button btnSave = findViewById(R.id.btnSave);
        if (btnSave != null)
            btnSave.setOnClickListener(v -> {
                if (mViewConfig == null)
                    return;
                try {
                    mViewConfig.put("icon", mEditIcon.getText());
                    mViewConfig.put("title", mEditTitle.getText());
                    mViewConfig.put("path", mEditURLPath.getText());
                    // The background is wrapped as a CSS url unless it is empty or already starts
                    // with "url(". So img.png becomes url("img.png"), while url(x) is kept as typed.
                    if (mEditBackground.getText().toString().isEmpty())
                        mViewConfig.remove("background");
                    else if (mEditBackground.getText().toString().startsWith("url("))
                        mViewConfig.put("background", mEditBackground.getText());
                    else
                        mViewConfig.put("background", "url(\"" + mEditBackground.getText() + "\")");
                    // The whole Lovelace config is sent, not just this view. The dialog closes
                    // even when a JSON error skipped the send.
                    mClient.send(new LovelaceSaveRequest(mLovelaceConfig), null);
                } catch (JSONException e) {
                    Log.e(TAG, "OnClickListener: exception = " + e.toString());
                }
                dismiss();
            });
        ImageButton deleteBtn = findViewById(R.id.deleteButton);
        if (deleteBtn != null)
            deleteBtn.setOnClickListener(v -> {
                if (mLovelaceConfig == null)
                    return;
                // The save request is sent even when removeViewFromConfig removed nothing.
                removeViewFromConfig();
                mClient.send(new LovelaceSaveRequest(mLovelaceConfig), null);
                dismiss();
            });

        mListView = findViewById(R.id.listView);
    }

    private void initBadgesUI() {
        // Rebuilds the shown list from the config. The adapter is created on the first call, and
        // later calls only notify it of changes.
        List<String> lovelaceBadges = HassUtils.getViewLovelaceBadges(mViewPosition, mLovelaceConfig);
        if (mBadgesList == null)
            mBadgesList = new ArrayList<>();
        else
            mBadgesList.clear();
        if (lovelaceBadges == null || lovelaceBadges.isEmpty()) {
            Log.e(TAG, "initBadges: null or empty badges list");
        } else
            for (String entityStr: lovelaceBadges) {
                // Ids with no known entity are skipped, so list positions can differ from badge
                // indexes.
                Entity entity = mClient.getEntityById(entityStr);
                if (entity != null)
                    mBadgesList.add(entity);
            }
        if (mBadgesAdapter == null) {
            mBadgesAdapter = new EntitiesAdapter(mContext, mBadgesList);
            mListView.setAdapter(mBadgesAdapter);
        } else
            mBadgesAdapter.notifyDataSetChanged();
    }

    private void removeViewFromConfig() {
        try {
            JSONArray views = mLovelaceConfig.getJSONArray("views");
            // Out-of-range positions leave the array unchanged. JSONArray.remove only exists from
            // API 19 (KitKat), so older devices also skip the removal.
            if (mViewPosition >= 0 && mViewPosition < views.length()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    views.remove(mViewPosition);
            }
        } catch (Exception e) {
            Log.e(TAG, "removeViewFromConfig: exception = " + e.toString());
        }
    }

    private void initSettingsUI(JSONObject viewConfig) {
        try {
            if (viewConfig.has("title"))
                mEditTitle.setText(viewConfig.getString("title"));
            if (viewConfig.has("icon"))
                mEditIcon.setText(viewConfig.getString("icon"));
            if (viewConfig.has("path"))
                mEditURLPath.setText(viewConfig.getString("path"));
            if (viewConfig.has("background"))
                mEditBackground.setText(viewConfig.getString("background"));
        } catch (JSONException e) {
            Log.e(TAG, "initSettingsUI: exception = " + e.toString());
        }
    }

    /**
     * Maps a list row to its index in the badges array by counting only the entries the list would
     * show. For badges ["a", {"entity":"b"}, "x", "c"] with x unknown, row 2 is c at index 3. It
     * falls back to the row number when there is no array or no match.
     */
    private int toConfigBadgeIndex(int listPosition) {
        JSONArray badges = mViewConfig.optJSONArray("badges");
        if (badges == null)
            return listPosition;
        int shown = -1;
        for (int i = 0; i < badges.length(); i++) {
            Object badge = badges.opt(i);
            String id = badge instanceof JSONObject ? ((JSONObject) badge).optString("entity", null)
                    : badge instanceof String ? (String) badge : null;
            // Because of short-circuiting, shown is incremented only for entries that resolve to a
            // known entity.
            if (id != null && mClient.getEntityById(id) != null && ++shown == listPosition)
                return i;
        }
        return listPosition;
    }

    private void runOnUIThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Draws badge rows, each with a remove button. Resource 0 is passed because getView inflates
     * its own layout.
     */
    public class EntitiesAdapter extends ArrayAdapter<Entity> {

        EntitiesAdapter(Context context, ArrayList<Entity> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Entity entity = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item ,parent, false);
            }
            TextView name = convertView.findViewById(R.id.textViewName);
            TextView state = convertView.findViewById(R.id.textviewValue);
            ImageView logo = convertView.findViewById(R.id.imageLogo);
            ImageButton removeBtn = convertView.findViewById(R.id.removeBtn);
            removeBtn.setVisibility(View.VISIBLE);

            state.setText(Utils.getEntityFormattedState(entity, mContext));
            state.setVisibility(View.VISIBLE);
            name.setText(entity.getFriendlyName());
            HassUtils.applyDefaultIcon(entity);
            try {
                // The icon arrives through a callback that sets it on the row's image. A failure
                // is printed and the row is still shown.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, logo::setImageDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Uses the position bound when the row was drawn. That row is removed from the list
            // and its matching entry from the view's badges, and later badges shift down by one.
            removeBtn.setOnClickListener(v -> {
                // The config index must be worked out before removeBadgeFromLovelaceConfig changes
                // the badges array that toConfigBadgeIndex reads. The removal is sent to the
                // server only when Save is pressed.
                int configIndex = toConfigBadgeIndex(position);
                mBadgesList.remove(position);
                mBadgesAdapter.notifyDataSetChanged();
                HassUtils.removeBadgeFromLovelaceConfig(mViewPosition, mViewConfig, configIndex);
            });
            // Return the completed view to render on screen
            return convertView;
        }
    }
}
