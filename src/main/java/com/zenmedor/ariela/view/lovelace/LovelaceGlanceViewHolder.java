/*
 * Shows a glance card: the group's friendly name as the title, with the child recycler laid out as
 * a vertical three-column staggered grid. updateViews does not call super, so the header switch
 * and the header and footer images of the group holder are not set up by this class.
 */
package com.zenmedor.ariela.view.lovelace;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenmedor.ariela.common.Utils;

public class LovelaceGlanceViewHolder extends LovelaceGroupViewHolder{
    private static final String TAG = Utils.makeTAG(LovelaceGlanceViewHolder.class);
    private static final String COLUMNS = "columns";

    public LovelaceGlanceViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateViews() {
        if(name != null){
            name.setText(entity.getFriendlyName());
        }

        try {
            if(childRecycler != null){
                // Three vertical columns
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                // A new layout manager is installed on every updateViews call.
                childRecycler.setLayoutManager(layoutManager);
            }
        } catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString());
        }
    }
}
