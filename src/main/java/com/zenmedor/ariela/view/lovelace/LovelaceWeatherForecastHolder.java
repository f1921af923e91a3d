/*
 * Binds a weather card to a linked weather entity, whose id is the card's "entity" attribute. The
 * first updateViews call looks that entity up in the ServiceClient entity map and caches it in
 * mChildEntity, then renders its humidity, condition text, temperature, a unit taken from shared
 * settings, and a condition icon. When the card's show_forecast flag is set, up to five forecast
 * slots are filled from the linked entity's "forecast" array. onEntityUpdated swaps in a fresh
 * copy of the linked entity whenever an update with the same id arrives, then renders again.
 */
package com.zenmedor.ariela.view.lovelace;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceWeatherForecastHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceWeatherForecastHolder.class);
    private final TextView mStatusView;
    private final TextView mTemperatureView;
    private final TextView mMeasurementView;
    /**
     * Linked weather entity. It stays null until updateViews resolves it or onEntityUpdated
     * delivers it, and every rendering step after the null check in updateViews dereferences it.
     */
    private Entity mChildEntity;
    private final LinearLayout mForecastLayout;

    private final TextView  mHumidityView;
    private static final String PRESSURE = "pressure";
    private static final String WIND_SPEED= "wind_speed";
    private static final String HUMIDITY = "humidity";

    public LovelaceWeatherForecastHolder(final View itemView) {
        super(itemView);
        mForecastLayout = itemView.findViewById(R.id.forecastLayout);
        mStatusView = itemView.findViewById(R.id.viewStatus);
        mTemperatureView = itemView.findViewById(R.id.temperatureView);
        mMeasurementView = itemView.findViewById(R.id.measurementView);
        mHumidityView = itemView.findViewById(R.id.humidityView);


        LinearLayout mMainView = itemView.findViewById(R.id.content);
        // mChildEntity is read when the click happens, so a click before the linked entity is
        // known opens nothing.
        mMainView.setOnClickListener(v ->  {
            if (mChildEntity != null) {
                AbstractInfoDialog.showInfoDialog(mChildEntity, mContext);
            }
        });
    }
    /**
     * Returns the attribute as text, so a numeric humidity of 65 becomes "65" through
     * String.valueOf. A missing key, a null value or any thrown exception gives "", including a
     * null mChildEntity, whose NullPointerException is caught here.
     */
    private String getWeatherAttribute(String key) {
        try {
            String ret = "";
            if (!mChildEntity.attributes.has(key)) {
                return ret;
            }

            Object o = mChildEntity.attributes.get(key);
            if (o == null) {
                return ret;
            }

            if (o instanceof String) {
                ret = (String) o;
            } else {
                ret = String.valueOf(o);
            }
            return ret;
        } catch (Exception e) {
            Log.e(TAG, "getWeatherAttribute: attribute = " + key + " exception = " + e.toString());
        }
        return "";
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "updateViews: called");

        try {
            // The lookup runs only while mChildEntity is null. After that, only onEntityUpdated
            // replaces the cached entity. If the "entity" attribute is absent or not a String, the
            // exception is logged and the entity stays unresolved.
            if (mChildEntity == null) {
                String linkedEntity = (String) entity.attributes.get("entity");

                mChildEntity = ServiceClient.getInstance(mContext).getEntities().get(linkedEntity);
                if (mChildEntity != null) {
                    // Overwrites the card's own "icon" attribute with the drawable id for the
                    // linked entity's current state, so the card icon follows the weather.
                    entity.attributes.put("icon", getCardImage(mChildEntity.getCurrentState()));
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }

        // Nothing below can run without the linked entity, so an unresolved link leaves the views
        // as they were.
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child weather item");
            return;
        }

        // For humidity 65 this shows the localized label, then "65 %". A missing attribute leaves
        // only the label and " %".
        mHumidityView.setText(this.mContext.getResources().getText(R.string.humidity_text)+" "+getWeatherAttribute(HUMIDITY)+" %");
        Utils.validateTextViewScroll(mHumidityView);


        if (name != null) {
            String entityName = entity.getFriendlyName();
            // The card's own friendly name takes priority. The linked entity's name is used only
            // when the card has none.
            if (TextUtils.isEmpty(entityName)) {
                entityName = mChildEntity.getFriendlyName();
            }
            name.setText(entityName);
        } else {
            Log.e(TAG, "updateViews: null name view");
        }

        if (mStatusView != null) {
            mStatusView.setText(getWeatherStatus());
        }

        if (mTemperatureView != null) {
            mTemperatureView.setText(getWeatherAttribute("temperature"));
        }

        if (mMeasurementView != null) {
            // The unit is read from the shared temperature setting, defaulting to °C, and is not
            // taken from the entity. The temperature value above is shown exactly as the attribute
            // holds it.
            mMeasurementView.setText(Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C"));
        }

        if(logo != null)
            this.logo.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    getCardImage(mChildEntity.getCurrentState()), null));

        // The forecast row is driven by a flag on the card entity, not on the linked weather
        // entity.
        if(entity.attributes.getBool("show_forecast")){
            updateForecastItems();
            mForecastLayout.setVisibility(View.VISIBLE);
        } else {
            mForecastLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if(entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if(entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }

        String linkedEntity = (String) entity.attributes.get("entity");
        // TextUtils.equals also accepts a null linkedEntity. Updates for any other entity id are
        // ignored.
        if(TextUtils.equals(linkedEntity, entity_updated.id)) {
            mChildEntity = entity_updated;
            if(entity_updated != null) {
                // Not wrapped in a try block, so a null current state would throw from the switch
                // in getCardImage.
                entity.attributes.put("icon", getCardImage(mChildEntity.getCurrentState()));
                updateViews();
            }
        }
    }

    /**
     * Reads datetime in the device time zone and formats it as a 24-hour hour plus AM/PM marker,
     * so 14:00 gives "14 PM".
     */
    private String getForecastHour(JSONObject forecast_entry) {
        try {
            Date date;

            if(forecast_entry.get("datetime") instanceof String) {
                String temp = forecast_entry.getString("datetime");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                date = dateFormat.parse(temp);
            } else {
                date = new Date();
                date.setTime(forecast_entry.getLong(("datetime")));
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH a");
            return simpleDateFormat.format(date);

        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
        }

        return "";
    }

    /**
     * Returns the short weekday ("EE", e.g. "Mon") for the entry's datetime. The datetime may be a
     * "yyyy-MM-dd'T'HH:mm:ss" string, read in its trailing offset if it has one, or epoch
     * milliseconds. Returns "" when the value is missing or unparseable.
     */
    private String getForecastDay(JSONObject forecast_entry) {
        try {
            Date date;

            // A non-string datetime is read as epoch milliseconds through getLong. A missing key
            // throws and is caught below, giving "".
            if(forecast_entry.get("datetime") instanceof String) {
                String temp = forecast_entry.getString("datetime");
                date = Utils.parseForecastTime(temp);
            } else {
                date = new Date();
                date.setTime(forecast_entry.getLong(("datetime")));
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE");
            return simpleDateFormat.format(date);

        } catch (Exception e) {
            Log.e(TAG, "formatTimestamp2: exception = " + e.toString());
        }

        return "";
    }

    /**
     * Slot i (1 to 5) shows forecast array entry i-1. The views of each slot are found by
     * composing the id name, for example "forecastTemp3", and resolving it with getIdentifier at
     * run time. With a 3-entry forecast, slots 1 to 3 are shown and slots 4 and 5 are set to GONE.
     */
    private void updateForecastItems() {
        JSONArray forecastArray = null;
        try {
            // If "forecast" is missing or cannot be converted, forecastArray stays null and all
            // five slots are hidden.
            forecastArray = mChildEntity.attributes.getJsonArray("forecast").toStockJson();
        } catch (Exception e) {
            Log.e(TAG, "updateForecastItems: exception = " + e.toString());
        }

        Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "\u00b0C");

        for (int i = 1; i <= 5; i++){
            JSONObject forecast_entry = null;
            // The bound check keeps short arrays from throwing. A slot whose entry fails to parse
            // as an object is hidden like an absent one.
            if (forecastArray != null && (i-1) < forecastArray.length()) {
                try {
                    forecast_entry = forecastArray.getJSONObject(i - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LinearLayout shopLayout = itemView.findViewById(mContext.getResources().
                    getIdentifier("forecastLayout" + i, "id", mContext.getPackageName()));

            if(forecast_entry == null) {
                shopLayout.setVisibility(View.GONE);
            } else {
                shopLayout.setVisibility(View.VISIBLE);

                TextView temperature_text = itemView.findViewById(mContext.getResources().
                        getIdentifier("forecastTemp" + i, "id", mContext.getPackageName()));

                try {
                    // The temperature is shown as the raw JSON value text, with no unit appended.
                    temperature_text.setText(forecast_entry.get("temperature").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ImageView logo = itemView.findViewById(mContext.getResources().
                        getIdentifier("forecastLogo" + i, "id", mContext.getPackageName()));

                // The sunny icon is kept when "condition" is missing. getCardImage also falls back
                // to sunny for unknown conditions.
                int resource = R.drawable.vector_ic_sunny;

                try {
                    resource = getCardImage(forecast_entry.getString("condition"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                logo.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), resource, null));

                // the hour slot shows the low temperature
                TextView hour = itemView.findViewById(mContext.getResources().
                        getIdentifier("forecastHour" + i, "id", mContext.getPackageName()));
                try {
                    hour.setText(forecast_entry.get("templow").toString());
                } catch (JSONException e) {
                    Log.e(TAG, "updateForecastItems: exception = " + e.toString());
                }
                TextView day = itemView.findViewById(mContext.getResources().
                        getIdentifier("forecastDay" + i, "id", mContext.getPackageName()));
                // The day label comes from getForecastDay and is left empty when the datetime
                // cannot be read.
                day.setText(getForecastDay(forecast_entry));
            }
        }
    }

    /**
     * Maps a condition string to its drawable. Some conditions share an icon: cloudy and fog, hail
     * and rainy, snowy and snowy-rainy, windy and windy-variant. Any unlisted condition falls back
     * to the sunny icon. The status must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    private int getCardImage(String status) {

        int ret;

        switch (status) {
            case "sunny":
                ret = R.drawable.vector_ic_sunny;
                break;
            case "cloudy":
            case "fog":
                ret = R.drawable.vector_ic_cloudy;
                break;
            case "hail":
            case "rainy":
                ret = R.drawable.vector_ic_hail;
                break;
            case "lightning":
                ret = R.drawable.vector_ic_lightning;
                break;
            case "lightning-rainy":
                ret = R.drawable.vector_ic_lightning_rainy;
                break;
            case "partlycloudy":
                ret = R.drawable.vector_ic_partly_cloudy;
                break;
            case "pouring":
                ret = R.drawable.vector_ic_pouring;
                break;
            case "snowy":
            case "snowy-rainy":
                ret = R.drawable.vector_ic_snowy;
                break;
            case "windy":
            case "windy-variant":
                ret = R.drawable.vector_ic_windy;
                break;
            case "clear-night":
                ret = R.drawable.vector_ic_clear_night;
                break;
            default:
                ret = R.drawable.vector_ic_sunny;
                break;
        }

        return ret;
    }

    /**
     * Derives units from the length setting, which defaults to "km". With "km", precipitation
     * gives "mm" and air_pressure gives "hPa". Any other setting gives "in" and "inHg". "length"
     * returns the setting itself, while "temperature" and unknown keys return "".
     */
    private String getMeasureUnit(String key) {
        String measure = Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_LENGTH", "km");
        String ret = "";
        switch (key) {
            case "length":
                ret = measure;
                break;
            case "precipitation":
                ret = "km".equals(measure) ? "mm" : "in";
                break;
            case "air_pressure":
                ret = "km".equals(measure) ? "hPa" : "inHg";
                break;
            case "temperature":
                break;
        }
        return ret;
    }

    /**
     * Converts the linked entity's state into an English label, for example "lightning-rainy" into
     * "Lightning, rainy". An unlisted state gives "", which leaves the status view blank.
     */
    private String getWeatherStatus() {
        String status = mChildEntity.getCurrentState();

        String ret = "";
        switch (status) {
            case "windy-variant":
            case "windy":
                ret = "Windy";
                break;
            case "sunny":
                ret = "Sunny";
                break;
            case "cloudy":
                ret = "Cloudy";
                break;
            case "hail":
                ret = "Hail";
                break;
            case "lightning":
                ret = "Lightning";
                break;
            case "lightning-rainy":
                ret = "Lightning, rainy";
                break;
            case "partlycloudy":
                ret = "Partly cloudy";
                break;
            case "pouring":
                ret = "Pouring";
                break;
            case "rainy":
                ret = "Rainy";
                break;
            case "snowy":
                ret = "Snowy";
                break;
            case "snowy-rainy":
                ret = "Snowy, rainy";
                break;
            case "clear-night":
                ret = "Clear, night";
                break;
            case "fog":
                ret = "Fog";
                break;
        }
        return ret;
    }
}
