/*
 * Renders a card that shows another entity, named by this card's "entity" attribute, as a battery:
 * a name, the formatted state and an icon tinted by charge level. The referenced entity is looked
 * up lazily in updateViews and cached in mEntity, which the click handlers also read. A tap opens
 * the info dialog, and a long press fetches the entity's configuration before opening the editor.
 * updateColor runs from the icon callback after the drawable is set, so the tint always applies to
 * the image just loaded.
 */
package com.zenmedor.ariela.view.customcards;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class BatteryEntityViewHolder extends TextViewHolder {
    private static final String TAG = Utils.makeTAG(BatteryEntityViewHolder.class);

    private final TextView value;

    /**
     * Tints for the three level bands chosen in updateColor.
     */
    private static final int NORMAL_COLOR = Color.rgb(28,158,59);
    private static final int WARNING_COLOR = Color.rgb(239,178,42);
    private static final int CRITICAL_COLOR = Color.rgb(220,77,41);

    /**
     * Stays null until the first successful lookup in updateViews, so clicks before then are
     * ignored.
     */
    private Entity mEntity;

    public BatteryEntityViewHolder(View v) {
        super(v);

        value = v.findViewById(R.id.value);

        RelativeLayout mMainLayout = v.findViewById(R.id.content);
        mMainLayout.setOnClickListener(v1 -> {
            if(mEntity==null) return;
            AbstractInfoDialog.showInfoDialog(mEntity,mContext);
        });

        mMainLayout.setOnLongClickListener(v12 -> {
            if(mEntity==null) return false;
            // The editor opens only inside the configuration callback, so it never shows without
            // the fetched config.
            HassUtils.retrieveEntityConfiguration(mContext, mEntity.id, config -> new EntityEditorDialog(mContext,mEntity,config).show());
            return true;
        });

    }

    protected void updateViews() {
        if(mEntity==null){
            try {
                // A missing attribute or unknown id is only logged, and the lookup is retried on
                // the next updateViews call.
                String child = entity.attributes.getString("entity");
                mEntity = mClient.getEntityById(child);
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = "+e.toString() );
            }
        }

        if(mEntity==null){
            Log.e(TAG, "updateViews: null entity");
            return;
        }

        String namestr = "";

        if(entity.attributes.has("name")){
            namestr = entity.attributes.getString("name");
        }

        // An absent or empty "name" attribute falls back to the entity's friendly name.
        if(TextUtils.isEmpty(namestr)){
            namestr = mEntity.getFriendlyName();
        }

        if(name!=null){
            name.setText(namestr);
        }

        if(value!=null){
            String state = Utils.getEntityFormattedState(mEntity,mContext);
            value.setText(state);
        }

        //Update the image, use a default one for this entity
        HassUtils.applyDefaultIcon(mEntity);

        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                if(drawable==null) return;
                if(logo==null){
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                    return;
                }
                logo.setImageDrawable(drawable);
                updateColor();
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = "+e.toString());
        }

    }

    protected void updateColor(){
        if(logo==null) return;
        if(mEntity==null) return;

        // Only the default icon is tinted; a custom icon has any earlier filter removed so it
        // shows in its own colours.
        if(!mEntity.hasDefaultIcon()){
            logo.setColorFilter(null);
        } else {
            try {
                int warning = getIntAttribute("warning",35);
                int critical = getIntAttribute("critical",15);

                // The state is parsed as a float and rounded, so "14.6" becomes 15. A non-numeric
                // state throws, is logged, and leaves the current filter unchanged.
                int val = Math.round(Float.parseFloat(mEntity.getCurrentState()));

                int color = NORMAL_COLOR;

                // With the defaults (warning 35, critical 15): 40 is normal, 35 and 16 are
                // warning, and 15 or below is critical.
                if(val>critical && val<=warning){
                    color = WARNING_COLOR;
                } else if(val<=critical){
                    color = CRITICAL_COLOR;
                }

                logo.setColorFilter(Utils.getColorFilter(color));
            } catch (Exception e) {
                Log.e(TAG, "updateColor: exception = "+e.toString() );
            }

        }


    }

    /**
     * Returns defVal when the attribute is missing or empty. A non-integer such as "20.5" throws
     * NumberFormatException, which updateColor catches.
     */
    private int getIntAttribute(String attr_name, int defVal){
        if(entity.attributes.has(attr_name)){
            String str = entity.attributes.getString(attr_name);
            if(!TextUtils.isEmpty(str)){
                defVal = Integer.parseInt(str);
            }
        }
        return defVal;
    }

}
