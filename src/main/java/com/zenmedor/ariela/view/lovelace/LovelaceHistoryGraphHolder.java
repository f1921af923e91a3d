/*
 * Draws a line chart of recorded numeric state history for each entity listed in a dashboard card.
 * updateViews resolves the card's entities once, clears the chart's data sets and asks for each
 * entity's history with its own colour. Each history arrives through a callback that is posted to
 * the main thread. processChartArray then turns it into one data set, appends it to the shared
 * mDataSets list and redraws the chart with every set gathered since the last clear. The chart
 * therefore fills in one entity at a time, in the order the responses arrive.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zenmedor.arielacore.common.Utils.DEBUG;

public class LovelaceHistoryGraphHolder extends LovelaceGroupViewHolder   {

    private static final String TAG = Utils.makeTAG(LovelaceHistoryGraphHolder.class);

    /**
     * Card title. The views below may be null if the layout lacks them; only mName is checked.
     */
    private final TextView mName;
    private final LineChart mChart;
    /**
     * Resolved only on the first updateViews and kept for the life of the holder, so later changes
     * to the card's entity list are not picked up.
     */
    private final ArrayList<Entity> mEntities = new ArrayList<>();
    /**
     * One set per history response received since the last clear in updateViews. Every response
     * rebuilds the chart from this whole list.
     */
    private final ArrayList<ILineDataSet> mDataSets = new ArrayList<>();
    private final RelativeLayout mChartLayout;

    /**
     * Colours are handed out in entity order and wrap after six, so the seventh entity reuses
     * BLUE.
     */
    private final static int[] COLORS = {Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA};

    public LovelaceHistoryGraphHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        mChart = itemView.findViewById(R.id.chart1);
        mChartLayout = itemView.findViewById(R.id.chartLayout);
    }



    @Override
    protected void updateViews() {
        if (DEBUG) Log.d(TAG, "updateViews: called");


        if (mName != null) {
            mName.setText(entity.getFriendlyName());
            mName.setVisibility(TextUtils.isEmpty(entity.getFriendlyName()) ? View.GONE : View.VISIBLE);
        }


        // The card config in entity.attributes is matched against the client's known entities only
        // while the list is still empty.
        if (mEntities.isEmpty()) {
            mEntities.addAll(HassUtils.getEntitiesFromCard(mClient.getEntities(), entity.attributes.toStockJson()));
            if (DEBUG) Log.d(TAG, "updateViews: entities size = " + mEntities.size());
        }

        // Clearing before requesting keeps sets from an earlier pass from piling up next to the
        // new ones.
        mDataSets.clear();

        if (!mEntities.isEmpty()) {
            int color_index = 0;
            for (int index = 0; index < mEntities.size(); index++) {
                Entity entity = mEntities.get(index);
                retrieveEntityHistory(entity, COLORS[color_index]);
                // Equivalent to index % 6. With eight entities the colours run BLUE…MAGENTA, then
                // BLUE, RED.
                if (++color_index >= COLORS.length) color_index = 0;
            }
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        // Only checks its arguments. A valid update changes nothing in this holder.
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
    }


    private void retrieveEntityHistory(Entity entity, @ColorInt int color) {
        // The callback may run off the UI thread, so chart work is handed to the main looper
        // before touching views.
        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(mContext, entity, jaData -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                processChartArray(entity, jaData, color);
            });
        });
    }


    private void processChartArray(Entity entity, JSONArray jaData, @ColorInt int color) {
        // Logged unconditionally, not behind DEBUG.
        Log.e(TAG, "processChartArray: size = " + jaData.length());

        ArrayList<Entry> values = new ArrayList<>();
        // x only advances on a parsed value, so a non-numeric state such as "unavailable" is
        // skipped without leaving a gap. States "1", "x", "3" become points (0,1) and (1,3).
        int x = 0;
        for (int i = 0; i < jaData.length(); i++) {
            try {
                JSONObject joEntry = jaData.getJSONObject(i);
                try {
                    values.add(new Entry(x, Float.parseFloat(joEntry.getString("state"))));
                    ++x;
                } catch (Exception e) {
                    Log.e(TAG, "processChartArray: exception 1 = " + e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "processChartArray: exception = " + e.toString());
            }
        }

        // repeat the last point once more
        if (!values.isEmpty()) {
            Entry lastValue = values.get(values.size() - 1);
            values.add(lastValue);
        }

        LineDataSet set1;
        set1 = new LineDataSet(values, entity.getFriendlyName());
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(color);

        set1.setDrawCircles(false);
        set1.setLineWidth(4f);
        set1.setCircleRadius(3f);
        set1.setFillAlpha(100);



        set1.setDrawFilled(false);
        set1.setDrawCircleHole(false);
        set1.setDrawValues(false);
        set1.setDrawVerticalHighlightIndicator(false);

        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        // Any fill would reach down to the left axis minimum. Drawing fill is switched off above.
        set1.setFillFormatter((dataSet, dataProvider) -> mChart.getAxisLeft().getAxisMinimum());

        set1.setFillColor(color);

        mDataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(mDataSets);

        // set data
        mChart.setData(data);
        mChart.getAxisLeft().setEnabled(true);
        mChart.getAxisRight().setEnabled(true);

        mChart.getXAxis().setEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setDrawMarkers(true);
        mChart.setDrawBorders(true);
        mChart.setEnabled(false);

        mChart.getLegend().setEnabled(true);
        mChart.getDescription().setEnabled(false);
        mChartLayout.setVisibility(View.VISIBLE);

    }


    /**
     * Keeps only the first three fraction digits so the millisecond pattern can parse it. For
     * example ".123456+00:00" becomes ".123+00:00". Returns "" on empty input or any parse error.
     */
    private String formatChartTimestamp(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        DateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        try {
            Date date = pattern.parse(raw.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            Calendar calendar = Calendar.getInstance();
            if (date != null) calendar.setTime(date);
            return new SimpleDateFormat("HH:mm a").format(calendar.getTime());
        } catch (Exception e) {
            Log.e(TAG, "formatChartTimestamp: exception = " + e.toString());
        }
        return "";
    }

}
