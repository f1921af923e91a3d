/*
 * Renders a nested list of cards inside one row and shows or collapses the whole row according to
 * the current states of the entities listed in the "conditions" attribute. updateViews passes the
 * "parent" JSON and the client's entities to a child LovelaceViewAdapter, then evaluates the
 * conditions. onEntityUpdated re-evaluates only for entity ids named by those conditions, which
 * are cached the first time checkConditions runs. Collapsing sets the parent's height to zero and
 * its visibility to GONE.
 */
package com.zenmedor.ariela.view.lovelace;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonArray;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(ConditionalViewHolder.class);

    private final RecyclerView mViewRecycler;
    private final RelativeLayout mParent;
    private final LovelaceViewAdapter viewAdapter;
    /**
     * Entity ids named by the conditions, built once by checkConditions; while it is still null,
     * onEntityUpdated rechecks for every entity.
     */
    private ArrayList <String> mEntities;

    public ConditionalViewHolder(View itemView) {
        super(itemView);
        mViewRecycler = itemView.findViewById(R.id.view_recycler);
        mParent = itemView.findViewById(R.id.parent);
        viewAdapter = new LovelaceViewAdapter(mContext, true);
        // One span with orientation 1, which is StaggeredGridLayoutManager.VERTICAL, so child
        // cards stack in a single column; the override only defers to the default check.
        mViewRecycler.setLayoutManager(new StaggeredGridLayoutManager(1,1) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                return super.checkLayoutParams(lp);
            }
        });
        mViewRecycler.setAdapter(viewAdapter);
    }

    @Override
    protected void updateViews() {
        Ason parentJson = entity.attributes.getJsonObject("parent");
        Log.e(TAG, "updateViews: parent = " + parentJson.toString());
        Log.e(TAG, "updateViews: conditions = " + entity.attributes.getJsonArray("conditions"));
        try {
            JSONObject jsonObject = parentJson.toStockJson();
            // A failure here is only logged, and the conditions are still evaluated below.
            viewAdapter.updateEntities(jsonObject, mClient.getEntities());
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
        checkConditions();
    }

    @Override
    public void onViewDetached() {
        // Releases the child adapter before the base class handles detaching.
        mViewRecycler.setAdapter(null);
        super.onViewDetached();
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (mEntities == null || mEntities.contains(entity_updated.id))
            checkConditions();
    }


    /**
     * Conditions are combined with AND: the first unmet one hides the row. For example, with
     * [{entity: a, state: "on"}, {entity: b, state_not: "off"}], a "on" and b "off" hides it. When
     * "conditions" is missing, visibility is left unchanged.
     */
    private void checkConditions() {
        AsonArray conditions = null;
        if (entity.attributes.has("conditions"))
            conditions = entity.attributes.getJsonArray("conditions");

        if (conditions == null )
            return;

        JSONArray array = conditions.toStockJson();

        if (array == null)
            return;

        boolean hide = false;

        // The id cache is filled only once, so later edits to the conditions do not change which
        // updates trigger a recheck; entries without an "entity" key are logged and skipped.
        if (mEntities == null) {
            mEntities = new ArrayList<>();
            for (int i=0; i<array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    mEntities.add(jsonObject.getString("entity"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);

                Entity selected = mClient.getEntityById(jsonObject.getString("entity"));
                // An entity the client does not know is skipped, so its condition counts as met.
                if (selected == null)
                    continue;

                // When both keys are present, "state" wins and "state_not" is ignored; a condition
                // with neither key never hides the row.
                if (jsonObject.has("state")) {
                    String state = jsonObject.getString("state");
                    if (!selected.getCurrentState().equals(state)) {
                        hide = true;
                        break;
                    }
                } else if (jsonObject.has("state_not")) {
                    String state = jsonObject.getString("state_not");
                    if (selected.getCurrentState().equals(state)) {
                        hide = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        hideParent(!hide);
    }

    private void hideParent(boolean canShow) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "hideParent: canShow = " + canShow);
        ViewGroup.LayoutParams layoutParams = mParent.getLayoutParams();
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; a height of zero together with GONE removes
        // the row's space.
        layoutParams.height = canShow ? (int)-2 : 0;
        mParent.setLayoutParams(layoutParams);
        mParent.setVisibility(canShow ? View.VISIBLE : RelativeLayout.GONE);
    }
}
