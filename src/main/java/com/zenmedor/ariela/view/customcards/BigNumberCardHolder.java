/*
 * Shows one child entity, named by this card's "entity" attribute, as a large number with its unit
 * and a progress background that fills from the left or the bottom. The child is resolved lazily
 * in updateViews and cached. onEntityUpdated swaps in a newer copy only when the ids match, then
 * redraws. A tap opens the info dialog for the cached child.
 */
package com.zenmedor.ariela.view.customcards;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.ProgressBackground;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.view.lovelace.LovelaceGroupViewHolder;
import com.zenmedor.arielacore.Entity;

public class BigNumberCardHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(BigNumberCardHolder.class);

    private final TextView mStatusView;
    private final TextView mNameView;
    private final ProgressBackground mProgressBar;

    /**
     * Null until updateViews resolves it; until then onEntityUpdated drops every update.
     */
    private Entity mChildEntity;

    public BigNumberCardHolder(View v) {
        super(v);

        mStatusView = v.findViewById(R.id.statusView);
        mNameView = v.findViewById(R.id.nameView);
        mProgressBar = v.findViewById(R.id.progressBar);


        RelativeLayout mRootView = v.findViewById(R.id.parent);

        mRootView.setOnClickListener(v12 -> {
            if(mChildEntity==null) return;
            AbstractInfoDialog.showInfoDialog(mChildEntity,mContext);
        });

    }

    @Override
    protected void updateViews() {
        if(mChildEntity==null){
            try {
                // A lookup failure is only logged, and resolution is retried on the next
                // updateViews call.
                String child = entity.attributes.getString("entity");
                mChildEntity = mClient.getEntityById(child);
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = "+e.toString() );
            }
        }

        if(mChildEntity==null){
            Log.e(TAG, "updateViews: null entity");
            return;
        }

        if(mNameView!=null){
            String namestr = "";

            // An absent or empty "title" falls back to the child's friendly name.
            if(entity.attributes.has("title")){
                namestr = entity.attributes.getString("title");
            }

            if(TextUtils.isEmpty(namestr)){
                namestr = mChildEntity.getFriendlyName();
            }

            mNameView.setText(namestr);
        }

        if(mStatusView!=null){
            String unit = mChildEntity.attributes.getString("unit_of_measurement");
            // TextUtils.isEmpty already covers null. A unit such as "W" is lowercased to "w", and
            // a missing unit leaves just the state and a trailing space.
            if(!TextUtils.isEmpty(unit)&&unit!=null){
                unit = unit.toLowerCase();
            } else {
                unit = "";
            }

            mStatusView.setText(String.format("%s %s",mChildEntity.getCurrentState(), unit));
        }

        // Any "from" value other than exactly "left" selects the bottom fill.
        String from = "left";

        if(entity.attributes.has("from")){
            from = entity.attributes.getString("from");
        }

        if("left".equals(from)){
            mProgressBar.setDrawType(ProgressBackground.DRAW_TYPE.LEFT);
        } else {
            mProgressBar.setDrawType(ProgressBackground.DRAW_TYPE.BOTTOM);
        }

        // The value is parsed as an integer first, then as a double rounded half up, so "21.5"
        // gives 22. A non-numeric state such as "unavailable" leaves -1, which is still passed to
        // the progress bar.
        long val=-1;

        try {
            val = Integer.parseInt(mChildEntity.getCurrentState());
        } catch (NumberFormatException e){
            Log.e(TAG, "updateView: exception 1 = "+e.toString() );
            try {
                val = Math.round(Double.parseDouble(mChildEntity.getCurrentState()));
            } catch (Exception f){
                Log.e(TAG, "updateView: exception 2 = "+f.toString() );
            }
        }

        Log.e(TAG, "updateView: val ="+val );
        // The long is narrowed to int; Math.round of a very large double can exceed the int range
        // and wrap.
        mProgressBar.setValue((int) val);
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        if(entity==null){
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if(mChildEntity==null){
            Log.e(TAG, "onEntityUpdated: null mEntity");
            return;
        }

        // Updates for other entities are ignored, so each holder redraws only for its own child.
        if(mChildEntity.id.equals(entity.id)){
            this.mChildEntity = entity;
            updateViews();
        }

    }
}
