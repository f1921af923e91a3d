/*
 * Presents an alarm panel entity with its name, last-changed time, formatted state and icon. It
 * lets the user send arm or disarm calls with an optional code. updateView rebuilds every view
 * from mEntity and is called once from the constructor and again on each entity update. Visibility
 * of the code field and of the two button panels follows the code_format attribute and whether the
 * state is "disarmed". Each button reads the code, clears the field, and sends an
 * alarm_control_panel service call through sendAlarmRequest.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class AlarmPanelInfoDialog extends AbstractInfoDialog {
    private final static String TAG = Utils.makeTAG(AlarmPanelInfoDialog.class);

    /**
     * These service names are sent under the alarm_control_panel domain by AlarmRequest.
     */
    private static final String DISARM_REQUEST = "alarm_disarm";
    private static final String ALARM_HOME_REQUEST = "alarm_arm_home";
    private static final String ALARM_AWAY_REQUEST = "alarm_arm_away";
    private static final String ALARM_NIGHT_REQUEST = "alarm_arm_night";
    private static final String ALARM_CUSTOM_BYPASS_REQUEST = "alarm_arm_custom_bypass";
    /**
     * The code_format attribute must equal "Number" exactly to get a numeric password keypad. Any
     * other non-null value gets a text password field.
     */
    private static final String ALARM_NUMBER_FORMAT = "Number";
    private static final String ALARM_CODE_FORMAT = "code_format";
    private static final String ALARM_DISARMED = "disarmed";

    private final ImageView mEntityLogo;
    private final TextView mNameTextView;
    private final TextView mEntityStateView;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_info_dialog_alarm_panel;
    }

    /**
     * The views are looked up after the base constructor has inflated the layout. updateView is
     * called here because the base constructor never calls it.
     */
    public AlarmPanelInfoDialog(@NonNull Context context, @NonNull Entity entity) {
        super(context, entity);
        mEntityLogo = findViewById(R.id.itemLogo);
        mNameTextView = findViewById(R.id.entityNameView);
        mEntityStateView = findViewById(R.id.entityStateView);
        updateView();
    }

    @Override
    protected void updateView() {
        mNameTextView.setText(mEntity.getFriendlyName());

        // Shows the formatted last-changed time when there is one. Otherwise the raw state string
        // is shown in its place.
        String formattedTimestamp = Utils.formatTimestamp(mContext, mEntity.last_changed);
        if (!TextUtils.isEmpty(formattedTimestamp)) {
            mEntityStateView.setText(formattedTimestamp);
        } else {
            mEntityStateView.setText(mEntity.getCurrentState());
        }

        CharSequence formattedState = Utils.getEntityFormattedState(mEntity, mContext);

        // Linkify turns URLs and similar text in the state into spans. The LinkMovementMethod set
        // below is what makes those spans respond to taps.
        SpannableString s = new SpannableString(formattedState);
        Linkify.addLinks(s, Linkify.ALL);
        TextView statusView = findViewById(R.id.statusView);
        statusView.setText(s);
        statusView.setMovementMethod(LinkMovementMethod.getInstance());

        SwitchMaterial switchMaterial = findViewById(R.id.switchBtn);

        // True when the state matches either form of the on-state from HassUtils. An empty state
        // is always false, which also keeps equals from running on it.
        boolean isOn = !TextUtils.isEmpty(mEntity.getCurrentState()) &&
                (mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true)) ||
                        mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, false)));

        // Binary sensors keep the text status even when on, since only non-binary entities get the
        // toggle switch.
        if (isOn && !mEntity.isBinarySensor()) {
            switchMaterial.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            // The switch is checked only when the state matches the "true" on-state form.
            switchMaterial.setChecked(mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, true)));
            // The click listener reads isChecked after the switch has flipped, so it sends the new
            // position. Groups send GroupToggleRequest instead of ToggleRequest.
            switchMaterial.setOnClickListener(view -> {
                if (mEntity.isGroup()) {
                    mServiceClient.send(new GroupToggleRequest(mEntity, switchMaterial.isChecked()), null);
                } else {
                    mServiceClient.send(new ToggleRequest(mEntity, switchMaterial.isChecked()), null);
                }
            });
        } else {
            switchMaterial.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }

        try {
            // The drawable arrives through a callback. A null drawable leaves the current icon
            // unchanged, and any exception thrown by the lookup is only logged.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                if (drawable == null) {
                    return;
                }

                if (mEntityLogo == null) {
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                    return;
                }

                mEntityLogo.setImageDrawable(drawable);
                updateColor(mEntity, mEntityLogo);
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        EditText editPassword = findViewById(R.id.editPassword);
        if (ALARM_NUMBER_FORMAT.equals(mEntity.attributes.getString(ALARM_CODE_FORMAT))) {
            editPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        // The code field is hidden when the entity has no code_format. The buttons then send an
        // empty code.
        if (mEntity.attributes.isNull(ALARM_CODE_FORMAT)) {
            editPassword.setVisibility(View.GONE);
        } else {
            editPassword.setVisibility(View.VISIBLE);
        }

        // When disarmed, panelArmed is hidden and panelDisarmed is shown. Any other state,
        // including "armed_*" or "pending", shows the opposite.
        boolean isAlarmDisarmed = ALARM_DISARMED.equals(mEntity.getCurrentState());
        LinearLayout panelArmed = findViewById(R.id.panelArmed);
        panelArmed.setVisibility(isAlarmDisarmed ? View.GONE : View.VISIBLE);

        LinearLayout panelDisarmed = findViewById(R.id.panelDisarmed);
        panelDisarmed.setVisibility(isAlarmDisarmed ? View.VISIBLE : View.GONE);

        // Only the buttons for the current state get listeners. A later updateView after a state
        // change wires the other set.
        if (isAlarmDisarmed) {
            Button optionHome = findViewById(R.id.armHomeBtn);
            Button optionAway = findViewById(R.id.armAwayBtn);
            optionHome.setOnClickListener(v -> {
                String passwordCode = editPassword.getText().toString();
                if (TextUtils.isEmpty(passwordCode)) {
                    passwordCode = "";
                }
                // The field is cleared before sending, so each action needs the code entered
                // again.
                editPassword.setText("");
                sendAlarmRequest(ALARM_HOME_REQUEST, passwordCode);
            });
            optionAway.setOnClickListener(v -> {
                String passwordCode = editPassword.getText().toString();
                if (TextUtils.isEmpty(passwordCode)) {
                    passwordCode = "";
                }
                editPassword.setText("");
                sendAlarmRequest(ALARM_AWAY_REQUEST, passwordCode);
            });
        } else {
            Button disarmBtn = findViewById(R.id.disarmBtn);
            disarmBtn.setOnClickListener(v -> {
                String passwordCode = editPassword.getText().toString();
                if (TextUtils.isEmpty(passwordCode)) {
                    passwordCode = "";
                }
                editPassword.setText("");
                sendAlarmRequest(DISARM_REQUEST, passwordCode);
            });
        }
    }

    /**
     * Sends without a result callback; the new state arrives later through onEntityUpdated.
     */
    private void sendAlarmRequest(String function, String password) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "sendAlarmRequest: function = " + function);
        }

        mServiceClient.send(new AlarmRequest(function, mEntity.id, password), null);
    }

    /**
     * Always puts a "code" entry in the request data, even when it is empty. For example,
     * disarming with an empty field sends code "".
     */
    private static class AlarmRequest extends ServiceRequest {
        AlarmRequest(String request, String entityId, String code) {
            super("alarm_control_panel", request, entityId);
            data.put("code", code);
        }
    }

    @Override
    protected void onDialogDismissed() {

    }
}
