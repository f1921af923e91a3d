/*
 * Shows a sensor panel for one child entity named by the card's "entity" attribute: its name, its
 * current state as the value, a unit, an icon tinted by on/off state and a line chart of its
 * history. updateViews resolves the child once from ServiceClient's entity map, and card
 * attributes "name", "unit" and "icon" take precedence over the child's own. onEntityUpdated swaps
 * in the updated child and redraws. History is fetched asynchronously, handed to the main thread,
 * and drawn at most once per holder, guarded by mChartWasShown. Tapping the main content opens the
 * info dialog for the child.
 */
package com.zenmedor.ariela.view.lovelace;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LovelaceSensorPanelHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceSensorPanelHolder.class);
    private final TextView mName;
    private final TextView mValueTextView;
    private final TextView mUnitTextView;
    private final RelativeLayout mChartLayout;
    private final LineChart mChart;

    /**
     * Null until resolved, which also leaves the click handler doing nothing.
     */
    private Entity mChildEntity;

    /**
     * Set after the chart is first drawn; retrieveEntityHistory then returns early, so later
     * updates do not request history again.
     */
    private boolean mChartWasShown;

    public LovelaceSensorPanelHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        mValueTextView = itemView.findViewById(R.id.valueTextView);
        mUnitTextView = itemView.findViewById(R.id.unitTextView);
        mChartLayout = itemView.findViewById(R.id.chartLayout);
        mChart = itemView.findViewById(R.id.chart1);
        RelativeLayout mMainContent = itemView.findViewById(R.id.mainContent);
        mMainContent.setOnClickListener(v -> {
            if(mChildEntity==null){
                return;
            }
            AbstractInfoDialog.showInfoDialog(mChildEntity,mContext);
        });
    }

    @Override
    protected void updateViews() {
        if(com.zenmedor.arielacore.common.Utils.DEBUG){
            Log.d(TAG, "updateViews: called");
        }
        try {
            // Looked up only while null; afterwards only onEntityUpdated replaces the child. A
            // failed cast or lookup is logged and falls through to the null check.
            if(mChildEntity==null){
                String child_entity_id = (String) entity.attributes.get("entity");
                mChildEntity =  ServiceClient.getInstance(mContext).getEntities().get(child_entity_id);
            }
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString() );
        }
        if(mChildEntity==null){
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }

        if(mName!=null){
            // Card "name" wins; an absent or empty name falls back to the child's friendly name.
            String name = "";
            if(entity.attributes.has("name")){
                name = entity.attributes.getString("name");
            }
            if(TextUtils.isEmpty(name)){
                name = mChildEntity.getFriendlyName();
            }
            mName.setText(name);
        }
        if(mValueTextView!=null){
            mValueTextView.setText(mChildEntity.getCurrentState());
        }
        if (mUnitTextView!=null){
            // Card "unit" wins, then the child's "unit_of_measurement", otherwise empty.
            String unit = "";
            if(entity.attributes.has("unit")){
                unit = entity.attributes.getString("unit");
            }
            if(TextUtils.isEmpty(unit)){
                if(mChildEntity.attributes.has("unit_of_measurement")){
                    unit = mChildEntity.attributes.getString("unit_of_measurement");
                }
            }
            mUnitTextView.setText(unit);
        }
        // Without a "graph" attribute the chart is requested; with one, only the value "line"
        // requests it, so any other value shows no chart.
        if (entity.attributes.has("graph")){
            String line = "line";
            if(line.equals(entity.attributes.getString("graph"))){
                retrieveEntityHistory();
            }
        }else {
            retrieveEntityHistory();
        }

        if(logo!=null){
            // The default icon is applied first. A card "icon" then overwrites the child's icon
            // attribute, except when it equals this one value.
            HassUtils.applyDefaultIcon(mChildEntity);
            if (entity.attributes.has("icon")){
                Object entityIcon = entity.attributes.get("icon");
                if(!"mdi:google-circles-communities".equals(entityIcon)){
                    String childEntityIcon = entity.attributes.getString("icon");
                    mChildEntity.attributes.put("icon",childEntityIcon);
                }
            }

            try {
                // The tint is applied after the drawable is set, inside the callback.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity, entityDrawable -> {
                    logo.setImageDrawable(entityDrawable);
                    updateColor();
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void updateColor(){
        if(mChildEntity==null){
            return;
        }
        // Non-default icons keep their colours (no filter). Default icons get the theme's on tint
        // when the state equals the on-state, otherwise the off tint.
        boolean is_on = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity,true));
        if(!mChildEntity.hasDefaultIcon()){
            logo.setColorFilter(null);
        }else if(!is_on){
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
        }else {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if(entity == null){
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if(entity_updated==null){
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
        // The match uses the card's "entity" id, not mChildEntity, so the first matching update
        // also sets the child.
        if(TextUtils.equals((String)entity.attributes.get("entity"), entity_updated.id)) {
            mChildEntity = entity_updated;
            if(entity_updated!=null){
                updateViews();
            }
        }
    }

    private void retrieveEntityHistory(){
        if(mChartWasShown){
            return;
        }
        // The response is posted to the main looper, because the chart views must be changed on
        // the UI thread.
        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(mContext, mChildEntity,
                response -> new Handler(Looper.getMainLooper()).post(() -> processChartArray(response)));
    }

    /**
     * Each "state" is parsed as a float, with consecutive indexes as x. Non-numeric states are
     * skipped without advancing the counter, so "20.5", "unavailable", "21" gives (0, 20.5), (1,
     * 21).
     */
    private void processChartArray(JSONArray response) {
        Log.e(TAG, "processChartArray: size = "+response.length());
        ArrayList<Entry> values = new ArrayList<>();
        int timeIntervalCounter = 0;
        for (int i=0;i<response.length();i++){
            try {
                final JSONObject entityHistoryObject = response.getJSONObject(i);
                try {
                    values.add(new Entry(timeIntervalCounter,Float.valueOf(entityHistoryObject.getString("state"))));
                    timeIntervalCounter++;
                } catch (Exception e) {
                    Log.e(TAG, "processChartArray: exception 1 = "+e.toString());
                }
            }catch (Exception e){
                Log.e(TAG, "processChartArray: exception = "+e.toString());
            }
        }
        if(!values.isEmpty()){
            // The last entry is appended again with the same x and y; continuing the example, the
            // list ends (1, 21), (1, 21).
            values.add(values.get(values.size()-1));
        }

        LineDataSet set1;

        // One left-axis dataset in the theme's off tint: a cubic line with no circles, value
        // labels, fill or vertical highlight.
        set1 = new LineDataSet(values, "");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Utils.getThemeColor(mContext,R.attr.sensor_tint_off));
        set1.setDrawCircles(false);
        set1.setLineWidth(4f);
        set1.setCircleRadius(3f);
        set1.setFillAlpha(100);
        set1.setDrawFilled(false);
        set1.setDrawCircleHole(false);
        set1.setDrawValues(false);
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setFillFormatter((dataSet, dataProvider) -> mChart.getAxisLeft().getAxisMinimum());
        set1.setFillColor(Utils.getThemeColor(mContext,R.attr.sensor_tint_off));
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets
        // create a data object with the data sets
        LineData data = new LineData(dataSets);
        // set data
        mChart.setData(data);
        // Axes, labels, grid lines, legend and description are all turned off, so only the line is
        // drawn.
        mChart.getXAxis().setDrawAxisLine(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setDrawGridLinesBehindData(false);
        mChart.getXAxis().setDrawLabels(false);
        mChart.getXAxis().setAvoidFirstLastClipping(false);


        mChart.getAxisLeft().setDrawLabels(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawGridLinesBehindData(false);
        mChart.getAxisRight().setDrawLabels(false);
        mChart.getAxisRight().setDrawGridLines(false);
        mChart.getAxisRight().setDrawGridLinesBehindData(false);
        mChart.getAxis(YAxis.AxisDependency.LEFT).setDrawGridLinesBehindData(false);
        mChart.getAxis(YAxis.AxisDependency.LEFT).setDrawGridLines(false);
        mChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawGridLinesBehindData(false);
        mChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawGridLines(false);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setDrawMarkers(false);
        mChart.setDrawBorders(false);
        mChart.setEnabled(false);
        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);

        // The chart layout becomes visible only after data is set, and the flag then blocks
        // further history requests.
        mChartLayout.setVisibility(View.VISIBLE);
        mChartWasShown = true;
    }

}
