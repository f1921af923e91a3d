/*
 * Base holder for Lovelace cards. It binds a title, optional header and footer pictures, a nested
 * RecyclerView fed by ChildViewAdapter, and an optional header switch. The switch is driven by the
 * ids in the card's "entities_list", looked up in mClient.getEntities(): it is checked when any
 * listed entity in a toggle domain is "on", and clicking it sends a toggle request to each such
 * entity. updateViews decides whether the switch is visible, and onEntityUpdated refreshes it only
 * while it is visible.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.ason.Ason;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Constants;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LovelaceGroupViewHolder extends TextViewHolder
        implements View.OnClickListener{
    private static final String TAG = Utils.makeTAG(LovelaceGroupViewHolder.class);
    private static final String ATTRIB_IMAGE = "image";
    private static final String ATTRIB_PICTURE = "picture";
    private static final String ATTRIB_TYPE = "type";
    private static final String ATTRIB_FOOTER = "footer";
    private static final String ATTRIB_HEADER = "header";

    /**
     * Nested list of the card's child items; childRecycler and adapter are null when the layout
     * has no childRecycler view.
     */
    public RecyclerView childRecycler;
    private final ImageView mHeaderImage;
    private final ImageView mFooterImage;
    public LovelaceViewAdapter.ChildViewAdapter adapter;
    /**
     * Header switch; it exists only in layouts that include state_switch.
     */
    private final SwitchMaterial stateSwitch;

    public LovelaceGroupViewHolder(View itemView) {
        super(itemView);
        mHeaderImage = itemView.findViewById(R.id.headerImage);
        mFooterImage = itemView.findViewById(R.id.footerImage);
        try {
            childRecycler = itemView.findViewById(R.id.childRecycler);

            if (childRecycler != null) {
                adapter = new LovelaceViewAdapter.ChildViewAdapter();
                childRecycler.setAdapter(adapter);
            } else {
                adapter = null;
            }
        } catch (Exception e){
            Log.e(TAG, "onCreate: exception = "+e.toString());
        }

        stateSwitch = itemView.findViewById(R.id.state_switch);
        if(stateSwitch != null){
            // This holder's onClick is attached only to the switch, so it always means a switch
            // toggle.
            stateSwitch.setOnClickListener(this);
        }

    }

    @Override
    protected void updateViews() {
        boolean isHeaderVisible = true;
        // The switch shows only when all of these hold: the card has "lovelace_card_type",
        // "show_header_toggle" is true, and the friendly name is non-empty. For example, a card
        // with show_header_toggle false hides it.
        if(entity != null && entity.attributes != null && entity.attributes.has("lovelace_card_type")
                && entity.attributes.has("show_header_toggle") && entity.attributes.getBool("show_header_toggle")
                && !TextUtils.isEmpty(entity.getFriendlyName())){
            isHeaderVisible = true;
        } else {
            isHeaderVisible = false;
        }

        if(stateSwitch != null){
            if(isHeaderVisible){
                stateSwitch.setVisibility(View.VISIBLE);
                // The checked state is synced before the switch is shown, so it reflects the
                // current entity states.
                updateSwitchState();
            } else {
                stateSwitch.setVisibility(View.GONE);
            }
        }

        // Name
        if(name != null){
            String sName = entity != null ? entity.getFriendlyName() : "";
            name.setText(sName);
        }

        // Header/Footer
        try {
            // Header and footer are handled in order. An exception from either is logged and skips
            // whatever has not run yet.
            if(mHeaderImage != null){
                retrieveHeaderFooterImage(ATTRIB_HEADER, mHeaderImage);
            }

            if(mFooterImage != null){
                retrieveHeaderFooterImage(ATTRIB_FOOTER, mFooterImage);
            }
        } catch (Exception e){
            Log.e(TAG, "updateView: exception = "+e.toString());
        }
    }

    /**
     * Expects the attribute to be a JSON object of the form {"type":"picture","image":src}. A
     * missing attribute or any other type hides the view. A null JSON object or an empty src
     * returns without changing the view's visibility.
     */
    private void retrieveHeaderFooterImage(String attrib, ImageView view){
        if(entity == null || entity.attributes == null || !entity.attributes.has(attrib)){
            if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.e(TAG, "retrieveHeaderFooterImage: invalid "+attrib);
            view.setVisibility(View.GONE);
            return;
        }

        Ason jobj = entity.attributes.getJsonObject(attrib);
        if(jobj == null){
            Log.e(TAG, "retrieveHeaderFooterImage: null json for attrib = "+attrib);
            return;
        }

        String type = jobj.getString(ATTRIB_TYPE);
        if(ATTRIB_PICTURE.equals(type)){
            String src = jobj.getString(ATTRIB_IMAGE);
            if(!TextUtils.isEmpty(src)){
                view.setVisibility(View.VISIBLE);
                // Make the image loader treat the source as the entity_picture URL
                entity.attributes.remove("entity_picture");
                entity.attributes.put("entity_picture", src);

                if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveHeaderFooterImage: loading img = "+src);

                // Load picture
                try {
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, (result) -> {
                        view.setImageDrawable(result);
                    });
                } catch (Exception e){
                    Log.e(TAG, "retrieveHeaderFooterImage: ex = "+e.toString());
                }
            } else {
                Log.e(TAG, "retrieveHeaderFooterImage: failed to retrieve image src");
            }
        } else {
            if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.e(TAG, "retrieveHeaderFooterImage: invalid "+attrib+" attrib = "+type);
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        // The base update runs first, and the switch is refreshed only while it is shown.
        super.onEntityUpdated(entity_updated);
        if(stateSwitch == null || stateSwitch.getVisibility() == View.GONE){
            return;
        }
        // A missing or empty "entities_list", or an empty entity map, leaves the switch as it was.
        if(!entity.attributes.has("entities_list")){
            return;
        }
        JSONArray jSource = entity.attributes.getJsonArray("entities_list").toStockJson();
        if(jSource == null || jSource.length() == 0){
            return;
        }
        Map<String, Entity> mAllEntityMap = mClient.getEntities();

        if(mAllEntityMap == null || mAllEntityMap.isEmpty()){
            return;
        }
        // Ids absent from the map, entities outside toggle domains, and unreadable array entries
        // are skipped. The scan stops at the first entity whose state is exactly "on".
        boolean isAnyOn = false;
        for(int i = 0; i < jSource.length(); i++){
            try {
                String id = jSource.getString(i);
                Entity entity = mAllEntityMap.get(id);
                if(entity != null && itsDomainToggle(entity)){
                    if(entity.getCurrentState().equals("on")){
                        isAnyOn = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stateSwitch.setChecked(isAnyOn);
    }

    /**
     * For a CompoundButton, the checked state is flipped before click listeners run, so isChecked
     * here is the state the user just chose.
     */
    @Override
    public void onClick(View view) {
        if(!entity.attributes.has("entities_list")){
            return;
        }
        JSONArray jSource = entity.attributes.getJsonArray("entities_list").toStockJson();
        if(jSource == null || jSource.length() == 0){
            return;
        }
        Map<String, Entity> mAllEntityMap = mClient.getEntities();

        if(mAllEntityMap == null || mAllEntityMap.isEmpty()){
            return;
        }
        // Every listed toggleable entity is set to the switch's state. Groups get a
        // GroupToggleRequest and others a ToggleRequest, and no callback is passed for either.
        boolean toggle = stateSwitch.isChecked();
        for(int i = 0; i < jSource.length(); i++){
            try {
                String id = jSource.getString(i);
                Entity entity = mAllEntityMap.get(id);
                if(entity != null && itsDomainToggle(entity)){
                    if(entity.isGroup()){
                        mClient.send(new GroupToggleRequest(entity, toggle), null);
                    } else {
                        mClient.send(new ToggleRequest(entity, toggle), null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear scan of Constants.DOMAINS_TOGGLE with an exact match on the entity's domain.
     */
    private boolean itsDomainToggle(Entity entity) {
        for (String domain: Constants.DOMAINS_TOGGLE)
            if(entity.getDomain().equals(domain)){
                return true;
            }
        return false;
    }

    /**
     * Same computation as the switch refresh in onEntityUpdated, so a change to one should be
     * mirrored in the other.
     */
    private void updateSwitchState(){
        if(!entity.attributes.has("entities_list")){
            return;
        }
        JSONArray jSource = entity.attributes.getJsonArray("entities_list").toStockJson();
        if(jSource == null || jSource.length() == 0){
            return;
        }
        Map<String, Entity> mAllEntityMap = mClient.getEntities();

        if(mAllEntityMap == null || mAllEntityMap.isEmpty()){
            return;
        }
        boolean isAnyOn = false;
        for(int i = 0; i < jSource.length(); i++){
            try {
                String id = jSource.getString(i);
                Entity entity = mAllEntityMap.get(id);
                if(entity != null && itsDomainToggle(entity)){
                    if(entity.getCurrentState().equals("on")){
                        isAnyOn = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stateSwitch.setChecked(isAnyOn);
    }
}
