/*
 * Draws an alarm-panel card for a child alarm entity and sends arm and disarm service calls that
 * carry the typed code. The constructor wires the keypad, which edits the code field, and the arm
 * and disarm buttons, which read the code, clear it and send it. updateViews looks up the child
 * once from the card's "entity" attribute and then sets the code input, the arm buttons, the
 * panels and the tints from the card and child attributes. onEntityUpdated replaces the child when
 * the ids match and redraws. sendAlarmRequest does nothing until updateViews or a matching update
 * has set the child.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import org.json.JSONArray;
import org.json.JSONException;

public class LovelaceAlarmPanelHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceAlarmPanelHolder.class);

    /**
     * Alarm entity named by the card's "entity" attribute; null until resolved, after which
     * updateViews no longer looks it up and only onEntityUpdated replaces it.
     */
    private Entity mChildEntity;

    // UI
    private final TextView mName;
    private final EditText editPassword;
    private final LinearLayout panelArmed;
    private final LinearLayout panelDisarmed;
    private final Button mArmHomeBtn;
    private final Button mArmAwayBtn;
    private final Button mCustomBypassBtn;
    private final Button mArmNightBtn;
    private final ImageView mRoundCircle;
    private final ImageView mImageStatus;
    private final TextView mStatusView;
    private final LinearLayout mLayoutInput;

    /**
     * Service names sent by AlarmRequest under the alarm_control_panel domain, one per button.
     */
    private static final String ALARM_ARM_AWAY_REQUEST = "alarm_arm_away";
    private static final String ALARM_HOME_REQUEST = "alarm_arm_home";
    private static final String ALARM_CUSTOM_BYPASS = "alarm_arm_custom_bypass";
    private static final String ALARM_ARM_NIGHT = "alarm_arm_night";
    private static final String DISARM_REQUEST = "alarm_disarm";

    private static final String CODE_STR = "code";
    private static final String ALARM_DISARMED = "disarmed";
    /**
     * Child attribute that controls the code input: when it is null the input is hidden, and
     * "Number" switches the field to numeric entry.
     */
    private static final String ALARM_CODE_FORMAT = "code_format";
    private static final String ALARM_NUMBER_FORMAT = "Number";

    public LovelaceAlarmPanelHolder(View itemView) {
        super(itemView);

        mName = itemView.findViewById(R.id.name);
        editPassword = itemView.findViewById(R.id.editPassword);
        panelArmed = itemView.findViewById(R.id.panelArmed);
        panelDisarmed = itemView.findViewById(R.id.panelDisarmed);
        mArmHomeBtn = itemView.findViewById(R.id.armHomeBtn);
        mArmAwayBtn = itemView.findViewById(R.id.armAwayBtn);
        Button mDisarmBtn = itemView.findViewById(R.id.disarmBtn);
        mCustomBypassBtn = itemView.findViewById(R.id.armCustomBypassBtn);
        mArmNightBtn = itemView.findViewById(R.id.armNightBtn);
        mRoundCircle = itemView.findViewById(R.id.roundCircle);
        mImageStatus = itemView.findViewById(R.id.imageStatus);
        mStatusView = itemView.findViewById(R.id.statusView);
        mLayoutInput = itemView.findViewById(R.id.panelInput);

        // The listed IME actions only hide the keyboard and consume the event; the code is sent
        // only by an arm or disarm button.
        editPassword.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });

        // Unlike the other buttons, this one logs any exception from reading or sending instead of
        // letting it propagate.
        mArmHomeBtn.setOnClickListener(v -> {
            try {
                // The code is read before the field is cleared, so the field is emptied on every
                // press, even when sendAlarmRequest returns early for a missing child.
                String mText = editPassword.getText().toString();
                editPassword.setText("");
                sendAlarmRequest(ALARM_HOME_REQUEST, mText);
            } catch (Exception e) {
                Log.e(TAG, "exce = " + e.toString());
            }
        });

        mArmAwayBtn.setOnClickListener(v -> {
            String mText = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(ALARM_ARM_AWAY_REQUEST, mText);
        });

        mDisarmBtn.setOnClickListener(v -> {
            String mText = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(DISARM_REQUEST, mText);
        });

        mCustomBypassBtn.setOnClickListener(v -> {
            String mText = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(ALARM_CUSTOM_BYPASS, mText);
        });

        mArmNightBtn.setOnClickListener(v -> {
            String mText = editPassword.getText().toString();
            editPassword.setText("");
            sendAlarmRequest(ALARM_ARM_NIGHT, mText);
        });

        MaterialButton mButtonOne = itemView.findViewById(R.id.buttonOne);

        // Shared keypad listener: each digit button maps to its digit, and any other id, including
        // buttonClear whose branch is empty, leaves pressedNumber empty and clears the field.
        View.OnClickListener buttonsListener = v -> {
            String pressedNumber = "";

            if (v.getId() == R.id.buttonOne) {
                pressedNumber = "1";
            }
            else  if (v.getId() == R.id.buttonTwo) {
                pressedNumber = "2";
            }
            else if (v.getId() == R.id.buttonThree) {
                pressedNumber = "3";
            }
            else if (v.getId() == R.id.buttonFour) {
                pressedNumber = "4";
            }
            else if (v.getId() == R.id.buttonFive) {
                pressedNumber = "5";
            }
            else if (v.getId() == R.id.buttonSix) {
                pressedNumber = "6";
            }
            else if (v.getId() == R.id.buttonSeven) {
                pressedNumber = "7";
            }
            else if (v.getId() == R.id.buttonEight) {
                pressedNumber = "8";
            }
            else if (v.getId() == R.id.buttonNine) {
                pressedNumber = "9";
            }
            else if (v.getId() == R.id.buttonZero) {
                pressedNumber = "0";
            }
            else if (v.getId() == R.id.buttonClear) {
            }

            if (TextUtils.isEmpty(pressedNumber)) {
                // Clear
                editPassword.setText("");
            }
            else {
                // Appends the digit to the current text, e.g. "12" followed by a press on
                // buttonThree gives "123".
                editPassword.setText(String.format("%s%s", editPassword.getText(), pressedNumber));
            }

        };

        // All eleven keypad buttons share the single listener, which tells them apart by view id.
        mButtonOne.setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonTwo).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonThree).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonFour).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonFive).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonSix).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonSeven).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonEight).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonNine).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonZero).setOnClickListener(buttonsListener);
        itemView.findViewById(R.id.buttonClear).setOnClickListener(buttonsListener);

    }

    /**
     * Returns true when any element of the array, read as a string, equals value, e.g.
     * ["arm_away","arm_home"] with "arm_home" gives true and with "arm_night" gives false; a null
     * or empty array and an empty value give false.
     */
    private boolean hasJSONArrayValue(JSONArray mJSONArray, String value) throws JSONException {

        if (mJSONArray == null || mJSONArray.length() == 0) {
            // Nothing todo
            return false;
        }
        if (TextUtils.isEmpty(value)) {
            // Empty string
            return false;
        }

        for (int i = 0; i < mJSONArray.length(); i++) {
            if (value.equals(mJSONArray.getString(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG){
            Log.d(TAG, "updateViews: called");
        }
        try{
            // The child is resolved only while it is null, through the ServiceClient entity
            // lookup; any exception is logged and falls through to the null check below.
            if (mChildEntity == null){
                String entityId = (String)this.entity.attributes.get("entity");
                this.mChildEntity = ServiceClient.getInstance(mContext).getEntityById(entityId);
                HassUtils.applyDefaultIcon(mChildEntity);
            }
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        // Without a child there is nothing to draw, so the views keep their previous state.
        if (mChildEntity == null){
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }
        Log.e(TAG, "updateViews: entity = " + mChildEntity.toString());

        // A null code_format hides both the text field and the keypad layout; any value shows
        // both.
        if (mChildEntity.attributes.isNull(ALARM_CODE_FORMAT)){
            editPassword.setVisibility(View.GONE);
            mLayoutInput.setVisibility(View.GONE);
        }else {
            editPassword.setVisibility(View.VISIBLE);
            mLayoutInput.setVisibility(View.VISIBLE);
        }

        // The card's own "name" wins; an absent or empty name falls back to the child's friendly
        // name.
        if (mName != null){
            String name = entity.attributes.has("name")?entity.attributes.getString("name"):"";
            if (TextUtils.isEmpty(name)) {
                name = mChildEntity.getFriendlyName();
            }
            mName.setText(name);
        }

        // "states" is held as a JSON array string; when it is absent or empty, only arm_away and
        // arm_home are offered, so the night and custom-bypass buttons are hidden.
        String states = entity.attributes.has("states")?entity.attributes.getString("states"):"";
        if (TextUtils.isEmpty(states)) {
            states = "[\"arm_away\",\"arm_home\"]";
        }

        // If the string does not parse, the error is logged and the four arm buttons keep their
        // previous visibility.
        try {

            JSONArray mJSONArray = new JSONArray(states);
            // The supported alarm states.
            mArmAwayBtn.setVisibility(hasJSONArrayValue(mJSONArray, "arm_away")?View.VISIBLE:View.GONE);
            mArmNightBtn.setVisibility(hasJSONArrayValue(mJSONArray, "arm_night")?View.VISIBLE:View.GONE);
            mArmHomeBtn.setVisibility(hasJSONArrayValue(mJSONArray, "arm_home")?View.VISIBLE:View.GONE);
            mCustomBypassBtn.setVisibility(hasJSONArrayValue(mJSONArray, "arm_custom_bypass")?View.VISIBLE:View.GONE);
        }catch (JSONException e) {
            Log.e(TAG, "updateViews: json exception = " + e.toString());
        }

        // Any code_format other than exactly "Number" gets a text password field.
        if (ALARM_NUMBER_FORMAT.equals(mChildEntity.attributes.getString(ALARM_CODE_FORMAT))) {
            editPassword.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        }
        else {
            editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        // Only the exact state "disarmed" counts as disarmed; every other state, including
        // "triggered", shows panelArmed and the off tint.
        boolean disarmedState = ALARM_DISARMED.equals(mChildEntity.getCurrentState());
        panelArmed.setVisibility(disarmedState ? View.GONE : View.VISIBLE);
        panelDisarmed.setVisibility(disarmedState ? View.VISIBLE : View.GONE);

        mRoundCircle.setColorFilter(disarmedState ?
                getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)) :
                getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));


        // Relies on mChildEntity being non-null, which the early return above ensures.
        updateStatusImage();

        // Shows the label only when it is non-empty, e.g. "armed_home" shows "HOME" and "disarmed"
        // hides the status view.
        if (!TextUtils.isEmpty(getStateIconLabel())) {
            mStatusView.setText(getStateIconLabel());
            mStatusView.setVisibility(View.VISIBLE);
        }
        else {
            mStatusView.setVisibility(View.GONE);
        }

    }

    /**
     * Accepts only updates whose id equals the card's "entity" attribute and ignores all others; a
     * match replaces the cached child and redraws.
     */
    @Override
    public void onEntityUpdated(Entity entity_updated) {

        if (this.entity == null){
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null){
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }

        // Check entity id.
        String entityId = (String)this.entity.attributes.get("entity");
        String updateId = entity_updated.id;
        if(TextUtils.equals(entityId, updateId)){
            mChildEntity = entity_updated;
            if (mChildEntity != null){
                updateViews();
            }
        }
    }

    /**
     * Service call in the alarm_control_panel domain: the first argument is the service name, the
     * second the target entity, and the code is always added under "code", even when the field was
     * empty.
     */
    private static class AlarmRequest extends ServiceRequest {

        AlarmRequest(String message, String entityId, String code) {
            super("alarm_control_panel", message, entityId);
            data.put(CODE_STR, code);
        }
    }

    /**
     * The drawable arrives through a callback; the disarmed flag is taken when the call is made,
     * so the tint matches the state at request time; exceptions are printed, not rethrown.
     */
    private void updateStatusImage() {

        boolean disarmedState = ALARM_DISARMED.equals(mChildEntity.getCurrentState());

        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity, drawable -> {
                mImageStatus.setImageDrawable(drawable);
                mImageStatus.setColorFilter(disarmedState ?
                        getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)) :
                        getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the status label: disarmed, triggered and empty states give "", and other states give
     * their second underscore-separated segment in upper case, e.g. "armed_away" gives "AWAY",
     * "armed_custom_bypass" gives "CUSTOM" and "pending" gives "PENDING".
     */
    private String getStateIconLabel() {

        String str = mChildEntity.getCurrentState();

        if ("disarmed".equals(str) || "triggered".equals(str) || TextUtils.isEmpty(str)) {
            return "";
        } else {
            str = str.contains("_") ? str.split("_")[1] : str;//keep the part after the first underscore
        }
        return str.toUpperCase();
    }

    /**
     * Sends the service call with the given code; it is logged and dropped while the child is
     * unresolved, and no response callback is passed.
     */
    private void sendAlarmRequest(String requestType, String code) {
        if (mChildEntity == null) {
            Log.e(TAG, "sendAlarmRequest: null child entity");
            return;
        }
        ServiceRequest req = new AlarmRequest(requestType, mChildEntity.id, code);
        send(req, null);
    }

}
