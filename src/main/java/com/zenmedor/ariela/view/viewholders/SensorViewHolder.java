/*
 * Displays an entity's formatted state as a read-only value beside the name and icon that the base
 * class supplies. Tapping the content opens the info dialog, and a long press loads the entity
 * configuration to open the editor dialog.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;

public class SensorViewHolder extends TextViewHolder {

    private final TextView value;

    public SensorViewHolder(View itemView) {
        super(itemView);
        value = itemView.findViewById(R.id.value);
        RelativeLayout mainLayout = itemView.findViewById(R.id.content);
        mainLayout.setOnClickListener(v -> {
            // Taps that arrive before any entity is bound are ignored.
            if (entity == null) {
                return;
            }

            // show single entity settings in dialog
            AbstractInfoDialog.showInfoDialog(entity, value.getContext());
        });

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

        if (value != null) {
            // The text is whatever Utils formats for the entity and is refreshed on every bind.
            value.setText(Utils.getEntityFormattedState(entity, mContext));
        }
    }
}
