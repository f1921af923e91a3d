/*
 * Holds one dashboard group row. Its title is shown upper-cased, and when the layout has a
 * childRecycler, a nested RecyclerView is wired to a new ChildViewAdapter exposed through the
 * public adapter field.
 */
package com.zenmedor.ariela.dashboard.views;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.DashboardViewAdapter;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;

public class DashboardGroupViewHolder extends TextViewHolder {
    private final static String TAG = Utils.makeTAG(DashboardGroupViewHolder.class);
    public RecyclerView childRecycler;
    public DashboardViewAdapter.ChildViewAdapter adapter;

    public DashboardGroupViewHolder(@NonNull View itemView) {
        super(itemView);

        // If the lookup throws, the error is only logged and both fields keep their default null,
        // so callers must null-check childRecycler and adapter.
        try {
            childRecycler = itemView.findViewById(R.id.childRecycler);
            if (childRecycler != null) {
                adapter = new DashboardViewAdapter.ChildViewAdapter();
                childRecycler.setAdapter(adapter);
            } else {
                adapter = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }
    }

    @Override
    protected void updateViews() {
        if (name != null) {
            // A null entity yields an empty title; toUpperCase uses the default locale.
            String text = "";
            if (entity != null) {
                text = entity.getFriendlyName();
            }
            name.setText(text.toUpperCase());
        }
    }
}
