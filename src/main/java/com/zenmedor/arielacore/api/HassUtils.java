/*
 * Turns server state and dashboard configuration into Entity objects, then into lists of (header,
 * members) pairs ready for display. extractEntitiesFromStateResult fills a caller-owned
 * id-to-Entity map, and updateEntityFromEventResult keeps that map current from state-change
 * events. applyDefaultIcon writes an "icon" attribute chosen by domain, state and device class.
 * Two grouping paths read the filled map: extractGroups and extractGroupEntities build sections
 * from group entities, and extractLovelaceGroups walks one view's cards through
 * extractLovelaceEntities. Several methods write attributes or types onto entities held in the
 * shared map, so those changes are seen by every later caller. retrieveEntityConfiguration fetches
 * one entity's configuration over HTTP and hands the parsed JSON to a callback on the main thread.
 */
package com.zenmedor.arielacore.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.results.EventData;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; all methods are static and work only on the maps, lists and JSON passed
 * in.
 */
public final class HassUtils {

    /**
     * Log tag shared by every method here; debug-only logs are also gated on Utils.DEBUG.
     */
    private final static String TAG = Utils.makeTAG(HassUtils.class);

    /**
     * Card type strings are compared against each card's "type" in extractLovelaceEntities; any
     * type beginning with "custom:" is always kept as a section by the startsWith check there.
     */
    public final static String LOVELACE_CARD_ENTITIES = "entities";
    public final static String LOVELACE_CARD_SHOPPING_LIST = "shopping-list";
    public final static String LOVELACE_CARD_GLANCE = "glance";
    public final static String LOVELACE_CARD_THERMOSTAT = "thermostat";
    public final static String LOVELACE_CARD_SENSOR = "sensor";
    public final static String LOVELACE_CARD_LIGHT = "light";
    public final static String LOVELACE_ENTITY_FILTER = "entity-filter";
    public final static String LOVELACE_CONDITIONAL = "conditional";
    public final static String LOVELACE_HORIZONTAL_STACK = "horizontal-stack";
    public final static String LOVELACE_ENTITY_BUTTON = "entity-button";
    public final static String LOVELACE_ENTITY_CARD = "entity";
    public final static String LOVELACE_WEATHER_FORECAST = "weather-forecast";
    public final static String LOVELACE_GAUGE = "gauge";
    public final static String LOVELACE_IFRAME = "iframe";
    public final static String LOVELACE_MAP = "map";
    public final static String LOVELACE_MARKDOWN = "markdown";
    public final static String LOVELACE_PICTURE = "picture";
    public final static String LOVELACE_BUTTON_CARD = "button";
    public final static String LOVELACE_PICTURE_ELEMENTS = "picture-elements";
    public final static String LOVELACE_PICTURE_ENTITY = "picture-entity";
    public final static String LOVELACE_PICTURE_GLANCE = "picture-glance";
    public final static String LOVELACE_ALARM_PANEL = "alarm-panel";
    public final static String LOVELACE_HISTORY_GRAPH = "history-graph";
    /**
     * Stored as an entities card by extractLovelaceEntities, while the local card type keeps this
     * value for the checks that follow.
     */
    public final static String LOVELACE_VERTICAL_STACK_IN_CARD = "custom:vertical-stack-in-card";
    /**
     * Stored under the weather-forecast type, so it is rendered like the built-in forecast card.
     */
    public final static String LOVELACE_CUSTOM_WEATHER_CARD = "custom:weather-card";
    public final static String LOVELACE_PLANT_STATUS = "plant-status";
    /**
     * Stored under the media-control type together with the built-in media control card.
     */
    public final static String LOVELACE_CUSTOM_MINI_MEDIA_PLAYER_CARD = "custom:mini-media-player";
    public final static String LOVELACE_ROKU_CARD = "custom:roku-card";
    public final static String LOVELACE_MEDIA_CONTROL = "media-control";
    public final static String LOVELACE_XIAOMI_VACUUM = "custom:xiaomi-vacuum-card";
    public final static String LOVELACE_BIG_NUMBER_CARD = "custom:bignumber-card";
    public final static String LOVELACE_LIGHT_ENTITY_CARD = "custom:light-entity-card";
    /**
     * Matched inside a card's entities array by getEntitiesFromCard, which builds a new Entity for
     * the row with a prefixed id.
     */
    public final static String LOVELACE_BATTERY_ENTITY_ROW = "custom:battery-entity";
    public final static String LOVELACE_SLIDER_ENTITY_ROW = "custom:slider-entity-row";
    /**
     * Handled by the same branch as the built-in thermostat card and stored under its type.
     */
    public final static String LOVELACE_THERMOSTATAT_CARD = "custom:thermostat-card";


    /**
     * Maps a percentage to a battery icon in buckets of ten, each bucket including its upper
     * bound: 35 falls in (30, 40] and gives "mdi:battery-40", 0 gives "mdi:battery-10", and 10
     * still gives "mdi:battery-10". Values above 90 and any negative value fall through to the
     * full "mdi:battery" icon.
     */
    public static String getBatteryMDI(int pct) {
        if (pct >= 0 && pct <= 10) {
            return "mdi:battery-10";
        } else if (pct > 10 && pct <= 20) {
            return "mdi:battery-20";
        } else if (pct > 20 && pct <= 30) {
            return "mdi:battery-30";
        } else if (pct > 30 && pct <= 40) {
            return "mdi:battery-40";
        } else if (pct > 40 && pct <= 50) {
            return "mdi:battery-50";
        } else if (pct > 50 && pct <= 60) {
            return "mdi:battery-60";
        } else if (pct > 60 && pct <= 70) {
            return "mdi:battery-70";
        } else if (pct > 70 && pct <= 80) {
            return "mdi:battery-80";
        } else if (pct > 80 && pct <= 90) {
            return "mdi:battery-90";
        } else {
            return "mdi:battery";
        }
    }

    /**
     * Uses the same buckets as getBatteryMDI but with charging icons; above 90, and for negative
     * input, it returns the plain full "mdi:battery" rather than a charging variant.
     */
    public static String getBatteryMDICharging(int pct) {
        if (pct >= 0 && pct <= 10) {
            return "mdi:battery-charging-10";
        } else if (pct > 10 && pct <= 20) {
            return "mdi:battery-charging-20";
        } else if (pct > 20 && pct <= 30) {
            return "mdi:battery-charging-30";
        } else if (pct > 30 && pct <= 40) {
            return "mdi:battery-charging-40";
        } else if (pct > 40 && pct <= 50) {
            return "mdi:battery-charging-50";
        } else if (pct > 50 && pct <= 60) {
            return "mdi:battery-charging-60";
        } else if (pct > 60 && pct <= 70) {
            return "mdi:battery-charging-70";
        } else if (pct > 70 && pct <= 80) {
            return "mdi:battery-charging-80";
        } else if (pct > 80 && pct <= 90) {
            return "mdi:battery-charging-90";
        } else {
            return "mdi:battery";
        }
    }

    /**
     * Replaces the map's contents with the entities in a states result and returns true only when
     * the result is an array. Null or non-array input leaves the map untouched and returns false.
     * Each element is cast to Ason, so any other element type throws ClassCastException. Entries
     * are keyed by id, so when two elements share an id the later one wins.
     */
    public static boolean extractEntitiesFromStateResult(Object statesObject,
                                                         final Map<String, Entity> allEntities) {
        if (statesObject != null) {
            if (statesObject.getClass().isArray()) {
                // Clearing first drops entities the server no longer reports; it happens only
                // after the array check, so a bad result never empties the map.
                allEntities.clear();
                for (Object e : (Object[]) statesObject) {
                    Entity s = Ason.deserialize((Ason) e, Entity.class);
                    // applyType runs before insertion so every stored entity already has its type
                    // set.
                    s.applyType();
                    allEntities.put(s.id, s);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one state-change event to the map and returns the event's new state. A known entity
     * with a new state is updated, an unknown id with a new state is added, and a known entity
     * with only an old state is removed. Null data returns null.
     */
    public static Entity updateEntityFromEventResult(EventData data, Map<String, Entity> allEntities) {
        if (data != null) {
            final Entity newState = data.new_state;
            final Entity current = allEntities.get(data.entity_id);
            if (current != null && newState != null) {
                // The icon is set on the incoming object first; in the pre-API-24 branch it then
                // reaches the stored entity through the attribute merge below.
                applyDefaultIcon(newState);
                // Map.replace is only available from API 24. In that branch the stored object is
                // swapped for the new one, so code holding the old Entity keeps its old values.
                // The else branch instead patches the existing object, so its identity is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    allEntities.replace(data.entity_id, newState);
                } else {
                    current.updateState(newState.getCurrentState());

                    // Empty timestamps are skipped so an event that lacks them does not blank the
                    // stored values.
                    if (!TextUtils.isEmpty(newState.last_changed)) {
                        current.last_changed = newState.last_changed;
                    }
                    if (!TextUtils.isEmpty(newState.last_updated)) {
                        current.last_updated = newState.last_updated;
                    }

                    if (newState.attributes != null) {
                        // Attributes are converted to a stock JSONObject so their keys can be
                        // iterated; a null conversion merges nothing.
                        JSONObject json = newState.attributes.toStockJson();
                        if (json != null) {
                            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    Object value = json.get(key);
                                    // Keys in the new state overwrite matching keys, while keys
                                    // missing from the new state stay on the stored entity.
                                    current.attributes.put(key, value);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else if (newState != null && data.entity_id != null) {
                // an entity the map does not hold yet (a new notification, say) is added
                applyDefaultIcon(newState);
                allEntities.put(data.entity_id, newState);
            } else if (data.old_state != null && current != null) {
                // a state change without a new state: the entity was removed on the server
                allEntities.remove(data.entity_id);
            }
            // Null is returned for null data and for a removed entity.
            return newState;
        }
        return null;
    }

    /**
     * Picks the state string for an on or off request. Climate entities return their current state
     * when it is idle, heating or cooling and on is requested, and "off" otherwise: a "heating"
     * thermostat with isStateOn true gives "heating", and one in "auto" gives "off". The type is
     * checked before the domain, so the binary_sensor test only applies to entities of other
     * types. Anything unmatched returns an empty string.
     */
    public static String getOnState(Entity entity, boolean isStateOn) {
        if (entity.type == EntityType.CLIMATE) {
            if (isStateOn) {
                switch (entity.getCurrentState()) {
                    case "idle":
                    case "heating":
                    case "cooling":
                        return entity.getCurrentState();
                    default:
                        return "off";
                }
            } else {
                return "off";
            }
        } else if ((entity.type == EntityType.SWITCH ||
                entity.type == EntityType.GROUP ||
                entity.type == EntityType.MEDIA_PLAYER)) {
            // An entity in the lock domain may carry a SWITCH type; it uses the lock vocabulary
            // instead of on and off.
            if (entity.getDomain().equals("lock")) {
                return isStateOn ? "locked" : "unlocked";
            } else {
                return isStateOn ? "on" : "off";
            }
        } else if ("binary_sensor".equals(entity.getDomain())) {
            return isStateOn ? "on" : "off";
        } else {
            return "";
        }
    }

    /**
     * Chooses a binary sensor icon from its device class and from whether the state is exactly
     * "off". Any other state, such as "unavailable", counts as on. A missing device_class becomes
     * "default" and falls into the default branch. A null entity or null attributes returns the
     * check-circle icon unchanged.
     */
    private static String getBinarySensorIcon(Entity entity) {
        String icon = "mdi:checkbox-marked-circle";
        if (entity != null && entity.attributes != null) {

            boolean isOff = entity.getCurrentState().equals("off");

            String deviceClass = entity.attributes.has("device_class") ?
                    entity.attributes.getString("device_class") : "default";


            if (Utils.DEBUG) {
                Log.d(TAG, "getBinarySensorIcon: binary sensor detect, dev class = " + deviceClass +
                        " entity = " + entity.toString());
            }

            switch (deviceClass) {
                case "battery":
                    icon = isOff ? "mdi:battery" : "mdi:battery-outline";
                    break;
                case "cold":
                    icon = isOff ? "mdi:thermometer" : "mdi:snowflake";
                    break;
                case "connectivity":
                    icon = isOff ? "mdi:server-network-off" : "mdi:server-network";
                    break;
                case "door":
                    icon = isOff ? "mdi:door-closed" : "mdi:door-open";
                    break;
                case "garage_door":
                    icon = isOff ? "mdi:garage" : "mdi:garage-open";
                    break;
                // Five device classes share the same pair: a shield when off and an alert when on.
                case "power":
                case "gas":
                case "problem":
                case "safety":
                case "smoke":
                    icon = isOff ? "mdi:shield-check" : "mdi:alert";
                    break;
                case "heat":
                    icon = isOff ? "mdi:thermometer" : "mdi:fire";
                    break;
                case "light":
                    icon = isOff ? "mdi:brightness-5" : "mdi:brightness-7";
                    break;
                case "lock":
                    icon = isOff ? "mdi:lock" : "mdi:lock-open";
                    break;
                case "moisture":
                    icon = isOff ? "mdi:water-off" : "mdi:water";
                    break;
                case "motion":
                    icon = isOff ? "mdi:walk" : "mdi:run";
                    break;
                case "occupancy":
                case "presence":
                    icon = isOff ? "mdi:home-outline" : "mdi:home";
                    break;
                case "opening":
                    icon = isOff ? "mdi:square" : "mdi:square-outline";
                    break;
                case "plug":
                    icon = isOff ? "mdi:power-plug-off" : "mdi:power-plug";
                    break;
                case "sound":
                    icon = isOff ? "mdi:music-note-off" : "mdi:music-note";
                    break;
                case "vibration":
                    icon = isOff ? "mdi:crop-portrait" : "mdi:vibrate";
                    break;

                case "window":
                    icon = isOff ? "mdi:window-closed" : "mdi:window-open";
                    break;

                // Reached by every unknown class, including the "default" placeholder set when
                // device_class is absent.
                default:
                    icon = isOff ? "mdi:radiobox-blank" : "mdi:checkbox-marked-circle";
                    break;
            }
        } else {
            Log.e(TAG, "getBinarySensorIcon: null or empty attributes");
        }
        return icon;
    }

    /**
     * Writes an "icon" attribute onto the entity in place, and only when none is set. Weather
     * entities are handled first from their forecast; every other entity goes through the domain
     * switch. Domains that are not listed get no icon.
     */
    public static void applyDefaultIcon(Entity entity) {

        // An icon present as an empty string counts as absent, so it gets replaced.
        if (entity != null && entity.attributes != null &&
                entity.attributes.has("icon") &&
                !TextUtils.isEmpty((CharSequence) entity.attributes.get("icon"))) {
            Log.e(TAG, "applyDefaultIcon: already have icon or entity picture. Entity = " +
                    entity.toString());
            return;
        }

        // The lovelace_card_type attribute is set on the card entities built by
        // extractLovelaceEntities; they keep whatever icon their card gave them.
        if (entity.attributes == null || entity.attributes.has("lovelace_card_type")) {
            return;
        }

        // The weather icon comes from the condition of the first forecast entry, not from the
        // current state. A missing forecast leaves an empty string, and parsing that, or taking
        // entry 0 of an empty array, throws JSONException; the exception is logged and no icon is
        // written. Example: a first condition of "rainy" maps to -1 and gives
        // "mdi:weather-cloudy".
        if (entity.isWeather()) {
            String forecast = "";
            int selectedForecast = 0;
            String icon;
            try {
                if (entity.attributes.has("forecast"))
                    forecast = entity.attributes.get("forecast").toString();

                switch (new JSONArray(forecast).getJSONObject(0).get("condition").toString()) {
                    case "sunny":
                        selectedForecast = 0;
                        break;
                    case "partlycloudy":
                        selectedForecast = 1;
                        break;
                    case "pouring":
                        selectedForecast = 2;
                        break;
                    case "clear-night":
                        selectedForecast = 3;
                        break;
                    default:
                        selectedForecast = -1;
                        break;
                }
                switch (selectedForecast) {
                    case 0:
                        icon = "mdi:weather-sunny";
                        break;
                    case 1:
                        icon = "mdi:weather-partly-cloudy";
                        break;
                    case 2:
                        icon = "mdi:weather-pouring";
                        break;
                    case 3:
                        icon = "mdi:weather-night";
                        break;
                    default:
                        icon = "mdi:weather-cloudy";
                        break;

                }
                entity.attributes.put("icon", icon);
            } catch (JSONException e) {
                Log.e(TAG, "exception = " + e.toString());
            }
            // Returning here keeps weather entities out of the domain switch below.
            return;
        }

        String icon = null;
        String domain = entity.getDomain();

        switch (domain) {
            case "notify":
                icon = "mdi:comment-alert";
                break;

            case "scene":
                icon = "mdi:ray-start-arrow";
                break;
            // Any state other than off or idle, such as playing or paused, shows the connected
            // cast icon.
            case "media_player":
                icon = entity.getCurrentState() != null
                        && (!entity.getCurrentState().equals("off") &&
                        !entity.getCurrentState().equals("idle")) ? "mdi:cast-connected" : "mdi:cast";
                break;
            case "zwave":
                // Z-Wave nodes get their icon from the node state; unknown states fall back to the
                // generic z-wave icon.
                switch (entity.getCurrentState()) {
                    case "sleeping":
                        icon = ("mdi:sleep");
                        break;
                    case "initializing":
                        icon = ("mdi:timer-sand");
                        break;
                    case "dead":
                        icon = ("mdi:emoticon-dead");
                        break;
                    default:
                        icon = ("mdi:z-wave");
                        break;
                }
                break;
            case "input_slider":
            case "input_number":
                icon = "mdi:ray-vertex";
                break;
            case "counter":
            case "variable":
                icon = "mdi:bookmark";
                break;
            case "climate":
                icon = "mdi:thermostat";
                break;
            case "homeassistant":
                icon = "mdi:home";
                break;
            case "water_heater":
                icon = "mdi:thermometer";
                break;
            case "conversation":
                icon = "mdi:text-to-speech";
                break;
            case "mailbox":
                icon = "mdi:mailbox";
                break;
            case "sun":
                icon = "mdi:white-balance-sunny";
                break;
            case "updater":
                icon = "mdi:cloud-upload";
                break;
            case "proximity":
                icon = "mdi:apple-safari";
                break;
            case "alert":
                icon = "mdi:alert";
                break;
            case "switch":
                icon = "mdi:flash";
                break;
            case "binary_sensor":
                icon = getBinarySensorIcon(entity);
                break;
            case "fan":
                icon = "mdi:fan";
                break;
            case "group":
                icon = "mdi:google-circles-communities";
                break;
            case "input_boolean":
                icon = "mdi:toggle-switch-outline";
                break;
            case "lock":
                // Only the exact state "unlocked" shows the open lock; every other state,
                // including a null state, shows it closed.
                icon = entity.getCurrentState() != null && entity.getCurrentState().equals("unlocked") ? "mdi:lock-open" : "mdi:lock";
                break;
            case "alarm_control_panel":
                // Armed-away and any other unlisted alarm state use the plain bell.
                switch (entity.getCurrentState()) {
                    case "armed_home":
                        icon = "mdi:bell-plus";
                        break;
                    case "armed_night":
                        icon = ("mdi:bell-sleep");
                        break;
                    case "disarmed":
                        icon = ("mdi:bell-outline");
                        break;
                    case "triggered":
                        icon = ("mdi:bell-ring");
                        break;
                    default:
                        icon = ("mdi:bell");
                        break;
                }
                break;
            case "simple_alarm":
                icon = "mdi:bell";
                break;
            case "automation":
                icon = "mdi:playlist-play";
                break;
            case "person":
            case "device_tracker":
                icon = "mdi:account";
                break;
            case "light":
                icon = "mdi:lightbulb";
                break;
            case "plant":
                icon = "mdi:flower";
                break;
            case "cover":
                // Only the exact state "open" counts as open, so "opening" and "closing" show the
                // closed icon. The garage class gets garage icons; every other class, including a
                // missing one (read as ""), gets window icons.
                boolean isOpen = entity.getCurrentState() != null &&
                        entity.getCurrentState().equals("open");
                String deviceClass = entity.attributes.has("device_class") ?
                        entity.attributes.getString("device_class") : "";

                if (deviceClass != null)
                    switch (deviceClass) {
                        case "garage":
                            icon = isOpen ? "mdi:garage-open" : "mdi:garage";
                            break;
                        default:
                            icon = isOpen ? "mdi:window-open" : "mdi:window-closed";
                            break;
                    }
                break;

            case "script":
                icon = "mdi:file-document";
                break;
            case "sensor":
                // A two-step mapping: the device class picks a code, then the code picks an icon.
                // Pressure maps to 0 and gives the gauge icon, and unknown classes map to -1 and
                // give the eye icon.
                String deviceClassSensor = "";
                if (entity.attributes.has("device_class")) {
                    deviceClassSensor = entity.attributes.getString("device_class");
                }
                int selected = 0;
                switch (deviceClassSensor) {
                    case "battery":
                        selected = 1;
                        break;
                    case "temperature":
                        selected = 2;
                        break;
                    case "humidity":
                        selected = 3;
                        break;
                    case "illuminance":
                        selected = 4;
                        break;
                    case "pressure":
                        selected = 0;
                        break;
                    default:
                        selected = -1;
                        break;
                }
                switch (selected) {
                    case 1:
                        // The state is parsed as an int first, then as a float and rounded: "47.6"
                        // rounds to 48 and gives "mdi:battery-50". A state that is not a number,
                        // such as "unknown", makes parseFloat throw; the outer catch then uses
                        // 100, which gives the full "mdi:battery".
                        try {
                            try {
                                int v = Integer.parseInt(entity.getCurrentState());
                                icon = getBatteryMDI(v);
                            } catch (NumberFormatException e) {
                                float v = Float.parseFloat(entity.getCurrentState());
                                int round = Math.round(v);
                                icon = getBatteryMDI(round);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "applyDefaultIcon: exception = " + e.toString());
                            icon = getBatteryMDI(100);
                        }
                        break;
                    case 2:
                        icon = "mdi:thermometer";
                        break;
                    case 3:
                        icon = ("mdi:water-percent");
                        break;
                    case 4:
                        icon = ("mdi:brightness-5");
                        break;
                    case 0:
                        icon = ("mdi:gauge");
                        break;
                    default:
                        icon = ("mdi:eye");
                        break;
                }
                break;
            case "image_processing":
                icon = "mdi:image-filter-frames";
                break;
            case "vacuum":
                icon = "mdi:robot-vacuum";
                break;
            case "camera":
                icon = "mdi:video";
                break;
            case "configurator":
                icon = "mdi:settings";
                break;
            case "input_text":
                icon = "mdi:form-textbox";
                break;
            // With neither has_date nor has_time true, the icon stays null and nothing is written.
            case "input_datetime": {
                boolean hasDate = entity.attributes.getBool("has_date");
                boolean hasTime = entity.attributes.getBool("has_time");
                if (hasDate && hasTime) {
                    icon = "mdi:calendar-clock";
                } else if (hasDate) {
                    icon = "mdi:calendar";
                } else if (hasTime) {
                    icon = "mdi:clock";
                }
            }
            break;
            case "calendar":
                icon = "mdi:calendar";
                break;
            case "input_select":
                icon = "mdi:format-list-bulleted";
                break;
            case "weblink":
                icon = "mdi:open-in-new";
                break;
            case "timer":
                icon = "mdi:timer";
                break;
            case "remote":
                icon = "mdi:remote";
                break;

        }

        // A null or empty icon means no write, so the attributes stay as they were.
        if (!TextUtils.isEmpty(icon)) {
            entity.attributes.put("icon", icon);
        }
    }

    /**
     * Appends view names to the list, each taken from a group id with the "group." prefix removed.
     * A group qualifies if it is group.default_view or if its "view" attribute is true. Names
     * already in the list are not added again, and existing contents are kept. Finally
     * "default_view" is moved to index 0, and it is inserted even if no such group exists.
     * Example: group.kitchen with view true plus group.default_view gives ["default_view",
     * "kitchen"].
     */
    public static void extractGroupsName(Map<String, Entity> all, List<String> names) {
        for (Entity entity : all.values()) {
            if (entity == null || !entity.isGroup())
                continue;

            // The default view is accepted without a "view" attribute.
            if ("group.default_view".equals(entity.id)) {
                String defaultView = entity.id.substring("group.".length());
                if (!names.contains(defaultView)) {
                    names.add(defaultView);
                }
            } else if (entity.attributes != null && entity.attributes.has("view")) {
                try {
                    boolean view = entity.attributes.getBool("view");
                    if (view) {
                        String groupView = entity.id.substring("group.".length());
                        if (!names.contains(groupView)) {
                            names.add(groupView);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "extractGroupsName: exception = " + e.toString());
                }
            }
        }
        // Removing and then inserting at 0 puts default_view first exactly once, because the loop
        // above never adds it twice.
        names.remove("default_view");
        names.add(0, "default_view");
    }

    /**
     * Returns the view at the given index in the config's "views" array. A negative or too-large
     * index matches no iteration and returns null. A null config or a missing "views" key throws,
     * which is logged and also returns null.
     */
    public static JSONObject getViewByPosition(int position, JSONObject json) {
        try {
            JSONArray allViews = json.getJSONArray("views");
            JSONObject parent = null;

            for (int i = 0; i < allViews.length(); i++) {
                if (i == position) {
                    parent = allViews.getJSONObject(i);
                    break;
                }
            }
            return parent;
        } catch (Exception e) {
            Log.e(TAG, "getViewByPosition: exception = " + e.toString());
            return null;
        }
    }

    /**
     * Returns "" for a null object, an empty name, a missing key or a read error. getString turns
     * non-string values into text, so nested objects and arrays come back as JSON text. Callers
     * store these as strings and parse them again later, as getEntitiesFromCard and the
     * state_filter handling do.
     */
    public static String getStringFromJSON(JSONObject json, String name) {
        if (json == null || TextUtils.isEmpty(name)) {
            Log.e(TAG, "getStringFromJSON: null json or empty name");
            return "";
        }
        try {
            return json.has(name) ? json.getString(name) : "";
        } catch (JSONException e) {
            Log.e(TAG, "getStringFromJSON: exception = " + e.toString());
            return "";
        }
    }

    /**
     * A value that is present but empty is also replaced by the default, because only the
     * empty-string result is tested.
     */
    public static String getStringFromJSON(JSONObject json, String name, String defValue) {
        String value = getStringFromJSON(json, name);
        return !TextUtils.isEmpty(value) ? value : defValue;
    }

    /**
     * Returns the default for a null object, an empty name or a missing key, and also when
     * getBoolean cannot convert the stored value.
     */
    public static boolean getBoolFromJSON(JSONObject json, String name, boolean defValue) {
        if (json == null || TextUtils.isEmpty(name)) {
            Log.e(TAG, "getBoolFromJSON: null json or empty name");
            return defValue;
        }
        try {
            return json.has(name) ? json.getBoolean(name) : defValue;
        } catch (JSONException e) {
            Log.e(TAG, "getBoolFromJSON: exception = " + e.toString());
            return defValue;
        }
    }

    /**
     * Behaves like getBoolFromJSON for ints: missing keys and values getInt cannot convert both
     * yield the default.
     */
    public static int getIntFromJSON(JSONObject json, String name, int defValue) {
        if (json == null || TextUtils.isEmpty(name)) {
            Log.e(TAG, "getIntFromJSON: null json or empty name");
            return defValue;
        }
        try {
            return json.has(name) ? json.getInt(name) : defValue;
        } catch (JSONException e) {
            Log.e(TAG, "getIntFromJSON: exception = " + e.toString());
            return defValue;
        }
    }

    /**
     * Resolves a card's "entities" into Entity objects. String items are looked up in the map and
     * added as the shared objects; unknown ids are dropped. Object items are either looked up by
     * "entity" or built new for battery rows, slider rows and weblinks, and every one of these is
     * then copied and given the card's overrides. Any exception stops the walk, and the items
     * collected so far are returned.
     */
    public static List<Entity> getEntitiesFromCard(Map<String, Entity> all, JSONObject parent) {
        List<Entity> result = new ArrayList<>();
        try {
            JSONArray jEntities = null;
            try {
                jEntities = parent.getJSONArray("entities");
            } catch (Exception e) {
                // When "entities" was stored as a string, as getStringFromJSON produces, it is
                // parsed back into an array.
                jEntities = new JSONArray(parent.getString("entities"));
            }
            if (jEntities == null || jEntities.length() == 0) {
                return result;
            }

            for (int i = 0; i < jEntities.length(); i++) {
                Object o = jEntities.get(i);
                if (o instanceof String) {
                    Entity entity = all.get(jEntities.getString(i));
                    if (entity != null) {
                        result.add(entity);
                    }
                } else if (o instanceof JSONObject) {

                    JSONObject jObject = (JSONObject) o;
                    Entity entity = null;

                    if (jObject.has("type") &&
                            LOVELACE_BATTERY_ENTITY_ROW.equals(jObject.getString("type"))) {
                        // A battery row is built new rather than looked up, so its state is not
                        // filled from the map here; only the listed row options are copied, as
                        // strings.
                        entity = new Entity();
                        entity.attributes = new Ason();
                        entity.id = "battery-entity." + jObject.getString("entity");
                        if (jObject.has("entity"))
                            entity.attributes.put("entity", jObject.getString("entity"));
                        if (jObject.has("name"))
                            entity.attributes.put("name", jObject.getString("name"));
                        if (jObject.has("warning"))
                            entity.attributes.put("warning", jObject.getString("warning"));
                        if (jObject.has("critical"))
                            entity.attributes.put("critical", jObject.getString("critical"));
                        entity.applyType();
                    } else if (jObject.has("type") &&
                            LOVELACE_SLIDER_ENTITY_ROW.equals(jObject.getString("type"))) {
                        // A slider row is built the same way: the id is prefixed, and only the row
                        // options present are copied as strings.
                        entity = new Entity();
                        entity.attributes = new Ason();
                        entity.id = "slider-entity-row." + jObject.getString("entity");
                        if (jObject.has("toggle"))
                            entity.attributes.put("toggle", jObject.getString("toggle"));
                        if (jObject.has("hide_state"))
                            entity.attributes.put("hide_state", jObject.getString("hide_state"));
                        if (jObject.has("hide_when_off"))
                            entity.attributes.put("hide_when_off", jObject.getString("hide_when_off"));
                        if (jObject.has("min"))
                            entity.attributes.put("min", jObject.getString("min"));
                        if (jObject.has("max"))
                            entity.attributes.put("max", jObject.getString("max"));
                        if (jObject.has("step"))
                            entity.attributes.put("step", jObject.getString("step"));
                        if (jObject.has("attribute"))
                            entity.attributes.put("attribute", jObject.getString("attribute"));
                        if (jObject.has("entity"))
                            entity.attributes.put("entity", jObject.getString("entity"));
                        entity.applyType();
                    } else if (jObject.has("entity")) {
                        entity = all.get(jObject.getString("entity"));
                    } else if (jObject.has("type") && "weblink".equals(jObject.getString("type"))) {
                        entity = new Entity();
                        entity.attributes = new Ason();
                        // The id includes the current time in milliseconds, so each weblink built
                        // gets its own id unless two are built in the same millisecond.
                        entity.id = "sensor.weblink" + System.currentTimeMillis();
                        if (jObject.has("name"))
                            entity.attributes.put("friendly_name", jObject.getString("name"));
                        if (jObject.has("url"))
                            entity.attributes.put("url", jObject.getString("url"));
                        if (jObject.has("icon"))
                            entity.attributes.put("icon", jObject.getString("icon"));
                        entity.applyType();
                    }

                    if (entity != null) {

                        // A copy is made so per-row overrides (name, icon, actions) do not leak
                        // into the map entity that other cards share; attributes are copied
                        // through a JSON text round-trip.
                        Entity value = new Entity();
                        value.id = entity.id;
                        value.type = entity.type;
                        value.attributes = new Ason(entity.attributes.toString());
                        value.updateState(entity.getCurrentState());


                        // Actions are stored as text, and they are empty when the row has none.
                        value.attributes.put("tap_action", getStringFromJSON(jObject, "tap_action"));
                        value.attributes.put("hold_action", getStringFromJSON(jObject, "hold_action"));

                        if (jObject.has("name")) {
                            Object name = jObject.get("name");
                            // The lovelace_name flag marks that the name came from the dashboard
                            // row rather than from the entity.
                            value.attributes.put("lovelace_name", true);
                            value.attributes.put("friendly_name", name);
                            value.attributes.put("name", name);
                        }

                        if (jObject.has("icon")) {
                            value.attributes.put("icon", getStringFromJSON(jObject, "icon"));
                            value.attributes.put("lovelace_icon", true);
                        }

                        // show_state and show_name are read from the enclosing card, not from the
                        // row.
                        if (parent.has("show_state")) {
                            value.attributes.put("show_state", parent.get("show_state"));
                        }

                        if (parent.has("show_name")) {
                            value.attributes.put("show_name", parent.get("show_name"));
                        }
                        result.add(value);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getEntitiesFromCard  = " + e.toString());
        }
        return result;
    }

    /**
     * Walks a container's "cards" array, or its single "card", and appends one (config, members)
     * pair per kept card to groups. Each config entity gets a random group id plus the card's
     * title, state_filter, type and type-specific options as attributes. Members come from
     * "entities" or "entity", or from plant sensors. A card with only "cards" is walked
     * recursively into the same groups list and is not added itself. A non-object card or a
     * malformed value throws JSONException out of the whole walk.
     */
    public static void extractLovelaceEntities(Context context,
                                               JSONObject parent,
                                               Map<String, Entity> allEntities,
                                               List<Pair<Entity, List<Entity>>> groups,
                                               Entity parentGroupConfig,
                                               List<Entity> parentEntity) throws JSONException {

        JSONArray jCards = null;

        // A single "card" is wrapped in an array so both shapes go through the same loop.
        if (parent.has("cards")) {
            jCards = parent.getJSONArray("cards");
        } else if (parent.has("card")) {
            jCards = new JSONArray();
            jCards.put(parent.get("card"));
        }

        if (jCards == null) {
            Log.e(TAG, "extractLovelaceEntities: null cards");
            return;
        }

        for (int x = 0; x < jCards.length(); x++) {
            JSONObject jCard = jCards.getJSONObject(x);
            final String type = getStringFromJSON(jCard, "type");

            Entity config = new Entity();
            //random
            config.id = "group." + new Random().nextInt();

            config.attributes = new Ason();
            config.applyType();

            String cardType = type;
            // A card with no type is treated as an entities card.
            if (TextUtils.isEmpty(type)) {
                cardType = "entities";
            }

            if (Utils.DEBUG)
                Log.e(TAG, "LVLC: ~~~~~~~~~~~~~~~ cardType = " + cardType);

            config.attributes.put("friendly_name", getStringFromJSON(jCard, "title"));
            config.attributes.put("state_filter", getStringFromJSON(jCard, "state_filter"));
            // This attribute also makes applyDefaultIcon leave the config entity alone. Some
            // branches below overwrite the stored type, while the local cardType keeps the
            // original unless the card is unsupported.
            config.attributes.put("lovelace_card_type", cardType);

            // Options are copied as text; nested objects and arrays become JSON strings through
            // getStringFromJSON.
            switch (cardType) {
                case LOVELACE_ENTITY_CARD:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("attribute", getStringFromJSON(jCard, "attribute"));
                    config.attributes.put("unit", getStringFromJSON(jCard, "unit"));
                    config.attributes.put("icon", getStringFromJSON(jCard, "icon"));
                    break;
                case LOVELACE_HISTORY_GRAPH:
                    config.attributes.put("entities", getStringFromJSON(jCard, "entities"));
                    break;
                case LOVELACE_ENTITY_BUTTON:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("icon", getStringFromJSON(jCard, "icon"));
                    config.attributes.put("tap_action", getStringFromJSON(jCard, "tap_action"));
                    config.attributes.put("hold_action", getStringFromJSON(jCard, "hold_action"));
                    config.attributes.put("show_state", getBoolFromJSON(jCard, "show_state", false));
                    config.attributes.put("show_icon", getBoolFromJSON(jCard, "show_icon", true));
                    config.attributes.put("show_name", getBoolFromJSON(jCard, "show_name", true));
                    break;
                case LOVELACE_ALARM_PANEL:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("states", getStringFromJSON(jCard, "states"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    break;
                case LOVELACE_BUTTON_CARD:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("icon", getStringFromJSON(jCard, "icon"));
                    config.attributes.put("tap_action", getStringFromJSON(jCard, "tap_action"));
                    config.attributes.put("hold_action", getStringFromJSON(jCard, "hold_action"));
                    config.attributes.put("show_state", getBoolFromJSON(jCard, "show_state", false));
                    config.attributes.put("show_icon", getBoolFromJSON(jCard, "show_icon", true));
                    config.attributes.put("show_name", getBoolFromJSON(jCard, "show_name", true));
                    break;
                case LOVELACE_CUSTOM_WEATHER_CARD:
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    // The stored type changes, but the local cardType stays "custom:weather-card",
                    // so the card still passes the custom-prefix keep check.
                    config.attributes.put("lovelace_card_type",
                            LOVELACE_WEATHER_FORECAST);
                    break;

                case LOVELACE_CUSTOM_MINI_MEDIA_PLAYER_CARD:
                case LOVELACE_MEDIA_CONTROL:
                    // Built-in media-control cards are not in the keep list, so they are kept only
                    // when their entity resolves; mini-media-player cards are kept anyway because
                    // of their custom prefix.
                    config.attributes.put("lovelace_card_type", LOVELACE_MEDIA_CONTROL);
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    break;

                case LOVELACE_WEATHER_FORECAST:
                    config.attributes.put("show_forecast", getBoolFromJSON(jCard, "show_forecast", true));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    break;

                case LOVELACE_PICTURE:
                    config.attributes.put("tap_action", getStringFromJSON(jCard, "tap_action"));
                    config.attributes.put("hold_action", getStringFromJSON(jCard, "hold_action"));
                    config.attributes.put("image", getStringFromJSON(jCard, "image"));
                    break;

                case LOVELACE_ROKU_CARD:
                    config.attributes.put("friendly_name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("theme", getStringFromJSON(jCard, "theme"));
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    String remote = getStringFromJSON(jCard, "remote");
                    // When no remote is given, the card's entity is used as the remote.
                    if (TextUtils.isEmpty(remote))
                        remote = getStringFromJSON(jCard, "entity");
                    config.attributes.put("remote", remote);
                    config.attributes.put("power", getStringFromJSON(jCard, "power"));
                    config.attributes.put("volume_up", getStringFromJSON(jCard, "volume_up"));
                    config.attributes.put("volume_down", getStringFromJSON(jCard, "volume_down"));
                    config.attributes.put("volume_mute", getStringFromJSON(jCard, "volume_mute"));
                    config.attributes.put("up", getStringFromJSON(jCard, "up"));
                    config.attributes.put("down", getStringFromJSON(jCard, "down"));
                    config.attributes.put("left", getStringFromJSON(jCard, "left"));
                    config.attributes.put("right", getStringFromJSON(jCard, "right"));
                    config.attributes.put("home", getStringFromJSON(jCard, "home"));
                    config.attributes.put("info", getStringFromJSON(jCard, "info"));
                    config.attributes.put("back", getStringFromJSON(jCard, "back"));
                    config.attributes.put("select", getStringFromJSON(jCard, "select"));
                    config.attributes.put("reverse", getStringFromJSON(jCard, "reverse"));
                    config.attributes.put("play", getStringFromJSON(jCard, "play"));
                    config.attributes.put("forward", getStringFromJSON(jCard, "forward"));
                    config.attributes.put("apps", getStringFromJSON(jCard, "apps"));
                    break;

                case LOVELACE_PICTURE_GLANCE:
                    config.attributes.put("title", getStringFromJSON(jCard, "title"));
                    config.attributes.put("navigation_path", getStringFromJSON(jCard, "navigation_path"));
                    config.attributes.put("image", getStringFromJSON(jCard, "image"));
                    config.attributes.put("state_image", getStringFromJSON(jCard, "state_image"));
                    config.attributes.put("camera_image", getStringFromJSON(jCard, "camera_image"));
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    break;

                case LOVELACE_PICTURE_ENTITY:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("image", getStringFromJSON(jCard, "image"));
                    config.attributes.put("camera_image", getStringFromJSON(jCard, "camera_image"));
                    config.attributes.put("state_image", getStringFromJSON(jCard, "state_image"));
                    config.attributes.put("show_name", getBoolFromJSON(jCard, "show_name", true));
                    config.attributes.put("show_state", getBoolFromJSON(jCard, "show_state", true));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("tap_action", getStringFromJSON(jCard, "tap_action", ""));
                    break;

                case LOVELACE_MARKDOWN:
                    config.attributes.put("content", getStringFromJSON(jCard, "content"));
                    break;

                case LOVELACE_XIAOMI_VACUUM:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("image", getStringFromJSON(jCard, "image"));
                    config.attributes.put("buttons", getStringFromJSON(jCard, "buttons"));
                    config.attributes.put("labels", getStringFromJSON(jCard, "labels"));
                    break;

                case LOVELACE_BIG_NUMBER_CARD:
                    config.attributes.put("title", getStringFromJSON(jCard, "title"));
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("min", getStringFromJSON(jCard, "min"));
                    config.attributes.put("max", getStringFromJSON(jCard, "max"));
                    config.attributes.put("from", getStringFromJSON(jCard, "from"));
                    break;

                case LOVELACE_MAP:
                    config.attributes.put("title", getStringFromJSON(jCard, "title"));
                    config.attributes.put("entities", getStringFromJSON(jCard, "entities"));
                    break;
                case LOVELACE_PICTURE_ELEMENTS:
                    config.attributes.put("entity_picture", getStringFromJSON(jCard, "image"));
                    config.attributes.put("elements", getStringFromJSON(jCard, "elements"));
                    break;
                case LOVELACE_IFRAME:
                    config.attributes.put("url", getStringFromJSON(jCard, "url"));
                    config.attributes.put("title", getStringFromJSON(jCard, "title"));
                    break;
                case LOVELACE_GAUGE:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("min", getStringFromJSON(jCard, "min"));
                    config.attributes.put("max", getStringFromJSON(jCard, "max"));
                    config.attributes.put("unit_of_measurement", getStringFromJSON(jCard, "unit_of_measurement"));
                    break;

                case LOVELACE_LIGHT_ENTITY_CARD:
                    config.attributes.put("card_options", jCard.toString());
                    break;

                case LOVELACE_CARD_LIGHT:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("friendly_name", getStringFromJSON(jCard, "name"));
                    break;

                case LOVELACE_PLANT_STATUS:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    break;

                case LOVELACE_CARD_THERMOSTAT:
                case LOVELACE_THERMOSTATAT_CARD:

                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    // When a title is present it replaces the name.
                    if (jCard.has("title"))
                        config.attributes.put("name", getStringFromJSON(jCard, "title"));
                    config.attributes.put("lovelace_card_type", LOVELACE_CARD_THERMOSTAT);
                    break;

                case LOVELACE_HORIZONTAL_STACK:
                    JSONObject parentHorizontal = new JSONObject();
                    // Child cards are wrapped in an object with a "cards" key, the same shape this
                    // method reads, so they can be walked later. A missing "cards" key throws and
                    // ends the walk.
                    parentHorizontal.put("cards", jCard.getJSONArray("cards"));
                    config.attributes.put("parent", parentHorizontal);

                    break;
                case LOVELACE_CONDITIONAL:
                    // The single child card is wrapped in a one-item "cards" array; without a
                    // "card" key the wrapper is left empty.
                    JSONObject parentConditional = new JSONObject();
                    if (jCard.has("card")) {
                        parentConditional.put("cards", new JSONArray().put(jCard.getJSONObject("card")));
                    }
                    config.attributes.put("parent", parentConditional);
                    if (jCard.has("conditions")) {
                        // array of json
                        config.attributes.put("conditions", jCard.getJSONArray("conditions"));
                    }
                    break;

                case LOVELACE_ENTITY_FILTER:
                    // The stored type becomes the inner card's type, or entities, while the local
                    // cardType stays entity-filter. That keeps the state filtering below active,
                    // and since the type is not entities, no entities_list is written.
                    boolean hasOverrideCardType = jCard.has("card");
                    if (hasOverrideCardType) {
                        JSONObject overrideCard = jCard.getJSONObject("card");
                        if (overrideCard.has("title")) {
                            String str = overrideCard.getString("title");
                            config.attributes.put("friendly_name", str);
                        }
                        config.attributes.remove("lovelace_card_type");
                        if (overrideCard.has("type")) {
                            config.attributes.put("lovelace_card_type", getStringFromJSON(overrideCard, "type"));
                        } else {
                            config.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                        }
                    } else {
                        config.attributes.remove("lovelace_card_type");
                        config.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                        config.attributes.put("show_header_toggle", getBoolFromJSON(jCard, "show_header_toggle", false));
                    }
                    break;

                case LOVELACE_VERTICAL_STACK_IN_CARD:
                    // With "entities" it is treated like an entities card; with only "cards", the
                    // recursion below flattens its children and this config is dropped.
                    config.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                    break;

                case LOVELACE_CARD_ENTITIES:
                    // Header and footer objects come back as JSON text and are parsed into Ason;
                    // missing ones are not stored.
                    String headerObj = getStringFromJSON(jCard, "header", "");

                    if (!TextUtils.isEmpty(headerObj))
                        config.attributes.put("header", new Ason(headerObj));

                    String footerObj = getStringFromJSON(jCard, "footer", "");
                    if (!TextUtils.isEmpty(footerObj))
                        config.attributes.put("footer", new Ason(footerObj));
                    config.attributes.put("show_header_toggle", getBoolFromJSON(jCard, "show_header_toggle", false));
                    break;

                case LOVELACE_CARD_GLANCE:
                    // A glance card without "columns" defaults to 4.
                    config.attributes.put("columns", getIntFromJSON(jCard, "columns", 4));
                    break;

                case LOVELACE_CARD_SENSOR:
                    config.attributes.put("entity", getStringFromJSON(jCard, "entity"));
                    config.attributes.put("name", getStringFromJSON(jCard, "name"));
                    config.attributes.put("icon", getStringFromJSON(jCard, "icon"));
                    config.attributes.put("unit", getStringFromJSON(jCard, "unit"));
                    config.attributes.put("graph", getStringFromJSON(jCard, "graph"));
                    break;

                // Nothing needs copying for these types; the shopping list card is kept by the
                // keep list below.
                case LOVELACE_CARD_SHOPPING_LIST:
                case LOVELACE_SLIDER_ENTITY_ROW:
                    break;

                default:
                    // With the setting on, which is the default, an unknown type is stored as
                    // "unsupported" with its real type kept alongside. The local cardType changes
                    // too, so the card passes the keep check. With the setting off it is stored as
                    // an entities card while the local type stays unknown, so it gets no
                    // entities_list and is kept only if members resolve.
                    if (Utils.getSharedBooleanValue(context, "settings_render_unsupported_cards", true)) {
                        config.attributes.put("lovelace_card_type", "unsupported");
                        config.attributes.put("lovelace_card_unsupported", cardType);
                        cardType = "unsupported";
                    } else {
                        config.attributes.put("lovelace_card_type", LOVELACE_CARD_ENTITIES);
                    }
                    break;

            }

            // Only cards whose local type is entities collect the ordered list of member ids.
            final JSONArray jCardEntities = cardType.equals(LOVELACE_CARD_ENTITIES) ?
                    new JSONArray() : null;
            List<Entity> cardEntities = new ArrayList<>();

            if (Utils.DEBUG)
                Log.e(TAG, "LVLC: json = " + jCard.toString());
            // These four types are rendered from their stored options: plant members are added
            // below, and the others rely on saved JSON, so their own "entities" or "cards" keys
            // are not walked here.
            if (cardType.equals(LOVELACE_PLANT_STATUS) ||
                    cardType.equals(LOVELACE_PICTURE_ELEMENTS) ||
                    cardType.equals(LOVELACE_HORIZONTAL_STACK) ||
                    cardType.equals(LOVELACE_CONDITIONAL)) {
                // do nothing
            } else if (jCard.has("entities")) {
                List<Entity> list = getEntitiesFromCard(allEntities, jCard);

                // An entity-filter keeps a member only if its current state equals one of the
                // state_filter entries exactly. With filter ["on","playing"], a light that is "on"
                // is kept and one that is "off" is dropped. The filter is stored as text and
                // parsed back into an array here.
                boolean isFilter = LOVELACE_ENTITY_FILTER.equals(cardType);
                JSONArray jFilter = null;
                if (isFilter) {
                    jFilter = new JSONArray(getStringFromJSON(jCard, "state_filter"));
                }

                for (Entity entity : list) {
                    if (isFilter && jFilter != null) {
                        for (int i = 0; i < jFilter.length(); i++) {
                            if (jFilter.getString(i).equals(entity.getCurrentState())) {
                                if (entity != null) {
                                    cardEntities.add(entity);
                                    if (jCardEntities != null) {
                                        jCardEntities.put(entity.id);
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        if (entity != null) {
                            cardEntities.add(entity);
                            if (jCardEntities != null) {
                                jCardEntities.put(entity.id);
                            }
                        }
                    }
                }
            } else if (jCard.has("entity")) {
                // A card naming a single entity that is not in the map ends up with no members.
                String entityId = jCard.getString("entity");
                Entity entity = null;
                if (allEntities.containsKey(entityId)) {
                    entity = allEntities.get(entityId);
                    Log.e(TAG, "LVLC: retrieved entity id = " + entityId + " res = " + (entity != null));
                } else {
                    Log.e(TAG, "LVLC: failed to retrieve entity id = " + entityId);
                }

                if (entity != null) {
                    String iconOverride = jCard.has("icon") ?
                            jCard.getString("icon") : "";
                    boolean isIconOverride = !TextUtils.isEmpty(iconOverride);
                    String nameOverride = jCard.has("name") ?
                            jCard.getString("name") : "";
                    // A non-empty name also sends the entity down the copy path.
                    if (!TextUtils.isEmpty(nameOverride))
                        isIconOverride = true;

                    if (isIconOverride) {
                        // A copy is made so the name and icon overrides do not change the shared
                        // map entity.
                        Entity value = new Entity();
                        value.id = entityId;
                        value.type = entity.type;
                        value.attributes = new Ason(entity.attributes.toString());
                        value.updateState(entity.getCurrentState());

                        if (!TextUtils.isEmpty(nameOverride)) {
                            value.attributes.put("friendly_name", nameOverride);
                        }
                        if (!TextUtils.isEmpty(iconOverride)) {
                            value.attributes.put("icon", iconOverride);
                        }

                        value.attributes.put("lovelace_name", true);
                        value.attributes.put("tap_action", getStringFromJSON(jCard, "tap_action"));
                        value.attributes.put("hold_action", getStringFromJSON(jCard, "hold_action"));

                        cardEntities.add(value);
                        if (jCardEntities != null) {
                            jCardEntities.put(value.id);
                        }
                    } else {
                        // Without overrides, tap and hold actions are written onto the shared map
                        // entity itself. Every other use of it sees them, and a later card's
                        // values replace earlier ones.
                        entity.attributes.put("tap_action", getStringFromJSON(jCard, "tap_action"));
                        entity.attributes.put("hold_action", getStringFromJSON(jCard, "hold_action"));
                        cardEntities.add(entity);
                        if (jCardEntities != null) {
                            jCardEntities.put(entity.id);
                        }
                    }
                }
            } else if (jCard.has("cards")) {
                // Child cards are appended to the same groups list, and continue skips adding this
                // container's own config.
                extractLovelaceEntities(context, jCard, allEntities, groups, config, cardEntities);
                continue;
            }

            // The plant entity's "sensors" attribute names one entity per measurement. Each one
            // that resolves is added as a member, in the fixed order moisture, battery,
            // temperature, brightness, conductivity, with its bounds written as plant_min_value
            // and plant_max_value. Defaults: moisture 20..60, battery at least 20 with a fixed 101
            // cap, temperature at least -200 with a fixed 1000 cap, brightness -200..20000,
            // conductivity 500..3000. Any exception, such as a missing "sensors" attribute, is
            // logged, and the card keeps whatever members were already added.
            if (cardType.equals(LOVELACE_PLANT_STATUS)) {
                try {
                    Entity entity = allEntities.get(getStringFromJSON(jCard, "entity"));
                    if (entity != null) {
                        JSONObject json = entity.attributes.getJsonObject("sensors").toStockJson();
                        if (json != null) {
                            if (json.has("moisture")) {
                                String moistureSensor = json.getString("moisture");
                                Entity sensorEntity = allEntities.get(moistureSensor);
                                if (sensorEntity != null) {
                                    // The bounds are written onto the shared sensor entity, so
                                    // they stay after this card and are overwritten by the next
                                    // plant card that uses the same sensor.
                                    sensorEntity.attributes.put("plant_min_value", getIntFromJSON(jCard, "min_moisture", 20));
                                    sensorEntity.attributes.put("plant_max_value", getIntFromJSON(jCard, "max_moisture", 60));
                                    cardEntities.add(sensorEntity);
                                }
                            }
                            if (json.has("battery")) {
                                String battery = json.getString("battery");
                                Entity sensorEntity = allEntities.get(battery);
                                if (sensorEntity != null) {
                                    sensorEntity.attributes.put("plant_min_value", getIntFromJSON(jCard, "min_battery", 20));
                                    sensorEntity.attributes.put("plant_max_value", 101);
                                    cardEntities.add(sensorEntity);
                                }
                            }

                            if (json.has("temperature")) {
                                String temperature = json.getString("temperature");
                                Entity sensorEntity = allEntities.get(temperature);
                                if (sensorEntity != null) {
                                    sensorEntity.attributes.put("plant_min_value", getIntFromJSON(jCard, "min_temperature", -200));
                                    sensorEntity.attributes.put("plant_max_value", 1000);
                                    cardEntities.add(sensorEntity);
                                }
                            }

                            if (json.has("brightness")) {
                                String brightness = json.getString("brightness");
                                Entity sensorEntity = allEntities.get(brightness);
                                if (sensorEntity != null) {
                                    sensorEntity.attributes.put("plant_min_value", getIntFromJSON(jCard, "min_brightness", -200));
                                    sensorEntity.attributes.put("plant_max_value", getIntFromJSON(jCard, "max_brightness", 20000));

                                    cardEntities.add(sensorEntity);
                                }
                            }

                            if (json.has("conductivity")) {
                                String conductivity = json.getString("conductivity");
                                Entity sensorEntity = allEntities.get(conductivity);
                                if (sensorEntity != null) {
                                    sensorEntity.attributes.put("plant_min_value", getIntFromJSON(jCard, "min_conductivity", 500));
                                    sensorEntity.attributes.put("plant_max_value", getIntFromJSON(jCard, "max_conductivity", 3000));
                                    cardEntities.add(sensorEntity);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "extractLovelaceEntities: exception = " + e.toString());
                }
            }

            // entities_list holds member ids in the order the members were added.
            if (jCardEntities != null) {
                config.attributes.put("entities_list", jCardEntities);
            }

            // A card is kept if it has members, or if its type renders without them. A markdown
            // card with no entities is still added, while a glance card whose ids are all unknown
            // is dropped.
            if (!cardEntities.isEmpty() || cardType.equals(LOVELACE_MARKDOWN) ||
                    cardType.equals("unsupported") ||
                    cardType.startsWith("custom:") ||
                    cardType.equals(LOVELACE_HORIZONTAL_STACK) ||
                    cardType.equals(LOVELACE_PLANT_STATUS) ||
                    cardType.equals(LOVELACE_CONDITIONAL) ||
                    cardType.equals(LOVELACE_PICTURE) ||
                    cardType.equals(LOVELACE_MAP) ||
                    cardType.equals(LOVELACE_ROKU_CARD) ||
                    cardType.equals(LOVELACE_CARD_LIGHT) ||
                    cardType.equals(LOVELACE_IFRAME) ||
                    cardType.equals(LOVELACE_PICTURE_ELEMENTS) ||
                    cardType.equals(LOVELACE_PICTURE_GLANCE) ||
                    cardType.equals(LOVELACE_ALARM_PANEL) ||
                    cardType.equals(LOVELACE_CARD_SENSOR) ||
                    cardType.equals(LOVELACE_CARD_SHOPPING_LIST)) {
                groups.add(new Pair<>(config, cardEntities));
            }
        }
    }


    /**
     * Builds sections from group entities in the map and clears the output first. Hidden entities
     * that match the view are skipped, except for "all_" groups in default mode, which are
     * renamed. In the home view with default extraction, weather entities get a single-item
     * section and other non-groups are skipped. Any entity with an entity_id list becomes a header
     * over its resolved, visible, unique members. If nothing is found, the method runs once more
     * with default extraction, then sorts the sections by header.
     */
    public static void extractGroups(String groupName, Map<String, Entity> allEntities,
                                     List<Pair<Entity, List<Entity>>> entities, boolean shouldExtractDefault, boolean isHome) {
        entities.clear();

        for (Entity entity : allEntities.values()) {
            if ((isHome || TextUtils.isEmpty(groupName) || entity.getName().toLowerCase().equals(groupName.toLowerCase())) &&
                    entity.isHidden()) {
                if (!shouldExtractDefault || entity.getName().length() <= 5 ||
                        !entity.getName().startsWith("all_")) {
                    continue;
                }
                // Builds a display name from the text after "all_": "all_lights" gives 'L' +
                // "ights", which is "Lights".
                String name = Character.toUpperCase(entity.getName().charAt(4)) +
                        entity.getName().substring(5);
                entity.attributes.put("friendly_name", name);
            }

            // This filter only applies to names longer than five characters that do not start with
            // "all_".
            if (isHome && shouldExtractDefault && entity.getName().length() > 5 &&
                    !entity.getName().startsWith("all_")) {
                if (entity.isWeather()) {
                    // The weather entity gets its own pseudo group header, "group.weather" plus
                    // its id, with itself as the only member.
                    Entity replacement = new Entity();
                    replacement.id = "group.weather" + entity.id;
                    replacement.attributes = new Ason();
                    replacement.applyType();
                    replacement.attributes.put("");

                    List<Entity> filtered = new ArrayList<>();
                    filtered.add(entity);
                    entities.add(new Pair<Entity, List<Entity>>(replacement, filtered));
                } else if (!entity.isGroup() || entity.isHidden()) {
                    continue;
                }
            }

            // Entities without an entity_id list, which includes the weather entity handled above,
            // add no section here.
            final List<String> entityIds = entity.attributes.getList("entity_id", String.class);
            if (entityIds == null)
                continue;

            List<Entity> groupEntities = new ArrayList<>();
            for (final String id : entityIds) {
                final Entity e = allEntities.get(id);
                if (e == null || e.isHidden()) {
                    continue;
                }

                // A nested group is retyped on the shared map entity: SWITCH when it has no
                // "control" attribute, TEXT otherwise.
                if (e.type == EntityType.GROUP) {
                    e.type = e.attributes.getString("control") == null ?
                            EntityType.SWITCH : EntityType.TEXT;
                }

                // a media player group gets a dedicated player group instead of member rows
                if ("media_player".equals(entity.getDomain())) {
                    if (!entity.isHidden()) {
                        createMediaPlayerGroup(entities, entity);
                    }
                    // The break stops after the first resolved member, so each media-player group
                    // adds at most one player section.
                    break;
                } else {
                    // Duplicate ids in entity_id produce only one member row.
                    if (!groupEntities.contains(e)) {
                        groupEntities.add(e);
                    }
                }
            }
            if (!groupEntities.isEmpty()) {
                entities.add(new Pair<>(entity, groupEntities));
            }
        }

        if (entities.isEmpty()) {
            // The retry runs at most once, because the second call passes shouldExtractDefault as
            // true.
            if (!shouldExtractDefault)
                extractGroups(groupName, allEntities, entities, true, isHome);
        } else try {
            // Sections are ordered by the header entity's compareTo; if sorting throws, the
            // exception is logged and the list is left unsorted.
            Collections.sort(entities, (o1, o2) -> o1.first.compareTo(o2.first));
        } catch (Exception e) {
            Log.e(TAG, "extractGroups: exception while sorting");
        }
    }

    /**
     * Wraps one entity in a pseudo header whose id is "group.player" plus the entity id and whose
     * friendly name is empty, then appends it without checking for duplicates.
     */
    public static void createMediaPlayerGroup(List<Pair<Entity, List<Entity>>> entities, Entity entity) {
        Entity replacement = new Entity();
        replacement.id = "group.player" + entity.id;
        replacement.attributes = new Ason();
        replacement.attributes.put("friendly_name", "");
        replacement.applyType();
        replacement.attributes.put("");

        List<Entity> filtered = new ArrayList<>();
        filtered.add(entity);
        entities.add(new Pair<>(replacement, filtered));
    }

    /**
     * Removes the badge at the given index from the "badges" array at the top level of the object
     * passed in; currentGroupPosition is only logged. JSONArray.remove exists from API 19, so on
     * older devices nothing is removed.
     */
    public static void removeBadgeFromLovelaceConfig(int currentGroupPosition, JSONObject lovelaceJSON, int position) {
        if (Utils.DEBUG)
            Log.d(TAG, "removeBadgeFromLovelaceConfig: group position = " + currentGroupPosition);

        if (!lovelaceJSON.has("badges")) {
            Log.e(TAG, "removeBadgeFromLovelaceConfig: no badges");
            return;
        }
        try {
            JSONArray jsonArray = lovelaceJSON.getJSONArray("badges");
            if (Utils.DEBUG)
                Log.d(TAG, "removeBadgeFromLovelaceConfig: badges size before delete = " + jsonArray.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                jsonArray.remove(position);
            }
            if (Utils.DEBUG)
                Log.d(TAG, "removeBadgeFromLovelaceConfig: badges size after delete = " + jsonArray.length());
        } catch (JSONException e) {
            Log.e(TAG, "removeBadgeFromLovelaceConfig: exception = " + e.toString());
        }
    }

    /**
     * Collects badge entity ids from the view at the given index. String badges are taken as they
     * are, object badges give their "entity" field, and objects without one are skipped. A missing
     * view or a view with no badges returns an empty list, and a JSON error returns what was
     * gathered so far.
     */
    public static List<String> getViewLovelaceBadges(int currentGroupPosition, JSONObject parent) {
        if (Utils.DEBUG)
            Log.d(TAG, "getViewLovelaceBadges: group position = " + currentGroupPosition);

        List<String> result = new ArrayList<>();

        JSONObject view = getViewByPosition(currentGroupPosition, parent);
        if (view == null) {
            Log.e(TAG, "getViewLovelaceBadges: failed to extract group = " + currentGroupPosition);
            return result;
        }
        if (!view.has("badges")) {
            return result;
        }
        try {
            JSONArray badges = view.getJSONArray("badges");
            for (int i = 0; i < badges.length(); i++) {
                Object o = badges.get(i);
                if (o instanceof String) {
                    result.add(badges.getString(i));
                } else if (o instanceof JSONObject) {
                    JSONObject jObject = new JSONObject(String.valueOf(o));
                    if (jObject.has("entity"))
                        result.add(jObject.getString("entity"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getViewLovelaceBadges: exception = " + e.toString());
        }
        return result;
    }

    /**
     * Entry point for dashboard mode: it clears the output and walks the cards of the view at the
     * given index. A null config returns before the clear, leaving the output untouched, while a
     * missing view leaves it empty. Exceptions from the walk are logged, and the cards added
     * before the failure stay in the output.
     */
    public static void extractLovelaceGroups(Context context,
                                             int currentGroupPosition,
                                             Map<String, Entity> allEntities,
                                             List<Pair<Entity, List<Entity>>> entities,
                                             JSONObject parent) {
        if (parent == null) {
            Log.e(TAG, "extractLovelaceGroups: null json config");
            return;
        }

        entities.clear();
        if (Utils.DEBUG)
            Log.e(TAG, "extractLovelaceGroups() position = " + currentGroupPosition + " json = " + parent.toString());
        JSONObject view = getViewByPosition(currentGroupPosition, parent);

        if (view == null) {
            Log.e(TAG, "extractLovelaceGroups: failed to extract groups, null parent");
            return;
        }

        try {
            // Passes null for the parent config and list because this is the top level of the
            // walk.
            extractLovelaceEntities(context, view, allEntities, entities,
                    null, null);
        } catch (Exception e) {
            Log.e(TAG, "extractLovelaceGroups() exception = " + e.toString());
        }
    }

    /**
     * Fills sections for the group named "group." plus the lowercased view name, appending to the
     * output rather than clearing it. A missing group falls back to extractGroups in home default
     * mode only for default_view; any other missing name leaves the output as it was. Direct
     * non-group members go under the parent header, and each member group becomes its own section.
     */
    public static void extractGroupEntities(String currentGroupView, Map<String, Entity> allEntities,
                                            List<Pair<Entity, List<Entity>>> entities) {
        Entity parentGroup = allEntities.get("group." + currentGroupView.toLowerCase());

        if (parentGroup == null) {
            if ("default_view".equals(currentGroupView)) {
                extractGroups(currentGroupView, allEntities, entities, true, true);
            }
            return;
        }

        final List<String> entityIds = parentGroup.attributes.getList("entity_id", String.class);
        if (entityIds == null)
            return;

        List<Entity> groupEntities = new ArrayList<>();

        List<Entity> nestedEntities = new ArrayList<>();
        for (final String id : entityIds) {
            final Entity e = allEntities.get(id);
            if (e == null || e.isHidden()) {
                continue;
            }

            // Member groups are expanded one level only: groups found inside them appear as plain
            // members, not as further sections.
            if (e.type != EntityType.GROUP) {
                if (!groupEntities.contains(e)) {
                    groupEntities.add(e);
                }
            } else {
                nestedEntities.add(e);
            }

        }
        if (!groupEntities.isEmpty()) {
            Pair<Entity, List<Entity>> pair = new Pair<>(parentGroup, groupEntities);
            // Pair.equals compares both parts, so a section equal to one already in the output,
            // even from an earlier call, is not added twice.
            if (!entities.contains(pair)) {
                entities.add(pair);
            }
        }
        for (Entity group : nestedEntities) {
            final List<String> nestedEntityIds = group.attributes.getList("entity_id", String.class);
            if (nestedEntityIds == null)
                continue;

            List<Entity> nestedGroupEntities = new ArrayList<>();
            for (final String id : nestedEntityIds) {
                final Entity e = allEntities.get(id);
                if (e == null || e.isHidden()) {
                    continue;
                }

                if (!nestedGroupEntities.contains(e)) {
                    nestedGroupEntities.add(e);
                }

            }
            if (!nestedGroupEntities.isEmpty()) {
                Pair<Entity, List<Entity>> pair = new Pair<>(group, nestedGroupEntities);
                if (!entities.contains(pair)) {
                    entities.add(pair);
                }
            }
        }
        // The whole output is sorted, including entries that were there before this call.
        Collections.sort(entities, (o1, o2) -> o1.first.compareTo(o2.first));
    }

    /**
     * Receives the parsed configuration; it is called on the main thread and only when the
     * response body parses as a JSON object.
     */
    public interface IReceiveEntityInfo {
        void onReceiveEntityInfo(JSONObject object);
    }

    /**
     * Sends an asynchronous GET to the server's customize-config endpoint for one entity. The
     * callback is never invoked on a null callback, an empty server URL, a null client, a network
     * failure or a body that is not a JSON object; those cases are only logged.
     */
    public static void retrieveEntityConfiguration(Context context, String entityId,
                                                   IReceiveEntityInfo callback) {

        if (callback == null) {
            Log.e(TAG, "retrieveEntityConfiguration: null callback");
            return;
        }

        boolean hasTokenAccess = Utils.getSharedBooleanValue(context, "has_server_token_access", false);

        String serverURL = Utils.getServerURL(context);
        if (TextUtils.isEmpty(serverURL)) {
            Log.e(TAG, "retrieveEntityConfiguration: null or empty URL");
            return;
        }

        String url = serverURL + "/api/config/customize/config/" + entityId;
        if (Utils.DEBUG)
            Log.d(TAG, "retrieveEntityConfiguration: url = " + url);

        final OkHttpClient client = ApiHTTPClient.getHTTPClient(context);
        Request.Builder builder = new Request.Builder()
                .url(url).get();

        // The same stored value is sent either as the legacy access header or as a Bearer token,
        // depending on the has_server_token_access setting.
        String barerOrKey = Utils.getSharedStringValue(context, "ha_server_password_key",
                "");
        if (!hasTokenAccess) {
            builder.addHeader("x-ha-access", barerOrKey);
        } else {
            builder.addHeader("Authorization", "Bearer " + barerOrKey);
        }
        try {
            Request request = builder.build();
            if (client != null) {
                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(TAG, "retrieveEntityConfiguration: failure = " + e.toString());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // This runs on the HTTP client's background thread; the whole body
                                // is read into memory in 8 KB chunks before parsing.
                                InputStream in = response.body().byteStream();

                                // The one-element array gives the lambda below an effectively
                                // final holder for the body text.
                                final String[] line = {""};
                                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                                byte[] temporary = new byte[8192];
                                int dataRead = 0;
                                while ((dataRead = in.read(temporary)) != -1) {
                                    sb.write(temporary, 0, dataRead);
                                }
                                in.close();
                                line[0] = sb.toString();
                                if (Utils.DEBUG)
                                    Log.d(TAG, "onResponse: message = " + line[0]);

                                // Parsing and the callback are posted to the main looper, so the
                                // callback can touch UI.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    try {
                                        JSONObject object = new JSONObject(line[0]);
                                        callback.onReceiveEntityInfo(object);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "retrieveEntityConfiguration: json ex = " + e.toString());
                                    }
                                });
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "retrieveEntityConfiguration: ex = " + e.toString());
        }
    }

}
