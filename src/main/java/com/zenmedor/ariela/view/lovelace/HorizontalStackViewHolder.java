/*
 * Shows the nested cards from the "parent" attribute in a one-line RecyclerView, side by side, or
 * stacked when the "settings_force_vertical" preference is on. In horizontal mode, with more than
 * one card, each child's width is the recycler's width divided by the count from
 * getNumberOfShowingCards, so a width of 1080 with the "3" setting gives 360 per card.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.ason.Ason;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

import org.json.JSONObject;

public class HorizontalStackViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(HorizontalStackViewHolder.class);

    private final Context mContext;
    private final RecyclerView mViewRecycler;
    private final LovelaceViewAdapter viewAdapter;

    public HorizontalStackViewHolder(View itemView) {
        super(itemView);

        mContext = itemView.getContext();
        mViewRecycler = itemView.findViewById(R.id.view_recycler);

        viewAdapter = new LovelaceViewAdapter(mContext, true);
        // Read once in the constructor, so changing the preference only affects holders created
        // afterwards.
        boolean isForceVertical = Utils.getSharedBooleanValue(mContext, "settings_force_vertical", false);
        mViewRecycler.setLayoutManager(new StaggeredGridLayoutManager(1,isForceVertical ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                if (!isForceVertical) {
                    // A single card keeps its own width, which also keeps the automatic count of
                    // getNumberOfShowingCards at least 2 and the divisor non-zero.
                    if (viewAdapter.getNumberOfCards() > 1)
                        lp.width = getWidth() / getNumberOfShowingCards();
                }
                return super.checkLayoutParams(lp);
            }
        });
        mViewRecycler.setAdapter(viewAdapter);

    }

    @Override
    protected void updateViews() {
        // Failures while passing the nested cards to the adapter are only logged.
        Ason parentJson = entity.attributes.getJsonObject("parent");
        try {
            JSONObject jsonObject = parentJson.toStockJson();
            viewAdapter.updateEntities(jsonObject, mClient.getEntities());
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }
    }

    @Override
    public void onViewDetached() {
        mViewRecycler.setAdapter(null);
        super.onViewDetached();
    }

    /**
     * Maps the "settings_horizontal_card_items" preference, "2" when unset, to a card count; "0"
     * or any unrecognised value uses the adapter's card count, so every card fits in view.
     */
    private int getNumberOfShowingCards(){
        String value = Utils.getSharedStringValue(mContext, "settings_horizontal_card_items", "2");

        switch (value) {
            case "0": // Automatic
                return viewAdapter.getNumberOfCards();
            case "1":
                return 1;
            case "2":
                return 2;
            case "3":
                return 3;
            case "4":
                return 4;
            case "5":
                return 5;
            default:
                return viewAdapter.getNumberOfCards();

        }
    }

}
