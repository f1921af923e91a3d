/*
 * Shows an info dialog for one entity: its name, its last-changed time or state, a linkified
 * formatted state, an on/off switch when the state allows one, a row per allowed attribute,
 * weather forecast rows and, for numeric units, a history line chart. The constructor resolves the
 * header views and calls updateView. updateView fills the header, chooses between the switch and
 * the status text, rebuilds the attribute rows through initExtendedOptions, loads the icon
 * asynchronously and starts history retrieval when the unit matches an accepted prefix. History
 * arrives in a callback that is posted to the main looper, and processChartArray then builds the
 * chart from it. Switch toggles and fan speed choices go out as service requests through
 * mServiceClient, with no response handler.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericInfoDialog extends AbstractInfoDialog{

    /**
     * Looked up again on every updateView call rather than in the constructor, and null when the
     * layout has no view with this id.
     */
    protected SwitchMaterial mSwitchBtn;
    private final ImageView mEntityLogo;
    private final TextView mNameTextView;
    private final TextView mEntityStateView;

    private static final String TAG = Utils.makeTAG(GenericInfoDialog.class);

    /**
     * The header views are resolved once, after super returns, and updateView fills them straight
     * away.
     */
    public GenericInfoDialog(Context context, Entity entity) {
        super(context, entity);
        mEntityLogo = findViewById(R.id.itemLogo);
        mNameTextView = findViewById(R.id.entityNameView);
        mEntityStateView = findViewById(R.id.entityStateView);
        updateView();
    }

    @Override
    protected void updateView() {
        mNameTextView.setText(mEntity.getFriendlyName());
        // An empty formatted timestamp makes the header fall back to the raw current state.
        String lastChanged = Utils.formatTimestamp(mContext, mEntity.last_changed);
        if(!TextUtils.isEmpty(lastChanged))
            mEntityStateView.setText(lastChanged);
        else
            mEntityStateView.setText(mEntity.getCurrentState());
        SpannableString entityStateSpan = new SpannableString(Utils.getEntityFormattedState(mEntity, mContext));
        // Linkify.ALL turns web addresses, email addresses, phone numbers and similar text in the
        // state into clickable spans; the LinkMovementMethod set below is what lets those spans
        // react to taps.
        Linkify.addLinks(entityStateSpan, Linkify.ALL);
        TextView statusView = findViewById(R.id.statusView);
        if(statusView != null) {
            statusView.setText(entityStateSpan);
            statusView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        mSwitchBtn = findViewById(R.id.switchBtn);
        // getOnState is called once with true and once with false, and the current state must
        // equal one of the two results; binary sensors never get a switch, even when their state
        // matches.
        if(!TextUtils.isEmpty(mEntity.getCurrentState()) &&
                (mEntity.getCurrentState().equals(
                        HassUtils.getOnState(mEntity,true)) ||
                        mEntity.getCurrentState().equals(
                                HassUtils.getOnState(mEntity, false)))
                && !mEntity.isBinarySensor()) {
            if(mSwitchBtn != null) {
                mSwitchBtn.setVisibility(View.VISIBLE);
                // Checked only when the state equals the getOnState(entity, true) result, so a
                // state matching the false variant shows an unchecked switch.
                mSwitchBtn.setChecked(mEntity.
                        getCurrentState().equals(HassUtils.getOnState(mEntity, true)));
                // CompoundButton toggles before it calls the click listener, so isChecked here
                // already holds the new position that is sent. Groups use GroupToggleRequest and
                // all other entities use ToggleRequest.
                mSwitchBtn.setOnClickListener(view -> {
                    if(mEntity.isGroup()){
                        mServiceClient.send(new GroupToggleRequest(mEntity, mSwitchBtn.isChecked()), null);
                    } else {
                        mServiceClient.send(new ToggleRequest(mEntity,mSwitchBtn.isChecked()), null);
                    }
                });
            }
            // The switch and the status text are shown one at a time: the switch hides the status,
            // and the else branch reverses that.
            if(statusView != null)
                statusView.setVisibility(View.GONE);
        } else {
            if(mSwitchBtn != null)
                mSwitchBtn.setVisibility(View.GONE);
            if(statusView != null)
                statusView.setVisibility(View.VISIBLE);
        }

        // Rebuilt on every update; initExtendedOptions clears infoLayout first, so repeated calls
        // replace the rows instead of adding more.
        initExtendedOptions();

        try {
            // The drawable arrives through a callback. A null drawable leaves the current image as
            // it is, and updateColor runs only after a new drawable is in place.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity, drawable -> {
                if(drawable == null)
                    return;
                if(mEntityLogo == null){
                    Log.e(TAG, "updateViews: holder no longer attached to window");
                    return;
                }
                mEntityLogo.setImageDrawable(drawable);
                updateColor(mEntity, mEntityLogo);
            });
        } catch (Exception e) {
            // Icon failures are only logged, so the history check below still runs.
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        try {
            String measurement = mEntity.attributes.getString("unit_of_measurement");
            if(com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "updateViews: measurement = " + measurement);
            if(!TextUtils.isEmpty(measurement) && measurement != null) {
                measurement = measurement.toLowerCase();
                // Matching is a case-insensitive prefix test against each accepted unit, and the
                // loop stops at the first hit so history is requested once. For example "W/m²"
                // lowercases to "w/m²", which starts with "w", while "kwh" matches through "kwh"
                // and not through "w".
                for (String uom : mAcceptedHistoryUOM) {
                    if (measurement.startsWith(uom.toLowerCase())) {
                        if(com.zenmedor.arielacore.common.Utils.DEBUG)
                            Log.d(TAG, "updateViews: retrieveEntityHistory");
                        retrieveEntityHistory();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A missing or unreadable unit lands here, and no chart is requested.
            Log.e(TAG, "updateViews: failed to execute graph. Ex = " + e.toString());
        }
    }

    /**
     * Attribute keys whose values are rendered through the one-argument formatTimestamp rather
     * than shown raw.
     */
    private static final String NEXT_MIDNIGHT = "next_midnight";
    private static final String NEXT_DAWN = "next_dawn";
    private static final String NEXT_SETTING = "next_setting";
    private static final String NEXT_NOON = "next_noon";
    private static final String NEXT_DUSK = "next_dusk";
    private static final String NEXT_RISING = "next_rising";
    /**
     * Rendered through Utils.formatTimestamp with the context, unlike the keys above.
     */
    private static final String LAST_TRIGGERED = "last_triggered";

    /**
     * An attribute with this key makes its row a speed spinner instead of a text row;
     * FAN_SPEED_KEY holds the speed to preselect.
     */
    private static final String SPEED_LIST_KEY = "speed_list";
    private static final String FAN_SPEED_KEY = "speed";

    private static final String PERCENT = "%";
    private static final String LX = "lx";
    private static final String LUX = "lux";
    private static final String WATTS = "W";
    private static final String DEGREES = "°";
    private static final String DEGREES_TXT = "degrees";
    /**
     * Compared in lowercase as prefixes of the entity's unit in updateView, so "v" also accepts
     * any unit that begins with v.
     */
    private static final String[] mAcceptedHistoryUOM = {PERCENT, LX, LUX, WATTS, DEGREES, DEGREES_TXT, "v", "a",
        "kWh", "i", "L", "dB", "mm"};

    /**
     * Chooses between three renderings: the sun-event keys go through formatTimestamp,
     * last_triggered goes through Utils.formatTimestamp, and any other key shows its value
     * unchanged. An empty formatted result is replaced with the unknown_text string.
     */
    private void setItemDescription(String key, String value, TextView target) {
        if(NEXT_MIDNIGHT.equals(key) || NEXT_DAWN.equals(key) || NEXT_SETTING.equals(key) ||
                NEXT_NOON.equals(key) || NEXT_DUSK.equals(key) || NEXT_RISING.equals(key)){
            String formattedTimestamp = formatTimestamp(value);
            if(TextUtils.isEmpty(formattedTimestamp))
                formattedTimestamp = mContext.getResources().getString(R.string.unknown_text);
            target.setText(formattedTimestamp);
        } else if (LAST_TRIGGERED.equals(key)) {
            String text = Utils.formatTimestamp(mContext, value);
            if(TextUtils.isEmpty(text))
                text = mContext.getResources().getString(R.string.unknown_text);
            target.setText(text);
        }
        else
            target.setText(value);
    }

    /**
     * Rebuilds the attribute rows: clears infoLayout, reads the attributes as stock JSON, hides
     * the layout when there are no keys, and then adds one row per key that isExtendedInfoAllowed
     * accepts. Each key is handled inside its own try, so a bad attribute only drops its own row.
     * Weather entities with a forecast attribute get forecast rows after the attribute rows.
     */
    protected void initExtendedOptions(){
        LinearLayout infoLayout = findViewById(R.id.infoLayout);
        if(infoLayout != null)
            infoLayout.removeAllViews();
        Iterator<String> jsonKeys = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = mEntity.attributes.toStockJson();
            jsonKeys = jsonObject.keys();
        } catch (Exception e){
            Log.e(TAG, "initExtendedOptions: exception = " + e.toString());
        }
        // The iterator stays null when toStockJson throws, and that case is handled the same as an
        // attribute set with no keys.
        if(jsonKeys == null || !jsonKeys.hasNext()) {
            if(infoLayout != null)
                infoLayout.setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item;
        while (jsonKeys != null && jsonKeys.hasNext()) {
            try {
                String itemkey = jsonKeys.next();

                if (!isExtendedInfoAllowed(itemkey))
                    continue;
                if(SPEED_LIST_KEY.equals(itemkey)){
                    //It means fan
                    item = initSpeedSelection(inflater, mEntity);
                } else {
                    item = inflater.inflate(R.layout.layout_entity_info_item, null);
                    TextView textView = item.findViewById(R.id.viewValue);
                    // String.valueOf on the raw JSON value shows numbers in decimal form and
                    // nested objects or arrays as their JSON text.
                    setItemDescription(itemkey, String.valueOf(jsonObject.get(itemkey)), textView);
                    if(item == null) {
                        Log.e(TAG, "initExtendedOptions: null view");
                        continue;
                    }
                    TextView textViewKey = item.findViewById(R.id.viewName);
                    // The label swaps underscores for spaces and uppercases the first character,
                    // so "next_rising" becomes "Next rising"; an empty key would throw here and
                    // lose only its own row.
                    itemkey = itemkey.replace('_', ' ');
                    itemkey = Character.toUpperCase(itemkey.charAt(0)) + itemkey.substring(1);
                    textViewKey.setText(itemkey);
                }
                if(infoLayout != null)
                    infoLayout.addView(item);
            } catch (Exception e){
                Log.e(TAG, "initExtendedOptions: exception = " + e.toString());
            }
        }
        //We load forecast here if this is a weather entity
        if(mEntity.isWeather() && mEntity.attributes.has("forecast")){
            // A header row with only its name text set comes before one row per forecast entry.
            item = inflater.inflate(R.layout.layout_entity_info_item, null);
            TextView textView = item.findViewById(R.id.viewName);
            textView.setText(mContext.getResources().getText(R.string.forecast_text));
            infoLayout.addView(item);
            JSONObject forecastObject;
            String temperatureText;
            // Each element is rendered with toString and parsed again as a JSONObject. An element
            // that fails to parse or has no temperature is skipped by the catch below, and the
            // other entries still get rows.
            for(Object obj : mEntity.attributes.getJsonArray("forecast")){
                try {
                    forecastObject = new JSONObject(obj.toString());
                    // The unit comes from the shared temperature setting, "°C" by default, so a
                    // temperature of 21.5 shows as "21.5°C".
                    temperatureText = forecastObject.get("temperature")
                            + Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "°C");
                    View itemForecast = inflater.inflate(R.layout.layout_entity_info_item, null);
                    final TextView temperature = itemForecast.findViewById(R.id.viewValue);
                    temperature.setText(temperatureText);
                    final TextView day = itemForecast.findViewById(R.id.viewName);
                    day.setText(getForecastDay(forecastObject));
                    infoLayout.addView(itemForecast);
                } catch (JSONException e) {
                    Log.e(TAG, "initExtendedOptions: exception = " + e.toString());
                }
            }
        }
    }

    /**
     * Builds a spinner row from the speed_list attribute and preselects the entity's current speed
     * when a speed attribute exists. Each selection sends a FanSpeedRequest with the chosen text.
     * When the list is null, the row is returned without an adapter or listener.
     */
    private View initSpeedSelection(LayoutInflater inflater, Entity entity){

        View item = inflater.inflate(R.layout.layout_entity_info_item_selection, null);
        CoolSpinner spinner = item.findViewById(R.id.operationSpinner);
        final List<String> optionList = entity.attributes.getList(SPEED_LIST_KEY, String.class);
        if(optionList != null) {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>
                    (mContext,R.layout.spinner_list_item, optionList);
            spinner.setAdapter(spinnerAdapter);
            if(entity.attributes.has(FAN_SPEED_KEY)){
                //This is the initial speed. we need to select
                spinner.setSelection(optionList.indexOf(entity.attributes.getString(FAN_SPEED_KEY)));
            }
            spinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String speedItem = (String) parent.getItemAtPosition(position);
                    // The chosen item is sent exactly as listed in speed_list, so it must be a
                    // value the fan accepts.
                    mServiceClient.send(new FanSpeedRequest(mEntity, speedItem), null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
        } else {
            Log.e(TAG, "initSpeedSelection: null options??");
        }
        return item;
    }

    /**
     * Returns the forecast entry's day as "EE, MMMM dd", such as "Tue, March 05". Any parse or
     * format failure returns "", so the row shows an empty day label instead of losing the
     * temperature.
     */
    private String getForecastDay(JSONObject jsonObject){
        try {
            Date date;
            // For a string, a trailing offset is honoured; without one the time is taken in the
            // device's zone. A number is read as epoch milliseconds.
            if(jsonObject.get("datetime") instanceof  String) {
                date = Utils.parseForecastTime(jsonObject.getString("datetime"));
            }
            else {
                date = new Date();
                date.setTime(jsonObject.getLong("datetime"));
            }
            Log.e(TAG, "getForecastDay: result = " + date);
            // Locale.US keeps the day and month names in English whatever the device language is.
            SimpleDateFormat sdf = new SimpleDateFormat("EE, MMMM dd", Locale.US);
            return sdf.format(date);
        } catch (Exception e){
            Log.e(TAG, "getForecastDay: exception = " + e.toString());
            return "";
        }
    }

    /**
     * Calls set_speed in the entity's own domain for its id, with the chosen option under "speed"
     * in the request data.
     */
    private static class FanSpeedRequest extends ServiceRequest{
        FanSpeedRequest(Entity entity, String option){
            super(entity.getDomain(), "set_speed", entity.id);
            data.put("speed", option);
        }
    }

    /**
     * The result is posted to the main looper, so processChartArray, which touches views, runs on
     * the UI thread whichever thread delivers the callback.
     */
    private void retrieveEntityHistory(){
        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(mContext, mEntity,
                jsonArray -> new Handler(Looper.getMainLooper()).post(() -> processChartArray(jsonArray)));
    }

    private String formatChartTimestamp(String timestamp){
        if(TextUtils.isEmpty(timestamp))
            return "";
        try {
            String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = sdf.parse(timestamp.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            Calendar calendar = Calendar.getInstance();
            if(date != null)
                calendar.setTime(date);
            sdf = new SimpleDateFormat("HH:mm a");
            return sdf.format(calendar.getTime());
        } catch (Exception e) {
            Log.e(TAG, "formatChartTimestamp: exception = " + e.toString());
        }
        return "";
    }

    /**
     * Turns history records into chart points. Each record whose state parses as a float becomes
     * an Entry at the next free x index, and its last_changed goes into ticks. Records with
     * non-numeric states are skipped without using up an index, so states "20.1", "unavailable"
     * and "20.4" give the points (0, 20.1) and (1, 20.4). A null or empty array returns before the
     * chart is touched.
     */
    private void processChartArray(JSONArray historyArray){
        if(historyArray == null){
            Log.e(TAG, "processChartArray: null array");
            return;
        }
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "processChartArray: array = " + historyArray.toString());
        int size = historyArray.length();
        if(size <= 0){
            Log.e(TAG, "processChartArray: empty array");
            return;
        }
        Log.e(TAG, "processChartArray: size = " + size);
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> ticks = new ArrayList<>();
        JSONObject jsonObject;
        int index = 0;
        for (int i = 0; i < size; i++) {
            try {
                jsonObject = historyArray.getJSONObject(i);
                try {
                    entries.add(new Entry(index, Float.parseFloat(jsonObject.getString("state"))));
                    ticks.add(jsonObject.getString("last_changed"));
                    index++;
                } catch(Exception e){
                    Log.e(TAG, "processChartArray: exception = " + e.toString());
                }
            } catch (Exception e){
                Log.e(TAG, "processChartArray: exception = " + e.toString());
            }
        }
        // The final point and tick are appended a second time, so the example above ends as (0,
        // 20.1), (1, 20.4), (1, 20.4).
        if(!entries.isEmpty()) {
            Entry entry = entries.get(entries.size() - 1);
            entries.add(entry);
            ticks.add(ticks.get(ticks.size() - 1));
        }
        LineChart chart = findViewById(R.id.chartView);
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);
        dataSet.setFillAlpha(100);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.WHITE);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // The fill area runs down to the left axis minimum rather than to zero, so it reaches the
        // bottom of the visible range.
        dataSet.setFillFormatter((iLineDataSet, lineDataProvider) -> chart.getAxisLeft().getAxisMinimum());
        // Replaces the white fill colour set above, so the area is drawn in the same theme tint as
        // the line.
        dataSet.setFillColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        LineData lineData = new LineData(dataSets);
        Log.e(TAG, "processChartArray: chart = " + (chart != null));

        XAxis xAxis = chart != null ? chart.getXAxis() : null;
        if(xAxis != null) {
            xAxis.setLabelCount(3);
            xAxis.setTextColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        }

        // Axis labels use the entity's unit, or the temperature unit setting (default "°C") when
        // the entity has none.
        String measurement = TextUtils.isEmpty(mEntity.attributes.getString("unit_of_measurement")) ?
                Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "°C") :
                mEntity.attributes.getString("unit_of_measurement");

        // Only the left axis keeps labels; the right axis is switched off.
        YAxis yAxis = chart != null ? chart.getAxisRight() : null;
        if(yAxis != null)
            yAxis.setEnabled(false);
        yAxis = chart != null ? chart.getAxisLeft() : null;
        if(yAxis != null) {
            String m = measurement;
            yAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Labels keep one decimal followed by the unit, so 21.27 with "%" reads
                    // "21.3%".
                    return String.format(Locale.US, "%.1f", value) + m;
                }
            });
            yAxis.setTextColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        }

        // The chart is made visible only once it has data, and it stays as the layout defines it
        // when this method returns early.
        if(chart != null) {
            chart.setData(lineData);
            chart.getLegend().setEnabled(false);
            chart.getDescription().setEnabled(false);
            chart.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDialogDismissed() {
        //Do nothing
    }

    @Override
    protected int getLayoutRes() {
        // The base dialog takes its layout from this method, and InputTimeInfoDialog overrides it
        // with its own layout.
        return R.layout.layout_info_dialog_generic;
    }

}
