/*
 * Sets the picture-status card's name to its own friendly name or, when that is empty, to the
 * friendly name of the entity whose id is in the card's "entity" attribute, looked up through
 * mClient.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.view.View;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;

public class LovelacePictureStatusViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelacePictureStatusViewHolder.class);

    public LovelacePictureStatusViewHolder(View itemView) {
        super(itemView);
    }

    protected void updateViews(){
        if (name!=null){
            String friendly_name = entity.getFriendlyName();
            if(TextUtils.isEmpty(friendly_name)){
                String entity_id = entity.attributes.getString("entity");
                Entity entityObject = mClient.getEntityById(entity_id);
                // If the lookup finds no entity, the empty card name is set as is.
                if (entityObject!=null){
                    friendly_name = entityObject.getFriendlyName();
                }
            }
            name.setText(friendly_name);
        }
    }

}
