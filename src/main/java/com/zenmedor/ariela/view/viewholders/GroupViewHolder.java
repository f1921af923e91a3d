/*
 * Shows a group header with a name, an optional group switch, and a nested RecyclerView backed by
 * its own ChildViewAdapter. updateViews decides whether the switch appears from the member count
 * or, if that is unavailable, from an on/off state. The switch sends a GroupToggleRequest and
 * either commits the new state or flips back, as GroupChildViewHolder does, but without
 * recoloring.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.ViewAdapter;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;

public class GroupViewHolder extends TextViewHolder implements View.OnClickListener {

    private static final String TAG = Utils.makeTAG(GroupViewHolder.class);
    private final SwitchMaterial stateSwitch;
    public final RecyclerView childRecycler;
    /**
     * Both are public; within this class the adapter is only attached to childRecycler.
     */
    public final ViewAdapter.ChildViewAdapter adapter;


    public GroupViewHolder(View v) {
        super(v);

        childRecycler = v.findViewById(R.id.childRecycler);
        adapter = new ViewAdapter.ChildViewAdapter();
        childRecycler.setAdapter(adapter);

        stateSwitch = v.findViewById(R.id.state_switch);
        stateSwitch.setOnClickListener(this);
    }

    @Override
    protected void updateViews() {
        boolean hasSwitch = "on".equals(entity.getCurrentState()) || "off".equals(entity.getCurrentState());
        // When "entity_id" is present, the member count replaces the on/off test entirely. For
        // example, a three-member group shows a switch whatever its state. If reading the array
        // throws, the on/off result stands.
        if (entity.attributes != null && entity.attributes.has("entity_id")) {
            try {
                // groups with a single member get no switch
                hasSwitch = entity.attributes.getJsonArray("entity_id").size() > 1;
            }catch (Exception e){
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }
        }
        if (hasSwitch) {
            stateSwitch.setVisibility(View.VISIBLE);
            stateSwitch.setChecked(entity.getCurrentState().equals(HassUtils.getOnState(entity, true)));
        } else {
            stateSwitch.setVisibility(View.GONE);
        }

        // Entities whose id starts with "group.weather" have their name hidden; all others get the
        // friendly name.
        if (name != null) if(entity.id.startsWith("group.weather")) {
            name.setVisibility(View.GONE);
        }else
            name.setText(entity.getFriendlyName());
    }

    @Override
    public void onClick(View v) {
        // The switch is disabled until the result arrives. Failure flips it back, and it is
        // re-enabled either way.
        stateSwitch.setEnabled(false);
        mClient.send(new GroupToggleRequest(entity, stateSwitch.isChecked()), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                runOnUiThread(() -> {
                    if (result) {
                        entity.updateState(HassUtils.getOnState(entity, stateSwitch.isChecked()));
                    } else
                        stateSwitch.toggle();
                    stateSwitch.setEnabled(true);
                });
            }
        });
    }
}
