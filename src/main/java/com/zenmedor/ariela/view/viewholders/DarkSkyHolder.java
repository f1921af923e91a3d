/*
 * Renders one weather entity as a card: current conditions, a status label, an icon and up to five
 * forecast slots. updateViews fills the humidity, wind and pressure lines first, then the name,
 * status and temperature, then the main icon, and finally the forecast slots. Each value is read
 * through helpers that return "" or a fallback icon instead of throwing. Unit labels come from
 * shared settings and are only appended as text; no value is converted. Tapping the content area
 * opens the info dialog for the entity currently bound.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DarkSkyHolder extends TextViewHolder {

    private static final String TAG = Utils.makeTAG(DarkSkyHolder.class);

    private final TextView mStatusView;
    private final TextView mTemperatureView;
    private final TextView mMeasurementView;
    private final TextView mHumidityView;
    private final TextView mPressureView;
    private final TextView mWindSpeedView;

    /**
     * Attribute keys read from the entity through getWeatherAttribute.
     */
    private static final String HUMIDITY = "humidity";
    private static final String PRESSURE = "pressure";
    private static final String WIND_SPEED = "wind_speed";

    public DarkSkyHolder(View itemView) {
        super(itemView);

        mStatusView = itemView.findViewById(R.id.viewStatus);
        mTemperatureView = itemView.findViewById(R.id.temperatureView);
        mMeasurementView = itemView.findViewById(R.id.measurementView);
        mHumidityView = itemView.findViewById(R.id.humidityView);
        mPressureView = itemView.findViewById(R.id.pressureView);
        mWindSpeedView = itemView.findViewById(R.id.windView);

        LinearLayout mLayout = itemView.findViewById(R.id.content);
        // The lambda reads the inherited entity field when the tap happens, so the dialog shows
        // whichever entity was bound most recently, not the one present at construction.
        mLayout.setOnClickListener(v -> AbstractInfoDialog.showInfoDialog(entity, mContext));
    }

    /**
     * Returns "" when the key is absent, maps to null, or reading it throws. Other values go
     * through String.valueOf, so a numeric attribute is shown in its default string form.
     */
    private String getWeatherAttribute(String candidate) {
        String result = "";
        try {
            // Checking has() first means a missing key quietly yields "" instead of reaching the
            // catch block and writing an error log.
            if (!entity.attributes.has(candidate))
                return result;
            Object out = entity.attributes.get(candidate);
            if (out == null)
                return result;
            result = (out instanceof String) ? (String) out : String.valueOf(out);
        }catch (Exception e) {
            Log.e(TAG, "getWeatherAttribute: attribute = " + candidate + " exception = " + e.toString());
            result = "";
        }
        return result;
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "updateViews: called");
        if (entity == null) {
            Log.e(TAG, "updateViews: null child weather item");
            return;
        }

        // The line is built as label, value, then " %". An empty value still shows the label with
        // a bare "%".
        mHumidityView.setText(mContext.getResources().getText(R.string.humidity_text) + " " + getWeatherAttribute(HUMIDITY) + " %");
        Utils.validateTextViewScroll(mHumidityView);

        // The wind unit is the length setting plus "/h". With the default "km" this gives "km/h";
        // a setting of "mi" gives "mi/h".
        mWindSpeedView.setText(mContext.getResources().getText(R.string.wind_speed_text) + " " + getWeatherAttribute(WIND_SPEED) + " " + getMeasureUnit("length") + "/h");
        Utils.validateTextViewScroll(mWindSpeedView);

        // getMeasureUnit gives "hPa" when the length setting is "km" and "inHg" for any other
        // value.
        mPressureView.setText(mContext.getResources().getText(R.string.air_pressure_text) + " " + getWeatherAttribute(PRESSURE) + " " + getMeasureUnit("air_pressure"));
        Utils.validateTextViewScroll(mPressureView);

        // name and logo are inherited views and may be absent from this layout, so both are
        // null-checked.
        if (name != null) {
            String friendly_name = entity.getFriendlyName();
            name.setText(" " + friendly_name);
        } else
            Log.e(TAG, "updateViews: null name view");

        // These three views are null-checked, so a layout without them still binds the remaining
        // fields.
        if(mStatusView != null)
            mStatusView.setText(getWeatherStatus());

        if(mTemperatureView != null)
            mTemperatureView.setText(getWeatherAttribute("temperature"));


        if(mMeasurementView != null)
            mMeasurementView.setText(Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00B0C"));


        if (logo != null) {
            // The default icon is applied before the asynchronous lookup. The callback then sets
            // the image and calls updateColor(entity), so the tint is applied after the new
            // drawable is in place.
            HassUtils.applyDefaultIcon(entity);
            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable -> {
                    logo.setImageDrawable(drawable);
                    updateColor(entity);
                });
            } catch (Exception e) {
                // If the lookup throws, the stack trace is printed and the logo keeps its previous
                // image.
                e.printStackTrace();
            }
        }

        // Forecast slots are refreshed on every bind, after the current conditions.
        updateForecastItems();
    }

    /**
     * "datetime" may be a "yyyy-MM-dd'T'HH:mm:ss" string or epoch milliseconds. A string with a
     * "Z" or "+HH:MM" offset after the seconds is read in that offset, otherwise in the device time
     * zone. "h a" gives a 12-hour hour plus the AM/PM marker, e.g. 15:00 gives "3 PM". Any failure
     * yields "".
     */
    private String getForecastHour(JSONObject item) {
        String result = "";
        try {
            Date ts = null;
            if (item.get("datetime") instanceof String) {
                ts = Utils.parseForecastTime(item.getString("datetime"));
            } else {
                ts = new Date();
                ts.setTime(item.getLong("datetime"));
            }
            SimpleDateFormat formatted = new SimpleDateFormat("h a");
            result = formatted.format(ts);
        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
            result = "";
        }
        return result;
    }

    /**
     * Parses "datetime" the same way as getForecastHour. It then formats with "EE", which gives
     * the short weekday name in the default locale, for example "Mon". Any failure yields "".
     */
    private String getForecastDay(JSONObject item) {
        String result = "";
        try {
            Date ts = null;
            if (item.get("datetime") instanceof String) {
                ts = Utils.parseForecastTime(item.getString("datetime"));
            } else {
                ts = new Date();
                ts.setTime(item.getLong("datetime"));
            }
            SimpleDateFormat formatted = new SimpleDateFormat("EE");
            result = formatted.format(ts);
        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
            result = "";
        }
        return result;
    }

    /**
     * Fills slots 1 to 5 from forecast entries 0 to 4, and entries past the fifth are ignored.
     * With three entries, slots 1 to 3 are shown and slots 4 and 5 are hidden. If the attribute is
     * missing or conversion throws, forecast stays null and all five slots are hidden.
     */
    private void updateForecastItems() {
        JSONArray forecast = null;
        try {
            forecast = entity.attributes.getJsonArray("forecast").toStockJson();
        }catch (Exception e){
            Log.e(TAG, "updateForecastItems: exception = " + e.toString());
        }
        for (int counter = 1; counter <= 5; counter++) {
            JSONObject current = null;
            if (forecast != null && (counter - 1) < forecast.length())
                try {
                    current = forecast.getJSONObject(counter - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // Slot views are found by resource name in the app package. The layout must therefore
            // define forecastLayout1 to forecastLayout5, plus the matching forecastTemp,
            // forecastLogo, forecastHour and forecastDay ids.
            LinearLayout currentLayout = itemView.findViewById(mContext.getResources().getIdentifier("forecastLayout" + counter, "id", mContext.getPackageName()));
            if (current == null) {
                // The slot is set back to VISIBLE below, so a slot hidden on an earlier bind of
                // this holder shows again once data returns.
                currentLayout.setVisibility(View.GONE);
                continue;
            }

            currentLayout.setVisibility(View.VISIBLE);
            TextView currentTemp = itemView.findViewById(mContext.getResources().getIdentifier("forecastTemp" + counter, "id", mContext.getPackageName()));
            try {
                // If "temperature" is missing, the JSONException is printed and the text view
                // keeps whatever it showed before.
                currentTemp.setText(current.get("temperature").toString() + " " + Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00B0C"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ImageView currentLogo = itemView.findViewById(mContext.getResources().getIdentifier("forecastLogo" + counter, "id", mContext.getPackageName()));
            // This icon is kept when "condition" is missing. getCardImage also returns it for any
            // unmatched condition, including "snowy", which has no case of its own.
            String cardName = "mdi:weather-snowy";
            try {
                cardName = getCardImage(current.getString("condition"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The icon name is resolved to a link, and the drawable is then fetched
            // asynchronously. A null drawable is ignored; otherwise the icon is tinted with the
            // theme's sensor_tint_off color.
            String mdiLink = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, cardName);

            try {
                // The callback captures this iteration's currentLogo, so each asynchronous result
                // lands in its own slot.
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, cardName, mdiLink, currentDrawable -> {
                    if (currentDrawable != null) {
                        currentLogo.setImageDrawable(currentDrawable);
                        currentLogo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView currentHour = itemView.findViewById(mContext.getResources().getIdentifier("forecastHour" + counter, "id", mContext.getPackageName()));
            currentHour.setText(getForecastHour(current));

            TextView currentDay = itemView.findViewById(mContext.getResources().getIdentifier("forecastDay" + counter, "id", mContext.getPackageName()));
            currentDay.setText(getForecastDay(current));
        }
    }

    /**
     * Most conditions map to "mdi:weather-" plus the same name. "partlycloudy" maps to
     * "mdi:weather-partly-cloudy" and "clear-night" to "mdi:weather-night".
     */
    private String getCardImage(String candidate) {
        String result = "mdi:weather-snowy";
        switch (candidate) {
            case "cloudy":
                result = "mdi:weather-cloudy";
                break;
            case "snowy-rainy":
                result = "mdi:weather-snowy-rainy";
                break;
            case "windy-variant":
                result = "mdi:weather-windy-variant";
                break;
            case "pouring":
                result = "mdi:weather-pouring";
                break;
            case "fog":
                result = "mdi:weather-fog";
                break;
            case "hail":
                result = "mdi:weather-hail";
                break;
            case "rainy":
                result = "mdi:weather-rainy";
                break;
            case "sunny":
                result = "mdi:weather-sunny";
                break;
            case "windy":
                result = "mdi:weather-windy";
                break;
            case "lightning-rainy":
                result = "mdi:weather-lightning-rainy";
                break;
            case "lightning":
                result = "mdi:weather-lightning";
                break;
            case "partlycloudy":
                result = "mdi:weather-partly-cloudy";
                break;
            case "clear-night":
                result = "mdi:weather-night";
                break;
            default:
                result = "mdi:weather-snowy";
        }
        return result;
    }


    /**
     * A length setting of exactly "km" selects metric units; any other value selects imperial. For
     * example, "mi" gives "in" for precipitation, "inHg" for air_pressure and "mi" for length. An
     * unknown candidate gives "".
     */
    private String getMeasureUnit(String candidate) {
        String uiUnitLength = Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_LENGTH", "km");
        String result = "";
        switch (candidate) {
            case "precipitation":
                result = (uiUnitLength.equals("km")) ? "mm" : "in";
                break;
            case "air_pressure":
                result = (uiUnitLength.equals("km")) ? "hPa" : "inHg";
                break;
            case "length":
                result = uiUnitLength;
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Maps the entity state to a fixed English label, and both "windy" and "windy-variant" give
     * "Windy". There is no default branch, so an unlisted state leaves the status text empty.
     */
    private String getWeatherStatus() {
        String result = "";
        switch (entity.getCurrentState()) {
            case "snowy-rainy":
                result = "Snowy, rainy";
                break;
            case "sunny":
                result = "Sunny";
                break;
            case "windy-variant":
                result = "Windy";
                break;
            case "rainy":
                result = "Rainy";
                break;
            case "fog":
                result = "Fog";
                break;
            case "partlycloudy":
                result = "Partly cloudy";
                break;
            case "windy":
                result = "Windy";
                break;
            case "snowy":
                result = "Snowy";
                break;
            case "cloudy":
                result = "Cloudy";
                break;
            case "pouring":
                result = "Pouring";
                break;
            case "clear-night":
                result = "Clear, night";
                break;
            case "hail":
                result = "Hail";
                break;
            case "lightning-rainy":
                result = "Lightning, rainy";
                break;
            case "lightning":
                result = "Lightning";
                break;
        }
        return result;
    }
}
