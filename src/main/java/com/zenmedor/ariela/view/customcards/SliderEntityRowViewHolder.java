/*
 * Binds one row that controls another Home Assistant entity through a slider, an optional switch
 * and a value label. The row's own `entity` holds only settings ("entity", "toggle", "hide_state",
 * "hide_when_off", "attribute", "min", "max"). The controlled entity is looked up from these
 * settings and cached in `mEntity`. `updateViews` uses the type-specific helpers for range,
 * current value, label and visibility, and `onEntityUpdated` refreshes the row when that cached
 * entity changes. User input goes back out as `CustomValueRequest` service calls: the slider calls
 * `setValue` when the finger lifts, and the switch sends on/off services chosen by domain.
 */
package com.zenmedor.ariela.view.customcards;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

import java.util.List;
import java.util.Locale;

public class SliderEntityRowViewHolder extends TextViewHolder {
    private final static String TAG = com.zenmedor.ariela.common.Utils.makeTAG(SliderEntityRowViewHolder.class);

    private final SeekBar mSeekBar;
    private final TextView mCurrentValueView;
    private final SwitchMaterial mSwitch;

    /**
     * The controlled entity, resolved on the first `updateViews` call and replaced on each
     * matching update. Most helpers dereference it without a null check, so they may run only
     * after it is set.
     */
    private Entity mEntity;
    /**
     * Slider offset: the SeekBar starts at zero, so the real value is `mMin + progress`. It is set
     * only when `updateViews` shows the slider.
     */
    private int mMin = 0;

    public SliderEntityRowViewHolder(View itemView) {
        super(itemView);

        mSwitch = itemView.findViewById(R.id.switchBtn);
        mCurrentValueView = itemView.findViewById(R.id.currentValue);
        mSeekBar = itemView.findViewById(R.id.seekBar);
        RelativeLayout mMainContent = itemView.findViewById(R.id.mainContent);
        mMainContent.setOnLongClickListener(v -> {
            // The long click loads the configuration of the row's own `entity`, not of `mEntity`,
            // and opens the editor only when that callback delivers it.
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, jsonObject -> {
                EntityEditorDialog dialog = new EntityEditorDialog(mContext, entity, jsonObject);
                dialog.show();
            });
            return true;
        });

        mMainContent.setOnClickListener(v -> AbstractInfoDialog.showInfoDialog(mEntity, mContext));

        // The value is sent only on ACTION_UP, so dragging makes no calls and one request goes out
        // per gesture. Returning false lets the SeekBar still handle the touch and move its thumb.
        mSeekBar.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Turns progress back into an entity value. With min 16 and max 30 the bar
                    // runs from 0 to 14, so progress 5 sends 21.
                    setValue(Math.round(mMin + mSeekBar.getProgress()));
                    break;
                default:
                    break;
            }
            return false;
        });

        // The switch sends its new checked state, with no attribute data, as a service chosen by
        // domain. Groups go through the "homeassistant" domain, covers open or close, locks map
        // checked to "unlock", and any other domain uses turn_on or turn_off.
        mSwitch.setOnClickListener(v -> {

            if (mEntity == null) {
                Log.e(TAG, "mSwitch: on click : null mEntity");
                return;
            }

            boolean isChecked = mSwitch.isChecked();
            String service = "turn_on";
            String domain;

            switch (mEntity.getDomain()) {
                case "group":
                    service = isChecked ? "turn_on" : "turn_off";
                    domain = "homeassistant";
                    break;
                case "cover":
                    service = isChecked ? "open_cover" : "close_cover";
                    domain = mEntity.getDomain();
                    break;
                case "lock":
                    service = isChecked ? "unlock" : "lock";
                    domain = "lock";
                    break;
                default:
                    domain = mEntity.getDomain();
                    if (!isChecked) {
                        service = "turn_off";
                        domain = mEntity.getDomain();
                    }
                    break;
            }

            // A null attribute makes the request carry only the entity id. The value 0 is ignored.
            CustomValueRequest request = new CustomValueRequest(domain, service, null, 0);
            mClient.send(request, null);
        });

    }

    @Override
    protected void updateViews() {

        // The child is looked up by the id in the row's "entity" attribute only while `mEntity` is
        // unset. After that, only `onEntityUpdated` replaces it.
        if (mEntity == null) {
            String entityId = entity.attributes.getString("entity");

            mEntity = mClient.getEntityById(entityId);
        }

        if (mEntity == null) {
            Log.e(TAG, "updateView: null child entity");
            return;
        }


        if (name != null)
            name.setText(mEntity.getFriendlyName());
        if (logo != null) {
            HassUtils.applyDefaultIcon(mEntity);
            try {
                ImageUtils.getInstance(mContext)
                        .getEntityDrawable(mContext, mEntity, drawable -> {
                            if (drawable == null)
                                return;

                            if (logo == null) {
                                Log.e(TAG, "updateViews: holder no longer attached to window");
                                return;
                            }

                            logo.setImageDrawable(drawable);
                            updateColor(mEntity);
                        });
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());

            }

        }

        // Any exception from parsing or attribute access in this block stops the rest of the
        // refresh. Views already changed keep their new state.
        try {
            boolean toggle = getBoolAttr("toggle");
            boolean hide_state = getBoolAttr("hide_state");
            // A row with a toggle never shows the value text, even when "hide_state" is false.
            boolean hideCurrentValue = hide_state || toggle;

            mCurrentValueView.setVisibility(hideCurrentValue ? View.GONE : View.VISIBLE);

            // The switch is shown only when the entity type allows a toggle and the row sets
            // "toggle" to true.
            if (!hasToggle()) {
                mSwitch.setVisibility(View.GONE);
            } else {
                mSwitch.setVisibility(toggle ? View.VISIBLE : View.GONE);
            }

            boolean hide_until_op = getBoolAttr("hide_when_off");
            // With "hide_when_off", the switch is hidden only while the state is exactly "off".
            // Other states keep the visibility chosen above.
            if (hide_until_op) {
                String state = mEntity.getCurrentState();
                switch (state) {

                    case "off":
                        mSwitch.setVisibility(View.GONE);
                        break;
                }
            }

            // The checked state is synced only for a visible switch, so a hidden switch keeps its
            // last value.
            if (mSwitch.getVisibility() == View.VISIBLE) {
                mSwitch.setChecked(!isEntityOff());
            }

            if (!hideCurrentValue)
                mCurrentValueView.setText(getEntityFormattedState());


            if (!hasSlider()) {
                mSeekBar.setVisibility(View.GONE);


            } else {
                Log.e(TAG, "updateViews: mEntity = " + mEntity.attributes.toString());
                double min = getEntityMin();
                double max = getEntityMax();

                // Row settings override the entity's range. They are cast to String before
                // parsing, so a non-string or non-numeric value throws and the outer catch ends
                // the refresh.
                if (entity.attributes.has("min"))
                    min = Double.parseDouble((String) entity.attributes.get("min"));
                if (entity.attributes.has("max"))
                    max = Double.parseDouble((String) entity.attributes.get("max"));

                // The bar length is the span of the range, and both bounds are truncated to int.
                // Example: a climate range of 16 to 30 gives max 14.
                mSeekBar.setMax((int) (max - min));
                mMin = (int) min;
                double value = (double) Math.round(getEntityValue());
                // Progress is the rounded value minus the minimum. A temperature of 21.4 rounds to
                // 21, which gives progress 5 on the 16 to 30 range.
                int targetProgressValue = (int) (value - min);
                mSeekBar.setProgress(targetProgressValue);
                Log.e(TAG, "updateViews: min = " + min + " max = " + max);
            }

        } catch (Exception e) {
            Log.e(TAG, "updateView: exception = " + e.toString());
        }
    }

    /**
     * Returns true only when the row attribute exists and its string parses as true, ignoring
     * case. A missing attribute or any other text gives false.
     */
    private boolean getBoolAttr(String attributeName) {
        if (entity.attributes.has(attributeName)) {
            String valueString = entity.attributes.getString(attributeName);
            return Boolean.parseBoolean(valueString);
        }
        return false;
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }

        if (mEntity == null) {
            Log.e(TAG, "onEntityUpdated: null mEntity");
            return;
        }

        if (mEntity.id.equals(entity.id)) {
            mEntity = entity;
            updateViews();
        }
    }

    /**
     * Builds the value label. Climate, media player and switch-type entities have their own
     * formats, and every other type uses the shared formatter.
     */
    private String getEntityFormattedState() {

        switch (mEntity.type) {
            case CLIMATE:
                // The entity's own unit wins. Without one, the stored temperature unit setting is
                // used, with "°C" as its default. A target of 21.5 shows as "21.5 °C".
                String unit = TextUtils.isEmpty(mEntity.attributes.getString("unit_of_measurement")) ?
                        com.zenmedor.ariela.common.Utils.getSharedStringValue(mContext, "SETTING_KEY_UNIT_TEMPERATURE", "°C") :
                        mEntity.attributes.getString("unit_of_measurement");

                double temperature = ((Number) mEntity.attributes.get("temperature", 0)).doubleValue();
                return String.format(Locale.getDefault(), "%1$.1f %2$s", temperature, unit);

            case MEDIA_PLAYER:
                // A muted player shows "-". Otherwise the label is the volume percent from
                // `getEntityValue`, so a volume_level of 0.5 shows "50%".
                if (mEntity.attributes.has("is_volume_muted") && mEntity.attributes.getBool("is_volume_muted"))
                    return "-";
                if (mEntity.attributes.has("volume_level")) {
                    Object volume = (int) getEntityValue();
                    return String.valueOf(volume) + "%";
                }
                return Utils.getEntityFormattedState(mEntity, mContext);
            case SWITCH:
                // A fan that is not "off" shows its speed attribute, and an off fan shows its
                // state.
                if ("fan".equals(mEntity.getDomain()))
                    return !mEntity.getCurrentState().equals("off") ?
                            mEntity.attributes.getString("speed") :
                            mEntity.getCurrentState();
                else if ("light".equals(mEntity.getDomain())) {
                    // For lights the label follows the row's "attribute" setting. Math.ceil
                    // returns a double, so a brightness of 128 shows as "128.0".
                    String attribute = "";
                    if (entity.attributes.has("attribute"))
                        attribute = entity.attributes.getString("attribute");

                    switch (attribute) {
                        case "color_temp":
                            int color_temp = mEntity.attributes.getInt("color_temp");
                            return String.valueOf(Math.ceil(color_temp));

                        case "brightness":
                        default:
                            return String.valueOf(Math.ceil(mEntity.attributes.getInt("brightness")));
                    }
                }
                // A switch-type entity that is neither a fan nor a light gets an empty label.
                return "";
        }

        return Utils.getEntityFormattedState(mEntity, mContext);
    }

    /**
     * Returns the current value on the same scale as `getEntityMin` and `getEntityMax`, so that
     * `updateViews` can subtract the minimum. Types that are not handled, and failures inside the
     * light branch, give 0.
     */
    private double getEntityValue() {
        switch (mEntity.type) {
            case CLIMATE:
                return Math.round(((Number) mEntity.attributes.get("temperature", 0)).doubleValue());
            case MEDIA_PLAYER:
                if (mEntity.attributes.has("is_volume_muted") && mEntity.attributes.getBool("is_volume_muted"))
                    return 0;
                // Volume is scaled from 0..1 to a percent and rounded up, so 0.5 becomes 50. A
                // muted player reads 0.
                int volume = (int) (
                        Math.ceil(((Number) mEntity.attributes.get("volume_level", 0)).doubleValue() * 100)
                );
                return volume;

            case COVER:
                String coverAttr = "";
                if (entity.attributes.has("attribute"))
                    coverAttr = entity.attributes.getString("attribute");

                // The cover branch depends on the row's "attribute" setting. A closed cover reads
                // position 0 whatever its stored position is. Any value other than "position" or
                // "tilt" gives 0.
                if (coverAttr != null)
                    switch (coverAttr) {
                        case "position":
                            if (mEntity.getCurrentState().equals("closed"))
                                return 0;
                            return Math.round(((Number) mEntity.attributes.get("current_position", 0)).doubleValue());

                        case "tilt":
                            return Math.round(((Number) mEntity.attributes.get("current_tilt_position", 0)).doubleValue());
                    }
                return 0;

            case INPUT_NUMBER:
                // The input_number state must parse as a number. A non-numeric state throws, and
                // updateViews stops in its catch.
                return Double.parseDouble(mEntity.getCurrentState());
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    // A fan's value is the index of its current speed in speed_list. With
                    // ["low","medium","high"] and speed "medium" it returns 1. A speed that is not
                    // in the list gives -1.
                    List<String> speedList = mEntity.attributes.getList("speed_list", String.class);
                    if (speedList == null || mEntity.getCurrentState().equals("off"))
                        return 0;
                    int index = speedList.indexOf(mEntity.attributes.getString("speed"));
                    return index;
                } else if ("light".equals(mEntity.getDomain())) {
                    // An off light always reads 0, whichever attribute the row tracks.
                    if (isEntityOff())
                        return 0;

                    String attribute1 = "";
                    if (entity.attributes.has("attribute"))
                        attribute1 = entity.attributes.getString("attribute");

                    if (attribute1 == null)
                        return 0;

                    // The slider position follows the card's attribute, and brightness otherwise
                    try {
                        switch (attribute1) {
                            case "color_temp":
                                return mEntity.attributes.getInt("color_temp", 0);
                            case "effect":
                                List<String> effects = mEntity.attributes.getList("effect_list", String.class);
                                return effects == null ? 0 : effects.indexOf(mEntity.attributes.getString("effect"));
                            case "hue":
                                List<Number> hs = mEntity.attributes.getList("hs_color", Number.class);
                                // Hue is the first element of hs_color. A missing or empty list
                                // reads 0.
                                return hs == null || hs.isEmpty() ? 0 : hs.get(0).doubleValue();
                            default:
                                return ((Number) mEntity.attributes.get("brightness", 0)).intValue();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getEntityValue: exception = " + e.toString());
                    }
                }

        }

        return 0;
    }

    /**
     * Lower bound of the slider range. Switch-type entities that are neither fans nor lights fall
     * through to the default of -1.
     */
    private double getEntityMin() {
        switch (mEntity.type) {
            case CLIMATE:
                return Math.round(((Number) mEntity.attributes.get("min_temp", 0)).doubleValue());

            case MEDIA_PLAYER:
            case COVER:
                return 0;
            case INPUT_NUMBER:
                return Math.round(((Number) mEntity.attributes.get("min", 0)).doubleValue());
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    return 0;
                } else if ("light".equals(mEntity.getDomain())) {
                    String attribute = "";
                    if (entity.attributes.has("attribute"))
                        attribute = entity.attributes.getString("attribute");

                    // A null row attribute gives -1. The branches below read min_mireds only for
                    // "color_temp", and every other light attribute starts at 0.
                    if (attribute == null)
                        return -1;

                    switch (attribute) {
                        case "color_temp":
                            return mEntity.attributes.getInt("min_mireds", 0);
                        default:
                            return 0;
                    }
                }
            default:
                return -1;
        }
    }


    /**
     * Upper bound of the slider range. Like the minimum, switch-type entities other than fans and
     * lights fall through to -1.
     */
    private double getEntityMax() {
        switch (mEntity.type) {
            case CLIMATE:
                return Math.round(((Number) mEntity.attributes.get("max_temp", 0)).doubleValue());
            case MEDIA_PLAYER:
                return 100;
            case COVER:
                return 100;
            case INPUT_NUMBER:
                return Math.round(((Number) mEntity.attributes.get("max", 0)).doubleValue());
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    List<String> speedList = mEntity.attributes.getList("speed_list", String.class);
                    if (speedList == null)
                        return -1;

                    // The last valid speed index: three speeds give 2, which matches the fan index
                    // from `getEntityValue`.
                    return speedList.size() - 1;
                } else if ("light".equals(mEntity.getDomain())) {
                    String attribute = "";
                    if (entity.attributes.has("attribute"))
                        attribute = entity.attributes.getString("attribute");

                    // The switch runs on the row attribute, with "" when none is set. An empty
                    // string takes the default of 100.
                    switch (attribute) {
                        case "hue":
                            return 360;
                        case "red":
                        case "blue":
                        case "green":
                        case "brightness":
                            return 255;
                        case "effect":
                            // With no effect_list, the effect slider has max 0, a single position.
                            if (!mEntity.attributes.has("effect_list"))
                                return 0;
                            List<String> effectList = mEntity.attributes.getList("effect_list", String.class);
                            if (effectList == null)
                                return 0;

                            return effectList.size() - 1;
                        case "color_temp":
                            // The color temperature range runs from min_mireds to max_mireds. When
                            // max_mireds is missing, 100 is used.
                            return mEntity.attributes.getInt("max_mireds", 100);
                        default:
                            return 100;
                    }
                }
            default:
                return -1;
        }
    }

    /**
     * Turns a slider value into one service call for `mEntity`, according to type, domain and the
     * row attribute. Any case that builds no request is only logged.
     */
    private void setValue(int value) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "setValue: value = " + value + " entity = " + mEntity.toString());

        CustomValueRequest request = null;

        switch (mEntity.type) {
            case CLIMATE:
                request = new CustomValueRequest("climate",
                        "set_temperature",
                        "temperature",
                        value);
                break;
            case MEDIA_PLAYER:
                // The percent is scaled back to the 0..1 volume level, so 50 is sent as 0.5.
                request = new CustomValueRequest("media_player",
                        "volume_set",
                        "volume_level",
                        value / 100.0);
                break;
            case INPUT_NUMBER:
                request = new CustomValueRequest("input_number", "set_value",
                        "value", value);
                break;
            case COVER:
                String coverAttr = "";
                if (entity.attributes.has("attribute"))
                    coverAttr = entity.attributes.getString("attribute");
                // Only "position" and "tilt" build a request. Any other cover attribute leaves the
                // request null.
                switch (coverAttr) {
                    case "position":
                        request = new CustomValueRequest("cover",
                                "set_cover_position",
                                "position", value);
                        break;
                    case "tilt":
                        request = new CustomValueRequest("cover",
                                "set_cover_tilt_position",
                                "tilt_position", value);
                        break;
                }
                break;
            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    // The slider value is used as an index into speed_list, and the speed name is
                    // sent with the string overload.
                    List<String> speedList = mEntity.attributes.getList("speed_list", String.class);
                    if (speedList != null)
                        request = new CustomValueRequest("fan",
                                "turn_on",
                                "speed", speedList.get(value));
                } else if ("light".equals(mEntity.getDomain())) {
                    String attr = "";
                    if (entity.attributes.has("attribute"))
                        attr = entity.attributes.getString("attribute");

                    if (com.zenmedor.arielacore.common.Utils.DEBUG)
                        Log.d(TAG, "setValue: light, attribute = " + attr);

                    // An empty attribute is treated as brightness.
                    if (TextUtils.isEmpty(attr))
                        attr = "brightness";

                    switch (attr) {
                        case "brightness":
                        case "red":
                        case "green":
                        case "blue":
                        case "hue":
                        default:
                            int roundedValue = Math.round(value);
                            // Zero turns the light off without an attribute. Any other value calls
                            // turn_on with the tracked attribute, for example brightness 128.
                            boolean hasBrightness = roundedValue != 0;
                            if (hasBrightness) {
                                request = new CustomValueRequest("light",
                                        "turn_on",
                                        attr, roundedValue);
                            } else {
                                request = new CustomValueRequest("light",
                                        "turn_off", null, 0
                                );
                            }
                            break;
                        case "effect":
                            List<String> effectList = mEntity.attributes.getList("effect_list", String.class);
                            // The effect name at the slider index is sent. This requires an
                            // effect_list.
                            if (effectList != null && effectList.size() >= value)
                                request = new CustomValueRequest("light",
                                        "turn_on",
                                        attr, effectList.get(value));
                            break;
                    }

                }
                break;
        }

        if (request != null)
            mClient.send(request, null);
        else
            Log.e(TAG, "setValue: null request");
    }

    /**
     * Decides whether the SeekBar is shown. Types that are not listed, including switch-type
     * entities other than fans, fall through to true.
     */
    private boolean hasSlider() {
        boolean result = true;
        switch (mEntity.type) {

            case CLIMATE:
                return true;
            case INPUT_NUMBER:
                // An input_number that declares a mode shows the slider only in "slider" mode. One
                // without a mode shows it.
                if (mEntity.attributes.has("mode"))
                    return mEntity.attributes.getString("mode").equals("slider");
                return true;
            case MEDIA_PLAYER:
                return true;
            case COVER:
                String coverAttr = "";
                if (entity.attributes.has("attribute"))
                    coverAttr = entity.attributes.getString("attribute");
                // "position" falls back to the tilt checks when it has no position support
                switch (coverAttr) {
                    case "position":
                        if (mEntity.attributes.has("current_position"))
                            return true;

                        if (mEntity.attributes.has("supported_features")) {
                            int supported = mEntity.attributes.getInt("supported_features");
                            // Position support is taken from the current_position attribute or bit
                            // 4 of supported_features. Tilt support is taken from
                            // current_tilt_position or bit 128.
                            if ((supported & 4) != 0) {
                                return true;

                            }
                        }
                    case "tilt":
                        if (mEntity.attributes.has("current_tilt_position"))
                            return true;
                        if (mEntity.attributes.has("supported_features")) {
                            int supported = mEntity.attributes.getInt("supported_features");
                            if ((supported & 128) != 0) {
                                return true;

                            }
                        }
                    default:
                        return false;
                }

            case SWITCH:
                if ("fan".equals(mEntity.getDomain())) {
                    // A fan gets a slider only when it reports a speed attribute.
                    return mEntity.attributes.has("speed");
                }
            default:
                return result;
        }
    }

    /**
     * Media players, covers, input_number and input_select never get a toggle. Every other type
     * can show one when the row asks for it.
     */
    private boolean hasToggle() {
        switch (mEntity.type) {
            case MEDIA_PLAYER:
            case COVER:
            case INPUT_NUMBER:
            case INPUT_SELECT:
                return false;
            default:
                return true;
        }
    }

    /**
     * Only switch-type, climate and media player entities can read as off. For switch-type and
     * media player entities, the state is compared with `HassUtils.getOnState(mEntity, false)`.
     * Every other type reads as on.
     */
    private boolean isEntityOff() {
        boolean isOff = false;
        switch (mEntity.type) {
            case SWITCH:
                isOff = mEntity.getCurrentState().equals(HassUtils.getOnState(mEntity, false));
                break;
            case CLIMATE:
                isOff = mEntity.getCurrentState().equals("off");
                break;
            case MEDIA_PLAYER:
                String offState = HassUtils.getOnState(mEntity, false);
                isOff = mEntity.getCurrentState().equals(offState);
                break;
        }
        return isOff;
    }

    /**
     * A service request aimed at `mEntity`, which must already be set when one is built. Data is
     * added only when an attribute name is given. The double overload carries numeric values, and
     * the String overload carries fan speeds and effect names.
     */
    private class CustomValueRequest extends ServiceRequest {
        CustomValueRequest(String service, String method, String attribute, double value) {
            super(service, method, mEntity.id);

            if (!TextUtils.isEmpty(attribute))
                data.put(attribute, value);
        }

        CustomValueRequest(String service, String method, String attribute, String value) {
            super(service, method, mEntity.id);

            if (!TextUtils.isEmpty(attribute))
                data.put(attribute, value);
        }
    }
}
