/*
 * Centered dialog for editing an entity's display name, icon and picture, prefilled from the
 * entity's attributes. It shows the current icon on open and previews a new one when the icon
 * field's editor action fires. Saving writes the three fields into the caller's JSON object,
 * removes its "global" and "local" keys, posts it asynchronously to the server's customize
 * endpoint with an auth header taken from shared preferences, and the dialog closes at once.
 * Failures are reported by toast on the main thread.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityEditorDialog extends Dialog {

    private static final String TAG = Utils.makeTAG(EntityEditorDialog.class);
    private final Context mContext;
    private final TextInputEditText mTitleEdit;
    private final TextInputEditText mIconEdit;
    private final TextInputEditText mPictureEdit;
    private final Entity mEntity;
    /**
     * The caller's object: save changes it in place and sends it as the request body.
     */
    private final JSONObject mData;
    private final ImageView mLogo;

    @SuppressWarnings("PointlessBooleanExpression")
    public EntityEditorDialog(Context context, Entity entity, JSONObject data) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_entity_editor);

        mEntity = entity;
        mData = data;

        mContext = context;
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;

        // Clears the blur flag so the content behind is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        window.setAttributes(wlp);

        // Full width, height wrapping the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ImageButton closeButton = findViewById(R.id.closeButton);

        closeButton.setOnClickListener(v -> dismiss());

        Button cancelButton = findViewById(R.id.btnCancel);

        cancelButton.setOnClickListener(v -> dismiss());

        mTitleEdit = findViewById(R.id.editTitle);
        mTitleEdit.setText(entity.getFriendlyName());

        mIconEdit = findViewById(R.id.editIcon);
        // Fields are prefilled only when the attribute exists; otherwise they stay empty.
        if (entity.attributes.has("icon")) {
            mIconEdit.setText(entity.attributes.getString("icon"));
        }

        mPictureEdit = findViewById(R.id.editPicture);
        if (entity.attributes.has("entity_picture")) {
            mPictureEdit.setText(entity.attributes.getString("entity_picture"));
        }

        Button savebutton = findViewById(R.id.btnSave);

        // Dismisses right after starting the request, so its result arrives once the dialog is
        // gone and is reported through mContext.
        savebutton.setOnClickListener(v -> {
            saveEntityData();
            dismiss();
        });

        mLogo = findViewById(R.id.itemLogo);

        // Runs after mLogo is assigned, since its callback writes to that view.
        retrieveEntityIcon();

        // The logo is cleared on any editor action, but the preview loads only for done or
        // IME_NULL; returning false leaves the action unconsumed.
        mIconEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            mLogo.setImageDrawable(null);
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                try {
                    // strip the icon set prefix (e.g. "mdi:")
                    String icon = mIconEdit.getText().toString().substring(4);

                    // The link is built from the full text, prefix included.
                    String link = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, mIconEdit.getText().toString());

                    try {
                        ImageUtils.getInstance(mContext).getEntityDrawable(mContext, icon, link, drawable -> {
                            if (drawable != null) {
                                // Posted to the view so the drawable is set on the UI thread.
                                mLogo.post(() -> mLogo.setImageDrawable(drawable));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "icon edit exception = " + e.toString());
                }
            }
            return false;
        });
    }

    private void retrieveEntityIcon() {
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                if (drawable == null) {
                    return;
                }

                mLogo.setImageDrawable(drawable);
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }

    private void showFailedSaveEntityInfo() {
        Toast.makeText(mContext, R.string.message_toast_failed_to_save_entity_info, Toast.LENGTH_LONG).show();
    }

    private void saveEntityData() {

        try {
            // Removing these keys means only the other existing keys plus the three edited fields
            // are sent.
            mData.remove("global");
            mData.remove("local");
            mData.put("entity_picture", mPictureEdit.getText());
            mData.put("friendly_name", mTitleEdit.getText());
            mData.put("icon", mIconEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String baseUrl = Utils.getServerURL(mContext);

            // Without a server URL no request is made; the user just gets the failure toast.
            if (TextUtils.isEmpty(baseUrl)) {
                showFailedSaveEntityInfo();
                return;
            }

            // Base URL plus entity id, e.g. "<base>/api/config/customize/config/light.kitchen".
            String url = baseUrl + "/api/config/customize/config/" + mEntity.id;

            // Defaults to false, which selects the x-ha-access header below.
            boolean hasServerAccess = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(JSON, mData.toString());

            Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

            // The same stored value is sent under either header style.
            String serverToken = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");

            // legacy API password header unless a long-lived token is used
            if (!hasServerAccess) {
                requestBuilder.addHeader("x-ha-access", serverToken);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + serverToken);
            }

            try {

                // enqueue returns at once; callbacks run off the main thread, hence the Handler
                // posts for toasts.
                client.newCall(requestBuilder.build()).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {

                        // Network-level failure: no response was received.
                        new Handler(Looper.getMainLooper()).post(() -> showFailedSaveEntityInfo());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // A non-success status shows the toast, but the body is still read and
                            // logged below.
                            if (!response.isSuccessful()) {
                                new Handler(Looper.getMainLooper()).post(() -> showFailedSaveEntityInfo());
                            }

                            // Reads the body in 8 KB chunks, decoding each chunk separately with
                            // the platform default charset.
                            InputStream is = response.body().byteStream();
                            int rd = 0;
                            StringBuilder sb = new StringBuilder();
                            byte[] item = new byte[8192];

                            while ((rd = is.read(item)) != -1) {
                                sb.append(new String(item, 0, rd));
                            }
                            is.close();

                            String message = sb.toString();

                            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                                Log.d(TAG, "onResponse: message = " + message);
                            }
                        } finally {
                            // Closing in finally releases the response even if reading throws.
                            response.close();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Covers errors thrown while enqueuing the call.
                showFailedSaveEntityInfo();
            }
        } catch (Exception e) {
            // Catches failures from reading preferences, getting the client or building the
            // request.
            Log.e(TAG, "saveEntityData: exception = " + e.toString());
            showFailedSaveEntityInfo();
        }
    }
}
