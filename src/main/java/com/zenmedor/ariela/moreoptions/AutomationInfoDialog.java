/*
 * Shows an automation through GenericInfoDialog's rendering with its own layout and adds a button
 * that sends the automation domain's trigger service for the displayed entity's id.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

public class AutomationInfoDialog extends GenericInfoDialog {
    private final static String TAG = Utils.makeTAG(AutomationInfoDialog.class);

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_info_dialog_automation;
    }

    public AutomationInfoDialog(@NonNull Context context, @NonNull Entity entity) {
        super(context, entity);
        Button trigger = findViewById(R.id.triggerBtn);
        // findViewById returns null when the layout has no view with that id, so the listener is
        // attached only if the button exists.
        if (trigger != null) {
            trigger.setOnClickListener(view -> {
                // mEntity is read at click time, so the id used is that of the latest entity copy.
                mServiceClient.send(new ServiceRequest("automation", "trigger", mEntity.id), null);
            });
        }
        updateView();
    }

    @Override
    protected void onDialogDismissed() {}
}
