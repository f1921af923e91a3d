/*
 * Shows an on/off entity with a switch that mirrors its current state, and sends a toggle request
 * when the user flips it. updateViews sets the checked state from the entity, and the click
 * handler reads the switch afterwards to decide which state to request. Tapping the card opens the
 * info dialog and a long press opens the editor.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class SwitchViewHolder extends TextViewHolder implements View.OnClickListener{

    private static final String TAG = Utils.makeTAG(SwitchViewHolder.class);

    private final SwitchMaterial stateSwitch;

    public SwitchViewHolder(View itemView) {
        super(itemView);
        stateSwitch = itemView.findViewById(R.id.state_switch);
        stateSwitch.setOnClickListener(this);

        RelativeLayout mainLayout = itemView.findViewById(R.id.mainContent);
        mainLayout.setOnClickListener(v -> {
            // show single entity settings in dialog
            AbstractInfoDialog.showInfoDialog(entity, mContext);
        });

        // show single entity settings in dialog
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

        // The switch is checked only when the current state equals the on-state string HassUtils
        // gives for this entity.
        stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
    }

    @Override
    public void onClick(View v) {
        // The switch has already flipped when its click listener runs, so isChecked is the
        // requested state. For example, tapping an unchecked switch sends ToggleRequest with true.
        send(new ToggleRequest(entity, stateSwitch.isChecked()), null);
        vibrateUI();
    }
}
