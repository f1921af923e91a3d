/*
 * Shows the server's persistent notifications in a list and lets the user create or dismiss them.
 * onViewCreated shows a blocking spinner and calls retrieveNotificationList. That method filters
 * the ServiceClient's cached entities by the persistent_notification key prefix and posts the
 * result to initNotificationList on the UI thread, which closes the spinner and installs a fresh
 * adapter. Creating (from the floating button's dialog) and dismissing (from each row's button)
 * both send a ServiceRequest whose result callback runs retrieveNotificationList again, so the
 * list is re-read after every change. onPause closes both dialogs and clears their fields.
 */
package com.zenmedor.ariela.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.BottomFragmentDialog;
import com.zenmedor.ariela.common.MarkdownTextView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Map;

public class NotificationsFragment extends BaseConfigFragment {

    private final static String TAG = Utils.makeTAG(NotificationsFragment.class);
    /**
     * Spinner shown from onViewCreated until the first list arrives; it is set to null once
     * dismissed, so later dismiss attempts skip it.
     */
    private ProgressDialog mLoadingDialog;
    private ServiceClient mClient;
    /**
     * Create dialog currently on screen, or null; at most one is kept at a time.
     */
    private BottomFragmentDialog mNotificationDialog;
    private ListView mNotificationList;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_notifications_layout;
    }

    @Override
    protected void onViewCreated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }
        // The list starts hidden with the layout's empty text attached, so nothing appears until
        // initNotificationList sets the adapter and makes the list visible.
        mNotificationList = findViewById(R.id.notificationList);
        if(mNotificationList != null){
            mNotificationList.setEmptyView(findViewById(R.id.textViewEmpty));
            mNotificationList.setDivider(null);
            mNotificationList.setVisibility(View.GONE);
        }
        // Indeterminate spinner that ignores touches outside it; it stays up until
        // initNotificationList or onPause dismisses it.
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.please_wait_text));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
        FloatingActionButton fab = findViewById(R.id.fab);
        if(fab != null){
            fab.setOnClickListener(v -> createNotification());
        }
        // The client has to be fetched before retrieveNotificationList, which reads its entity
        // map.
        mClient = ServiceClient.getInstance(mActivity);
        retrieveNotificationList();
    }

    @Override
    public void onPause() {
        // Closing both dialogs here keeps them from outliving the paused screen; nulling
        // mLoadingDialog also means a list arriving afterwards does not try to dismiss it again.
        super.onPause();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }
    }

    /**
     * Builds a new create dialog each time, first closing one that is still showing. The Create
     * button reads the title and message fields, sends a create request and closes the dialog at
     * once, without waiting for the reply.
     */
    private void createNotification() {
        if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
            mNotificationDialog = null;
        }
        mNotificationDialog = new BottomFragmentDialog(mActivity, R.layout.message_create_notification);
        mNotificationDialog.setTitle(R.string.create_notification);
        mNotificationDialog.setIcon(R.drawable.halogo);
        mNotificationDialog.setOnDismissListener(dialog -> dialog.dismiss());
        mNotificationDialog.addButton(R.string.create_text, (dialog, which) -> {
            EditText mNotificationTitleEdit = mNotificationDialog.findViewById(R.id.editTitle);
            EditText mNotificationBodyEdit = mNotificationDialog.findViewById(R.id.editMessage);
            mClient.send(new NotificationCreateRequest(mNotificationTitleEdit.getText().toString(), mNotificationBodyEdit.getText().toString()), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] originalMessage, boolean compressed) {
                    // The success flag is not read: the list is re-read whether or not the create
                    // went through.
                    retrieveNotificationList();
                }
            });
            runOnUiThread(dialog::dismiss);
        });
        mNotificationDialog.show();
    }

    /**
     * Rebuilds the list from the client's cached entity map rather than from any request reply.
     * Only keys starting with persistent_notification are kept, e.g. persistent_notification.abc
     * but not light.kitchen. A null or empty map is logged and still yields an empty list, which
     * closes the spinner and leaves the empty view showing.
     */
    final void retrieveNotificationList() {
        Map<String, Entity> entities = mClient.getEntities();
        ArrayList<Entity> mNotificationsEntities = new ArrayList<>();
        if (entities != null && !entities.isEmpty()) {
            for (String mKey : entities.keySet()) {
                if (!TextUtils.isEmpty(mKey) && mKey.startsWith("persistent_notification")) {
                    mNotificationsEntities.add(entities.get(mKey));
                }
            }
        } else {
            Log.e(TAG, "retrieveNotificationList: null or empty list");
        }
        // Switch to the UI thread, since this method also runs from request callbacks and
        // initNotificationList touches views.
        runOnUiThread(() -> initNotificationList(mNotificationsEntities));
    }

    /**
     * Sends a dismiss for one notification; as with creation, the callback refreshes the list
     * whatever the success flag.
     */
    private void dismissNotification(Entity notification) {
        mClient.send(new NotificationDismissRequest(notification), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] originalMessage, boolean compressed) {
                retrieveNotificationList();
            }
        });
    }


    /**
     * Expected on the UI thread; each refresh replaces the adapter wholesale rather than updating
     * the old one.
     */
    private void initNotificationList(ArrayList<Entity> mEntities) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        NotificationsFragment.NotificationsAdapter notificationsAdapter = new NotificationsAdapter(mActivity, mEntities);
        mNotificationList.setAdapter(notificationsAdapter);
        mNotificationList.setVisibility(View.VISIBLE);
    }

    /**
     * Request to the persistent_notification domain's dismiss service, carrying the id part of the
     * entity.
     */
    private static class NotificationDismissRequest extends ServiceRequest {

        NotificationDismissRequest(Entity notification) {
            super("persistent_notification", "dismiss", "");
            // entity id has the form "persistent_notification.<notification_id>"
            String notification_id = notification.id.split("\\.")[1];
            // For id persistent_notification.abc the split gives [persistent_notification, abc],
            // so abc is sent; only the second segment is used.
            data.put("notification_id", notification_id);
        }
    }

    /**
     * Request to the persistent_notification domain's create service; title and message are sent
     * exactly as typed, empty strings included.
     */
    private static class NotificationCreateRequest extends ServiceRequest {

        NotificationCreateRequest(String title, String message) {
            super("persistent_notification", "create", "");
            data.put("title", title);
            data.put("message", message);
        }
    }

    /**
     * Row adapter for notification entities, non-static so each row's button can call
     * dismissNotification.
     */
    public class NotificationsAdapter extends ArrayAdapter<Entity> {

        NotificationsAdapter(Context context, ArrayList<Entity> notifications) {
            super(context, 0, notifications);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entity entity = getItem(position);
            ViewHolder viewHolder;

            final View result;

            // View-holder pattern: a new row is inflated once with its child views cached in the
            // tag, and recycled rows read them back.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.layout_notifications_item, parent, false);
                viewHolder.mTitle = convertView.findViewById(R.id.name);
                viewHolder.mMessage = convertView.findViewById(R.id.message);
                viewHolder.mDismiss = convertView.findViewById(R.id.dismissBtn);
                result = convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }
            // A row whose entity has no attributes gets empty text and its own dismiss listener,
            // then returns.
            if (entity != null && entity.attributes == null) {
                Log.e(TAG, "getView: null attributes");
                // Clearing both fields matters because a recycled row would otherwise still show
                // the previous notification's text.
                if (viewHolder != null) {
                    if (viewHolder.mTitle != null) {
                        viewHolder.mTitle.setText("");
                    }
                    if (viewHolder.mMessage != null) {
                        viewHolder.mMessage.setMarkdownText("");
                    }
                    viewHolder.mDismiss.setOnClickListener(v -> dismissNotification(entity));
                }
                return result;
            }
            if (viewHolder == null) {
                return result;
            }
            // Each field is set only when the attributes object has that key; otherwise the view
            // keeps whatever text it already holds.
            if (entity != null && entity.attributes.has("title") && viewHolder.mTitle != null) {
                viewHolder.mTitle.setText(entity.attributes.getString("title"));
            }
            if (entity != null && entity.attributes.has("message") && viewHolder.mMessage != null) {
                viewHolder.mMessage.setMarkdownText(entity.attributes.getString("message"));
            }
            // Rebound on every call so a recycled row dismisses the entity it now shows.
            viewHolder.mDismiss.setOnClickListener(v -> dismissNotification(entity));
            return result;
        }
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    private static class ViewHolder {
        TextView mTitle;
        MarkdownTextView mMessage;
        MaterialButton mDismiss;
    }
}
