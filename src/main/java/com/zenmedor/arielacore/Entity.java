/*
 * Models one entity as a JSON object mapped by Ason, where the "entity_id" key fills id, plus a
 * type derived from the domain prefix of that id. applyType maps the domain to an EntityType. It
 * runs when an entity is rebuilt from a Parcel, because the type is not written to the Parcel. The
 * entity is ordered for display by attribute "order", then friendly name, then id. State is held
 * privately: updateState stores it and getCurrentState reads it, both normalising null to "".
 * getOnState reads that state according to the type or domain.
 */
package com.zenmedor.arielacore;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.afollestad.ason.AsonIgnore;
import com.afollestad.ason.AsonName;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Utils;

public class Entity implements Parcelable, Comparable<Entity> {

    private static final String TAG = Utils.makeTAG(Entity.class);
    private static final String ON_TEXT = "on";
    private static final String OFF_TEXT = "off";
    private static final String LOCKED_TEXT = "locked";

    /**
     * Excluded from Ason mapping, so it stays BASE after parsing until applyType sets it from the
     * id's domain.
     */
    @AsonIgnore
    public EntityType type;
    @AsonName(name = "entity_id")
    public String id;
    public String last_changed;
    public String last_updated;
    public Ason attributes;
    /**
     * Private so reads and writes go through updateState and getCurrentState, which turn null into
     * "".
     */
    private String state;

    /**
     * Starts with empty strings and null attributes; an empty id gives domain "", which applyType
     * would map to TEXT.
     */
    public Entity() {
        this.type = EntityType.BASE;
        this.id = "";
        this.last_changed = "";
        this.last_updated = "";
        this.state = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together.
     */
    public Entity(Parcel src) {
        this.id = src.readString();
        this.last_changed = src.readString();
        this.last_updated = src.readString();
        String attr = src.readString();
        // writeToParcel writes "" for missing attributes, so an empty string here means none and
        // attributes stays null.
        if (!TextUtils.isEmpty(attr)) {
            try {
                this.attributes = new Ason(attr);
            } catch (Exception e) {
                // A failed parse is only logged; the entity is still built, with null attributes.
                Log.e(TAG, "onCreate: exception = " + e.toString());
            }
        }
        this.state = src.readString();

        // The type is not in the Parcel, so it is rebuilt from the id before the icon helper sees
        // the entity.
        applyType();

        HassUtils.applyDefaultIcon(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // These fields go into the Parcel as "" rather than null; id is written as it stands.
        dest.writeString(TextUtils.isEmpty(this.last_changed) ? "" : this.last_changed);
        dest.writeString(TextUtils.isEmpty(this.last_updated) ? "" : this.last_updated);
        // Attributes travel as their JSON text and are parsed back in the Parcel constructor.
        dest.writeString(this.attributes == null ? "" : this.attributes.toString());
        dest.writeString(TextUtils.isEmpty(this.state) ? "" : this.state);
    }

    public static final Creator<Entity> CREATOR = new Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel source) {
            return new Entity(source);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        else if (!(o instanceof Entity))
            return false;
        Entity e = (Entity) o;
        // Identity is the id alone, so two snapshots of one entity with different states are
        // equal.
        return this.id.equals(e.id);
    }

    @Override
    public String toString() {
        return String.format("[%1$s] %2$s: %3$s", this.type, this.id, this.state) +
                " attributes = " + (this.attributes != null ? this.attributes.toString() : "");
    }

    public boolean isHidden() {
        try {
            // If "hidden" holds a non-boolean, the ClassCastException is caught and the entity
            // counts as visible.
            if(this.attributes.has("hidden")) {
                return this.attributes.getBool("hidden");
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "isHidden: exception = " + e.toString());
        }

        return false;
    }

    public String getFriendlyName() {
        String friendlyName = null;

        // "friendly_name" wins over "name"; if neither is present, the part of the id after the
        // first dot is used.
        if(this.attributes != null && this.attributes.has("friendly_name")) {
            friendlyName = this.attributes.getString("friendly_name");
        } else if (this.attributes != null && this.attributes.has("name")) {
            friendlyName = this.attributes.getString("name");
        }

        if(friendlyName == null) {
            friendlyName = this.getName();
        }

        if (TextUtils.isEmpty(friendlyName)) {
            return "";
        }

        try {
            // Underscores become spaces before Utils.capitalize, so "light.living_room" with no
            // name attributes becomes "living room" before capitalising; if that throws, the raw
            // id is returned.
            return Utils.capitalize(friendlyName.replace("_", " "));
        } catch (Exception e) {
            Log.e(TAG, "getFriendlyName: exception = " + e.toString());
            return this.id;
        }
    }

    @Override
    public int compareTo(Entity e) {
        try {
            // An entity with attributes sorts after one without; if both lack them, ids are
            // compared without regard to case.
            if (this.attributes == null || e.attributes == null) {
                if (this.attributes != null) {
                    return 1;
                }
                if (e.attributes != null) {
                    return -1;
                }
                return this.id.compareToIgnoreCase(e.id);
            }
            // -1 marks a missing "order", so an explicit order of -1 is treated as unordered.
            int currentOrder = this.attributes.getInt("order", -1);
            int toCompareOrder = e.attributes.getInt("order", -1);

            // Ordered entities sort after unordered ones; between two ordered ones, orders 2 and 5
            // give 2 - 5 = -3, so the first comes first.
            if (currentOrder != -1 && toCompareOrder == -1) {
                return 1;
            } else if (currentOrder == -1 && toCompareOrder != -1) {
                return -1;
            } else if (currentOrder != -1) {
                return this.attributes.getInt("order") - e.attributes.getInt("order");
            }

            // Friendly names are compared only when both sides have one; otherwise the id decides.
            if (this.attributes.has("friendly_name") && e.attributes.has("friendly_name")) {
                return this.attributes.getString("friendly_name").compareToIgnoreCase(e.attributes.getString("friendly_name"));
            }

            return this.id.compareToIgnoreCase(e.id);
        } catch (Exception ex) {
            Log.e(TAG, "compareTo: exception = " + ex.toString());
        }

        // Any failure during comparison is logged and the pair is treated as equal.
        return 0;
    }

    public String getDomain() {
        // Text before the first dot: "sensor.kitchen_temp" gives "sensor", and an id with no dot
        // yields the whole id.
        return this.id.split("\\.")[0];
    }

    public String getName() {
        // Text between the first and second dot; this needs the id to contain a dot, or indexing
        // element 1 throws.
        return this.id.split("\\.")[1];
    }

    /**
     * Unlisted domains, including "zone", fall to TEXT; "lock" maps to SWITCH, and "water_heater"
     * maps to CLIMATE, which changes how getOnState reads them.
     */
    public void applyType() {
        switch (getDomain()) {
            case "sensor":
            case "plant":
            case "device_tracker":
            case "person":
            case "sun":
            case "binary_sensor":
            case "variable":
            case "input_datetime":
            case "counter":
            case "zwave":
            case "alarm_control_panel":
                this.type = EntityType.SENSOR;
                break;
            case "switch":
            case "light":
            case "lock":
            case "fan":
            case "input_boolean":
            case "automation":
                this.type = EntityType.SWITCH;
                break;
            case "scene":
            case "script":
                this.type = EntityType.SCENE;
                break;
            case "group":
                this.type = EntityType.GROUP;
                break;
            case "media_player":
                this.type = EntityType.MEDIA_PLAYER;
                break;
            case "camera":
                this.type = EntityType.CAMERA;
                break;
            case "timer":
                this.type = EntityType.TIMER;
                break;
            case "input_number":
                this.type = EntityType.INPUT_NUMBER;
                break;
            case "input_select":
                this.type = EntityType.INPUT_SELECT;
                break;
            case "input_text":
                this.type = EntityType.INPUT_TEXT;
                break;
            case "climate":
            case "water_heater":
                this.type = EntityType.CLIMATE;
                break;
            case "cover":
                this.type = EntityType.COVER;
                break;
            case "slider-entity-row":
                this.type = EntityType.SLIDER_ENTITY_ROW;
                break;
            case "vacuum":
                this.type = EntityType.VACUUM;
                break;
            case "battery-entity":
                this.type = EntityType.BATTERY_ENTITY;
                break;
            case "weather":
                this.type = EntityType.WEATHER;
                break;
            default:
                this.type = EntityType.TEXT;
                break;
        }
    }

    public boolean isWeather() {
        return "weather".equals(getDomain());
    }

    public boolean isWaterHeater() {
        return "water_heater".equals(getDomain());
    }

    public boolean isAlarmPanel() {
        return "alarm_control_panel".equals(getDomain());
    }

    public boolean isMediaPlayer() {
        return "media_player".equals(getDomain());
    }

    public boolean isAutomation() {
        return "automation".equals(getDomain());
    }

    public boolean isScript() {
        return "script".equals(getDomain());
    }

    public boolean isInputBoolean() {
        return "input_boolean".equals(getDomain());
    }

    public boolean isScene() {
        return "scene".equals(getDomain());
    }

    public boolean isZone() {
        return "zone".equals(getDomain());
    }

    public boolean isCamera() {
        return "camera".equals(getDomain());
    }

    public boolean isGroup() {
        return "group".equals(getDomain());
    }

    public boolean isSwitch() {
        return "switch".equals(getDomain());
    }

    public boolean isInputDateTime() {
        return "input_datetime".equals(getDomain());
    }

    public boolean isVacuum() {
        return "vacuum".equals(getDomain());
    }

    public boolean isLight() {
        return "light".equals(getDomain());
    }

    public boolean isDeviceTracker() {
        // Besides the device_tracker domain, any entity whose state is "home" or "not_home" also
        // counts, for example a person entity at home.
        if ("device_tracker".equals(getDomain())) {
            return true;
        }
        return (getCurrentState().equals("home") || getCurrentState().equals("not_home"));
    }

    public boolean isPerson() {
        return "person".equals(getDomain());
    }

    public boolean isPlant() {
        return "plant".equals(getDomain());
    }

    public boolean isBinarySensor() {
        return "binary_sensor".equals(getDomain());
    }

    public boolean isSensor() {
        // Binary sensors count as sensors here as well.
        return (this.isBinarySensor() || "sensor".equals(getDomain()));
    }

    public void updateState(String state) {
        // Null and "" are both stored as "", so later reads never see null.
        this.state = state;
        if (TextUtils.isEmpty(state)) {
            this.state = "";
        }
    }

    public String getCurrentState() {
        return (TextUtils.isEmpty(this.state)) ? "" : this.state;
    }

    public boolean getOnState() {
        // Climate-type entities, including water heaters, are on for any state but "off", so
        // "heat" gives true.
        if (this.type == EntityType.CLIMATE) {
            return !OFF_TEXT.equals(this.getCurrentState());
        }
        // Locks report on when the state is "locked"; every other entity needs the state to be
        // exactly "on".
        if (this.getDomain().equals("lock")) {
            return LOCKED_TEXT.equals(this.getCurrentState());
        }

        return ON_TEXT.equals(this.getCurrentState());
    }

    public boolean hasDefaultIcon() {
        try {
            // A non-empty picture means the entity is not drawn with an icon, so it returns false.
            // Otherwise it returns true only for an icon value starting with "mdi:". Errors such
            // as null attributes are logged and give false.
            if (!TextUtils.isEmpty(this.attributes.getString("entity_picture"))) {
                return false;
            }
            String iconName = this.attributes.getString("icon");
            if (!TextUtils.isEmpty(iconName)) {
                return iconName.startsWith("mdi:");
            }
        } catch (Exception e) {
            Log.e(TAG, "hasDefaultIcon: exception = " + e.toString());
        }

        return false;
    }
}
