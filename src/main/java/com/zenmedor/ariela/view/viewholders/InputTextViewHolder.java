/*
 * Shows an entity as an editable text field and sends the typed text back as a set_value service
 * call for the entity's domain. When the keyboard reports Done or an unspecified action, the
 * editor-action listener builds a SetTextRequest from the field. updateViews runs after the base
 * class sets the name and icon, then applies masking, enablement and the current state to the
 * field, which overwrites any unsent typing. A long press on the main layout fetches the entity's
 * configuration and opens the editor dialog with the returned name.
 */
package com.zenmedor.ariela.view.viewholders;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

public class InputTextViewHolder extends TextViewHolder {

    private static final String TAG = Utils.makeTAG(InputTextViewHolder.class);

    private final EditText mEditText;
    private static final String ATTRIB_MODE = "mode";
    private static final String ATTRIB_EDITABLE = "editable";
    private static final String ATTRIB_MODE_PASSWORD = "password";

    public InputTextViewHolder(View itemView) {
        super(itemView);
        mEditText = itemView.findViewById(R.id.editInput);

        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_UNSPECIFIED is 0, the same value a hardware Enter key reports, so both
            // Enter and Done submit the text.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                // send state
                mClient.send(new SetTextRequest(entity, mEditText.getText().toString()), null);
            }

            // Returning false leaves the event unconsumed, so the editor's default handling of the
            // action still runs after the request is sent.
            return false;
        });

        // show single entity settings in dialog
        RelativeLayout mainLayout = itemView.findViewById(R.id.mainContent);
        mainLayout.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, name -> {
                // show dialog
                new EntityEditorDialog(mContext, entity, name).show();
            });

            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // update mode
        if (entity.attributes.has(ATTRIB_MODE)) {
            String mode = entity.attributes.getString(ATTRIB_MODE);
            // Only the exact value password masks the input and any other mode removes masking.
            // Without the mode attribute, the transformation from the previous bind stays.
            if (ATTRIB_MODE_PASSWORD.equals(mode)) {
                // show password input method
                mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                mEditText.setTransformationMethod(null);
            }
        }

        // set editable
        boolean editable = true;

        // The field is editable unless the entity explicitly carries editable set to false.
        if (entity.attributes.has(ATTRIB_EDITABLE)) {
            editable = entity.attributes.getBool(ATTRIB_EDITABLE);
        }

        if (mEditText != null) {
            mEditText.setEnabled(editable);
            // set current state
            mEditText.setText(entity.getCurrentState());
        }
    }

    private static class SetTextRequest extends ServiceRequest {

        private SetTextRequest(Entity entity, String newText) {
            // Targets the entity's own domain with the set_value service and puts the text under
            // value in the request data.
            super(entity.getDomain(), "set_value", entity.id);
            data.put("value", newText);
        }
    }
}
