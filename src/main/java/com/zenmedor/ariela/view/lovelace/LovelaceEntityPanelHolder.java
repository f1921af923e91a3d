/*
 * Shows a card bound to one child entity, with a name, an icon, a value and a unit. The card's
 * "entity" attribute holds the child's id. The first updateViews call resolves that id through
 * ServiceClient, and onEntityUpdated later replaces the child whenever an update with the same id
 * arrives. The card's own "name", "icon", "attribute" and "unit" attributes override what is taken
 * from the child. mChildEntity is the state the two methods share.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.service.ServiceClient;

public class LovelaceEntityPanelHolder extends LovelaceGroupViewHolder{
    private final static String TAG = Utils.makeTAG(LovelaceEntityPanelHolder.class);
    private final TextView mTvValue;
    private final TextView mTvUnit;
    /**
     * Child entity the card displays. It stays null until it is resolved from the card's "entity"
     * attribute or delivered by onEntityUpdated, and once set it is kept so later updateViews
     * calls skip the lookup.
     */
    private Entity mChildEntity;

    public LovelaceEntityPanelHolder(View itemView) {
        super(itemView);
        mTvValue = itemView.findViewById(R.id.tvValue);
        mTvUnit = itemView.findViewById(R.id.tvUnit);
    }

    @Override
    protected void updateViews(){

        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");

        try {
            // The lookup runs only while no child is held. A cast or lookup failure is logged and
            // leaves mChildEntity null, so the method returns just below and the next call tries
            // again.
            if(mChildEntity == null){
                String childEntityId = (String) entity.attributes.get("entity");
                mChildEntity = ServiceClient.getInstance(mContext).getEntityById(childEntityId);
            }
        } catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString());
        }

        if(mChildEntity == null){
            Log.e(TAG, "updateViews: null child entity"
            );
            return;
        }

        if(name != null) {
            // A non-empty card "name" wins; an absent or empty one falls back to the child's
            // friendly name.
            String sName = entity.attributes.has("name")
                    ? entity.attributes.getString("name")
                    : "";
            if(TextUtils.isEmpty(sName)){
                sName = mChildEntity.getFriendlyName();
            }
            name.setText(sName);
        }

        if(logo != null){
            // A non-empty card "icon" builds the drawable from the card entity, otherwise from the
            // child. In both branches the tint comes from the child through updateColor once the
            // drawable is delivered.
            if(entity.attributes.has("icon")
                    && !TextUtils.isEmpty(entity.attributes.getString("icon"))){

                HassUtils.applyDefaultIcon(entity);
                try {
                    ImageUtils.getInstance(mContext)
                            .getEntityDrawable(mContext, entity, drawable -> {
                                logo.setImageDrawable(drawable);
                                // Tint icon
                                updateColor(mChildEntity);
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                HassUtils.applyDefaultIcon(mChildEntity);
                try {
                    ImageUtils.getInstance(mContext)
                            .getEntityDrawable(mContext, mChildEntity, drawable -> {
                                logo.setImageDrawable(drawable);
                                // Tint icon
                                updateColor(mChildEntity);
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(mTvValue != null){

            // "attribute" picks what is shown. When it is empty the child's state is shown, e.g.
            // "21.5". When it names an attribute such as "brightness", that child attribute goes
            // through String.valueOf, with "" when it is missing.
            String attribName = entity.attributes.has("attribute")
                    ? entity.attributes.getString("attribute")
                    : "";

            if(TextUtils.isEmpty(attribName)){
                mTvValue.setText(mChildEntity.getCurrentState());
            } else {
                mTvValue.setText(String.valueOf(mChildEntity.attributes.get(attribName, "")));
            }
        }

        if(mTvUnit != null){

            String attribUnit = entity.attributes.has("unit")
                    ? entity.attributes.getString("unit")
                    : "";

            // A card "unit" overrides the child's own "unit_of_measurement" attribute.
            if(TextUtils.isEmpty(attribUnit)){
                mTvUnit.setText(mChildEntity.attributes.get("unit_of_measurement", ""));
            } else {
                mTvUnit.setText(attribUnit);
            }
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {

        if(entity == null){
            Log.e(TAG, "onEntityUpdated: null entity" );
            return;
        }

        if(entity_updated == null){
            Log.e(TAG, "onEntityUpdated: null entity_updated" );
            return;
        }

        // Only an update whose id equals the card's "entity" attribute replaces the child and
        // redraws. TextUtils.equals compares null-safely, so a missing id does not throw here.
        String childId = (String) entity.attributes.get("entity");
        if(TextUtils.equals(childId, entity_updated.id)) {
            mChildEntity = entity_updated;
            if(mChildEntity != null){
                updateViews();
            }
        }
    }
}
