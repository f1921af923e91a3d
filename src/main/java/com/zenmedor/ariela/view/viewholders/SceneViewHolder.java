/*
 * Displays a scene or other activatable entity as a card whose button sends a turn-on toggle
 * request. Tapping the card opens the info dialog, and a long press loads the entity configuration
 * and opens the editor. updateViews labels the button by whether the entity is a scene.
 */
package com.zenmedor.ariela.view.viewholders;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class SceneViewHolder extends TextViewHolder implements View.OnClickListener {

    private final MaterialButton sceneButton;

    public SceneViewHolder(View itemView) {
        super(itemView);

        sceneButton = itemView.findViewById(R.id.scene_button);
        RelativeLayout parent = itemView.findViewById(R.id.parent);
        parent.setOnClickListener(v -> {
            // show single entity settings in dialog
            AbstractInfoDialog.showInfoDialog(entity, mContext);
        });

        parent.setOnLongClickListener(v -> {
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

        // The button listener is attached on every bind rather than in the constructor, so it only
        // exists once an entity has been bound.
        sceneButton.setOnClickListener(this);

        if (entity.isScene())
            sceneButton.setText(R.string.activate_text);
        else
            sceneButton.setText(R.string.execute_text);
    }

    @Override
    public void onClick(View v) {
        // The request is always for the on state and no current state is read, so repeated taps
        // send the same request.
        send(new ToggleRequest(entity, true), null);
        vibrateUI();
    }
}
