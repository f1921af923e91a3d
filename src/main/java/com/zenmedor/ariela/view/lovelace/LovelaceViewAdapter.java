/*
 * Shows a dashboard of Lovelace cards in a RecyclerView, where each item pairs a card entity with
 * the list of entities it contains. getItemViewType reads the card's "lovelace_card_type"
 * attribute and turns it into an int view type. onCreateViewHolder maps that int to a
 * LoveCardType, which supplies the layout and the holder class built by reflection.
 * onBindViewHolder binds the card and passes its children to the holder's nested ChildViewAdapter.
 * That adapter refreshes each child from the live ServiceClient entity before binding it, and all
 * child lists share one RecycledViewPool. The updateEntities overloads fill the card list through
 * HassUtils and then redraw everything.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.customcards.BatteryEntityViewHolder;
import com.zenmedor.ariela.view.customcards.BigNumberCardHolder;
import com.zenmedor.ariela.view.customcards.LightEntityCardHolder;
import com.zenmedor.ariela.view.customcards.LovelaceRokuCardViewHolder;
import com.zenmedor.ariela.view.customcards.LovelaceXiaomiVacuumViewHolder;
import com.zenmedor.ariela.view.customcards.SliderEntityRowViewHolder;
import com.zenmedor.ariela.view.viewholders.CameraViewHolder;
import com.zenmedor.ariela.view.viewholders.ClimateViewHolder;
import com.zenmedor.ariela.view.viewholders.CoverViewHolder;
import com.zenmedor.ariela.view.viewholders.DarkSkyHolder;
import com.zenmedor.ariela.view.viewholders.GroupChildViewHolder;
import com.zenmedor.ariela.view.viewholders.InputNumberViewHolder;
import com.zenmedor.ariela.view.viewholders.InputSelectViewHolder;
import com.zenmedor.ariela.view.viewholders.InputTextViewHolder;
import com.zenmedor.ariela.view.viewholders.SceneViewHolder;
import com.zenmedor.ariela.view.viewholders.SensorViewHolder;
import com.zenmedor.ariela.view.viewholders.SwitchViewHolder;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.ariela.view.viewholders.TimerViewHolder;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.AbstractViewHolder;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lovelace view adapter. Each item is a lovelace card with its child entities.
 */
public class LovelaceViewAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
    //A tag.
    private static final String TAG = Utils.makeTAG(LovelaceViewAdapter.class);
    //Default view element.
    private static final int DEFAULT = 0;
    //Glance view element.
    private static final int GLANCE = 1;
    //Picture glance view element.
    private static final int PICTURE_GLANCE = 2;
    //Picture entity view element.
    private static final int PICTURE_ENTITY = 3;
    //Markdown view element.
    private static final int MARKDOWN = 4;
    //Gauge view element.
    private static final int GAUGE = 5;
    //IFrame view element.
    private static final int IFRAME = 6;
    //Media control view element.
    private static final int MEDIA_CONTROL = 7;
    //Alarm panel view element.
    private static final int ALARM_PANEL = 8;
    //Light panel view element.
    private static final int LIGHT_PANEL = 9;
    //Shopping list view element.
    private static final int SHOPPING_LIST = 10;
    //Entity button view element.
    private static final int ENTITY_BUTTON = 11;
    //Horizontal stack view element.
    private static final int HORIZONTAL_STACK = 12;
    //Sensor panel view element.
    private static final int SENSOR = 13;
    //Thermostat panel view element.
    private static final int THERMOSTAT = 14;
    //Conditional panel view element.
    private static final int CONDITIONAL = 15;
    //Plant status view element.
    private static final int PLANT_STATUS = 16;
    //Picture elements view element.
    private static final int PICTURE_ELEMENTS = 17;
    //Weather forecast view element.
    private static final int WEATHER_FORECAST = 18;
    //Picture view element.
    private static final int PICTURE = 19;
    //Map view element.
    private static final int MAP = 20;
    //Unsupported view element.
    private static final int UNSUPPORTED = 21;
    //Roku Card
    private static final int ROKU_CARD = 22;
    //History Graph
    private static final int HISTORY_GRAPH = 23;
    //Xiaomi Vacuum Card
    private static final int XIAOMI_VACUUM = 24;
    //Light Entity Card
    private static final int LIGHT_ENTITY_CARD = 25;
    //Big number card
    private static final int BIG_NUMBER_CARD = 26;
    //Button
    private static final int BUTTON = 27;
    //Lovelace Entity
    private static final int ENTITY = 28;
    //Card types with their layout and view holder class; the ordinal is the view type
    private enum LoveCardType {
        /**
         * Default.
         */
        DEFAULT(R.layout.view_group,LovelaceGroupViewHolder.class),
        /**
         * Glance.
         */
        GLANCE(R.layout.lovelace_glance_view,LovelaceGlanceViewHolder.class) ,
        /**
         * Picture Glance.
         */
        PICTURE_GLANCE(R.layout.picture_glance_view_group,PictureGlanceViewHolder.class),
        /**
         * Picture entity.
         */
        PICTURE_ENTITY(R.layout.picture_entity_view_group,PictureEntityViewHolder.class),
        /**
         * Markdown.
         */
        MARKDOWN(R.layout.markdown_view_group,MarkdownViewHolder.class),
        /**
         * Gauge.
         */
        GAUGE(R.layout.gauge_view_group,LovelaceGaugeViewHolder.class),
        /**
         * Only iframe on the card
         */
        IFRAME(R.layout.iframe_view_group,LovelaceIFrameViewHolder.class),
        /**
         * Media player.
         */
        MEDIA_CONTROL(R.layout.lovelace_view_media_player,LovelaceMediaControlHolder.class),
        /**
         * Alarm panel.
         */
        ALARM_PANEL(R.layout.lovelace_view_alarm_card,LovelaceAlarmPanelHolder.class),
        /**
         * Light panel.
         */
        LIGHT_PANEL(R.layout.lovelace_view_light_card,LovelaceLightPanelHolder.class),
        /**
         * Shopping list.
         */
        SHOPPING_LIST(R.layout.shopping_list_view_group,ShoppingListViewHolder.class),
        /**
         * Entity button.
         */
        ENTITY_BUTTON(R.layout.lovelace_view_entity_button_card,LovelaceEntityButtonHolder.class),
        /**
         * Horizontal stack.
         */
        HORIZONTAL_STACK(R.layout.lovelace_view_horizontal_stack, HorizontalStackViewHolder.class),
        /**
         * Sensor panel.
         */
        SENSOR(R.layout.lovelace_view_sensor,LovelaceSensorPanelHolder.class),
        /**
         * Thermostat panel.
         */
        THERMOSTAT(R.layout.lovelace_view_thermostat_card,LovelaceThermostatHolder.class),
        /**
         * Conditional panel.
         */
        CONDITIONAL(R.layout.lovelace_view_conditional_card,ConditionalViewHolder.class),
        /**
         * Plant status.
         */
        PLANT_STATUS(R.layout.lovelace_glance_view,LovelacePictureStatusViewHolder.class),
        /**
         * Pictures elements.
         */
        PICTURE_ELEMENTS(R.layout.lovelace_view_picture_elements,LovelacePictureElementsHolder.class),
        /**
         * Weather forecast.
         */
        WEATHER_FORECAST(R.layout.lovelace_view_weather_forecast,LovelaceWeatherForecastHolder.class),
        /**
         * Picture.
         */
        PICTURE(R.layout.lovelace_view_picture_card,PictureCardViewHolder.class),
        /**
         * Map.
         */
        MAP(R.layout.lovelace_view_map,LovelaceMapViewHolder.class),
        /**
         * Unsupported.
         */
        UNSUPPORTED(R.layout.lovelace_view_unsupported,LovelaceUnsupportedViewHolder.class),
        /**
         * Roku Card
         */
        ROKU_CARD(R.layout.lovelace_view_roku_card,LovelaceRokuCardViewHolder.class),
        /**
         *History Graph
         */
        HISTORY_GRAPH(R.layout.lovelace_view_history_graph,LovelaceHistoryGraphHolder.class),
        /**
         * Xiaomi Vacuum Card
         */
        XIAOMI_VACUUM(R.layout.lovelace_view_xiaomi_vacuum_card,LovelaceXiaomiVacuumViewHolder.class),
        /**
         * Light Entity Card
         */
        LIGHT_ENTITY_CARD(R.layout.lovelace_light_entity_card,LightEntityCardHolder.class),
        /**
         * Big number
         */
        BIG_NUMBER_CARD(R.layout.lovelace_view_bignumber_card,BigNumberCardHolder.class),
        /**
         * Button
         */
        BUTTON(R.layout.lovelace_view_entity_button_card,LovelaceEntityButtonHolder.class),
        /**
         * Entity
         */
        ENTITY(R.layout.lovelace_view_entity_card,LovelaceEntityPanelHolder.class);

        /**
         * Layout inflated for this card type. The same layout can serve several types: GLANCE and
         * PLANT_STATUS share one, as do ENTITY_BUTTON and BUTTON.
         */
        public final int layoutRes;
        /**
         * Holder class built by reflection in createViewHolder. It needs a public constructor
         * taking a single View, and it must be a LovelaceGroupViewHolder subtype, because the
         * generic cast there is checked against that bound.
         */
        public final Class<? extends AbstractViewHolder> viewHolderClass;

        LoveCardType(int layoutRes, Class<? extends AbstractViewHolder> viewHolderClass) {
            this.layoutRes = layoutRes;
            this.viewHolderClass = viewHolderClass;
        }
    }

    /**
     * Card list in adapter order; each Pair holds the card entity (first) and its child entities
     * (second). HassUtils fills it in place through the updateEntities overloads, and it is never
     * replaced.
     */
    private final List<Pair<Entity,List<Entity>>> entities;
    /**
     * Handed to every card's child RecyclerView in onCreateViewHolder, so child rows from
     * different cards can reuse one another's views. It is public so callers can reach the same
     * pool.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private final Context context;
    /**
     * Chosen once at construction and read in onBindViewHolder to decide whether a non-empty card
     * title is shown.
     */
    private final boolean mShowGroupName;

    public LovelaceViewAdapter(Context context, boolean showGroupName) {
        this.context = context;
        mShowGroupName = showGroupName;
        entities = new ArrayList<>();
    }

    /**
     * Inflates type.layoutRes without attaching it to the parent, then calls the holder class's
     * (View) constructor reflectively. Any failure, such as a missing constructor or an inflation
     * error, is logged and yields null. The unchecked cast runs against LovelaceGroupViewHolder,
     * so a holder of another class throws ClassCastException here, outside the try;
     * onCreateViewHolder catches it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends LovelaceGroupViewHolder> T createViewHolder(LoveCardType type,
                                                                          LayoutInflater inflater, ViewGroup viewGroup) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "createViewHolder: type = " + type
                + " class = " + type.viewHolderClass.getSimpleName());
        AbstractViewHolder holder = null;
        try {
            View view = inflater.inflate(type.layoutRes, viewGroup, false);
            holder = type.viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            Log.e(TAG, "createViewHolder: exception = " + e.toString());
        }
        return (T) holder;
    }

    /**
     * Picks a row layout and holder class for one child entity from its EntityType and builds the
     * holder reflectively. Reflection failures are swallowed silently and return null, unlike
     * createViewHolder, which logs them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends AbstractViewHolder> T createEntityViewHolder(EntityType etype,
                                                                           LayoutInflater inflater, ViewGroup viewGroup) {
        Class<? extends AbstractViewHolder> viewHolderClass;
        // Default layout for the branches below that set only the holder class: SENSOR, VACUUM,
        // TIMER and BATTERY_ENTITY all inflate this sensor layout.
        int layoutRes = R.layout.view_sensor;
        switch (etype) {
            case GROUP:
                layoutRes = R.layout.view_child_group;
                viewHolderClass = GroupChildViewHolder.class;
                break;
            case CAMERA:
                layoutRes = R.layout.view_camera;
                viewHolderClass = CameraViewHolder.class;
                break;
            case CLIMATE:
                layoutRes = R.layout.view_climate;
                viewHolderClass = ClimateViewHolder.class;
                break;
            case COVER:
                layoutRes = R.layout.view_cover;
                viewHolderClass = CoverViewHolder.class;
                break;
            case INPUT_TEXT:
                layoutRes = R.layout.view_input_text;
                viewHolderClass = InputTextViewHolder.class;
                break;
            case INPUT_SELECT:
                layoutRes = R.layout.view_input_select;
                viewHolderClass = InputSelectViewHolder.class;
                break;
            // Media players are shown with the plain switch row, not a dedicated media layout.
            case MEDIA_PLAYER:
            case SWITCH:
                layoutRes = R.layout.view_switch;
                viewHolderClass = SwitchViewHolder.class;
                break;
            case BASE:
                layoutRes = R.layout.view_base;
                viewHolderClass = AbstractViewHolder.class;
                break;
            case SCENE:
                layoutRes = R.layout.view_scene;
                viewHolderClass = SceneViewHolder.class;
                break;
            case SENSOR:
            case VACUUM:
                viewHolderClass = SensorViewHolder.class;
                break;
            case TIMER:
                viewHolderClass = TimerViewHolder.class;
                break;
            case WEATHER:
            case DARK_SKY:
                layoutRes = R.layout.view_dark_sky;
                viewHolderClass = DarkSkyHolder.class;
                break;
            case INPUT_NUMBER:
                layoutRes = R.layout.view_input_number;
                viewHolderClass = InputNumberViewHolder.class;
                break;
            case SLIDER_ENTITY_ROW:
                layoutRes = R.layout.view_slider_entity_row;
                viewHolderClass = SliderEntityRowViewHolder.class;
                break;
            case BATTERY_ENTITY:
                viewHolderClass = BatteryEntityViewHolder.class;
                break;
            // Every EntityType not named above, for example LIGHT if the enum has it, falls back
            // to a plain text row.
            default:
                layoutRes = R.layout.view_text;
                viewHolderClass = TextViewHolder.class;
        }
        AbstractViewHolder holder = null;
        if (layoutRes != -1) {
            // Inflation sits outside the try, so an inflation error propagates to
            // ChildViewAdapter.onCreateViewHolder, which logs it and returns null.
            View view = inflater.inflate(layoutRes, viewGroup, false);
            try {
                holder = viewHolderClass.getConstructor(View.class).newInstance(view);
            } catch (Exception ignored) {
            }
        }
        return (T) holder;
    }


    /**
     * Turns the int from getItemViewType back into a LoveCardType. Here onBindViewHolder and
     * getItemViewType must agree on the same constants: a type value added in one place but not
     * the other falls to UNSUPPORTED.
     */
    @Override
    public LovelaceGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType);
        // Starting value for view type ints that no case below matches.
        LoveCardType type = LoveCardType.UNSUPPORTED;

        switch (viewType) {
            case DEFAULT:
                type = LoveCardType.DEFAULT;
                break;
            case GLANCE:
                type = LoveCardType.GLANCE;
                break;
            case PICTURE_GLANCE:
                type = LoveCardType.PICTURE_GLANCE;
                break;
            case PICTURE_ENTITY:
                type = LoveCardType.PICTURE_ENTITY;
                break;
            case MARKDOWN:
                type = LoveCardType.MARKDOWN;
                break;
            case GAUGE:
                type = LoveCardType.GAUGE;
                break;
            case IFRAME:
                type = LoveCardType.IFRAME;
                break;
            case MEDIA_CONTROL:
                type = LoveCardType.MEDIA_CONTROL;
                break;
            case ALARM_PANEL:
                type = LoveCardType.ALARM_PANEL;
                break;
            case LIGHT_PANEL:
                type = LoveCardType.LIGHT_PANEL;
                break;
            case SHOPPING_LIST:
                type = LoveCardType.SHOPPING_LIST;
                break;
            case ENTITY_BUTTON:
                type = LoveCardType.ENTITY_BUTTON;
                break;
            case HORIZONTAL_STACK:
                type = LoveCardType.HORIZONTAL_STACK;
                break;
            case SENSOR:
                type = LoveCardType.SENSOR;
                break;
            case THERMOSTAT:
                type = LoveCardType.THERMOSTAT;
                break;
            case CONDITIONAL:
                type = LoveCardType.CONDITIONAL;
                break;
            case PLANT_STATUS:
                type = LoveCardType.PLANT_STATUS;
                break;
            case PICTURE_ELEMENTS:
                type = LoveCardType.PICTURE_ELEMENTS;
                break;
            case WEATHER_FORECAST:
                type = LoveCardType.WEATHER_FORECAST;
                break;
            case PICTURE:
                type = LoveCardType.PICTURE;
                break;
            case MAP:
                type = LoveCardType.MAP;
                break;
            case UNSUPPORTED:
                type = LoveCardType.UNSUPPORTED;
                break;
            //Roku Card
            case ROKU_CARD:
                type = LoveCardType.ROKU_CARD;
                break;
            case HISTORY_GRAPH:
                type = LoveCardType.HISTORY_GRAPH;
                break;
            //Xiaomi Vacuum Card
            case XIAOMI_VACUUM:
                type = LoveCardType.XIAOMI_VACUUM;
                break;
            case LIGHT_ENTITY_CARD:
                type = LoveCardType.LIGHT_ENTITY_CARD;
                break;
            case BIG_NUMBER_CARD:
                type =LoveCardType.BIG_NUMBER_CARD;
                break;
            case BUTTON:
                type=LoveCardType.BUTTON;
                break;
            case ENTITY:
                type=LoveCardType.ENTITY;
                break;
        }
        // Catches the ClassCastException that createViewHolder can throw when an enum entry names
        // a holder that is not a LovelaceGroupViewHolder.
        LovelaceGroupViewHolder holder = null;
        try {
            holder = createViewHolder(type, LayoutInflater.from(context), viewGroup);
        } catch (Exception e) {
            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
        }
        if (holder == null) {
            Log.e(TAG, "onCreateViewHolder: null holder");
        } else {
            // Only cards with a nested list get the shared pool; card types with no childRecycler
            // are left alone.
            if (holder.childRecycler != null)
                holder.childRecycler.setRecycledViewPool(recycledViewPool);
        }
        return holder;
    }

    /**
     * Binds the card entity, then, for group holders, sends the children to the nested adapter
     * with the card type. Title visibility is set last. Every exception is caught and logged, so a
     * bad card leaves its holder unbound and never stops the list.
     */
    @Override
    public void onBindViewHolder(AbstractViewHolder holder, int position) {
        try {
            Entity cardEntity = entities.get(position).first;
            // An item whose card entity is null is skipped without binding, so the holder keeps
            // whatever the layout shows by default.
            if (cardEntity == null) {
                Log.e(TAG,"onBindViewHolder: null card entity");
                return;
            }
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: position = " + position
                    + " cardEntity = " + cardEntity.toString()
                    + " attributes = " + cardEntity.attributes.toString());
            holder.bind(entities.get(position).first);
            // Marks the holder as not recyclable, so RecyclerView will not put this card's view
            // back in the pool for another position.
            holder.setIsRecyclable(false);
            if (holder instanceof LovelaceGroupViewHolder) {
                LovelaceGroupViewHolder groupHolder = (LovelaceGroupViewHolder)holder;
                // Fallback when reading the attribute throws. If the attribute is just missing,
                // the cast value may be null, and updateChildren then treats it as "entities"
                // through its TextUtils.isEmpty check.
                String cardType = "entities";
                try {
                    cardType = (String) entities.get(position).first.attributes.get("lovelace_card_type");
                } catch (Exception exp) {
                    Log.e(TAG, "onBindViewHolder: failed to retrieve card type = " + exp.toString());
                }
                if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: cardType = " + cardType);
                if (groupHolder.adapter == null) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: do not have adapter");
                } else {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: have adapter");
                    // The card type decides how the children are laid out. For example,
                    // "plant-status" switches childRecycler to a horizontal LinearLayoutManager
                    // and builds plant rows, while "gauge" is treated as "entities".
                    groupHolder.adapter.updateChildren(groupHolder.childRecycler,
                            entities.get(position).second, cardType);
                }
                if (groupHolder.name == null) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: do have name textview");
                } else {
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: have name textview");
                        // Reads the title only after bind above, which is where the holder puts
                        // the text. Empty titles are always hidden, whatever mShowGroupName is.
                        if (TextUtils.isEmpty(groupHolder.name.getText())) {
                            groupHolder.name.setVisibility(View.GONE);
                        } else if ("Dark Sky".equals(groupHolder.name.getText().toString())) {
                            //Special case for Dark Sky
                            groupHolder.name.setVisibility(View.GONE);
                        } else {
                            // Non-empty titles other than "Dark Sky" follow the showGroupName flag
                            // from the constructor.
                            groupHolder.name.setVisibility(mShowGroupName ? View.VISIBLE : View.GONE);
                        }
                }
            }
        } catch (Exception exp) {
            Log.e(TAG,"onBindViewHolder: exception = " + exp.toString());
        }
    }

    /**
     * Maps the card's "lovelace_card_type" string to one of the int constants. For example,
     * "custom:roku-card" returns 22 (ROKU_CARD), which onCreateViewHolder turns into
     * LoveCardType.ROKU_CARD. Both "entity-button" and "button" resolve to cards that use the same
     * layout and holder class.
     */
    @Override
    public int getItemViewType(int position) {
        // Stays "" if reading the attribute throws. The switch then matches no case and the card
        // becomes UNSUPPORTED.
        String cardType = "";
        try {
            cardType = (String)entities.get(position).first
                    .attributes.get("lovelace_card_type");
        } catch (Exception exp) {
            Log.e(TAG, "getItemViewType: exception = " + exp.toString());
        }
        switch (cardType) {
            case "entities":
                return DEFAULT;
            case "glance":
                return GLANCE;
            case "picture-glance":
                return PICTURE_GLANCE;
            case "picture-entity":
                return PICTURE_ENTITY;
            case "markdown":
                return MARKDOWN;
            case "gauge":
                return GAUGE;
            case "iframe":
                return IFRAME;
            case "media-control":
                return MEDIA_CONTROL;
            case "alarm-panel":
                return ALARM_PANEL;
            case "light":
                return LIGHT_PANEL;
            case "shopping-list":
                return SHOPPING_LIST;
            case "entity-button":
                return ENTITY_BUTTON;
            case "horizontal-stack":
                return HORIZONTAL_STACK;
            case "sensor":
                return SENSOR;
            case "thermostat":
                return THERMOSTAT;
            case "plant-status":
                return PLANT_STATUS;
            case "picture-elements":
                return PICTURE_ELEMENTS;
            case "weather-forecast":
                return WEATHER_FORECAST;
            case "conditional":
                return CONDITIONAL;
            case "picture":
                return PICTURE;
            case "map":
                return MAP;
            case "custom:roku-card":
                return ROKU_CARD;
            case "history-graph":
                return HISTORY_GRAPH;
            case "custom:xiaomi-vacuum-card":
                return XIAOMI_VACUUM;
            case "custom:light-entity-card":
                return LIGHT_ENTITY_CARD;
            case "custom:bignumber-card":
                return BIG_NUMBER_CARD;
            case "button":
                return BUTTON;
            case "entity":
                return ENTITY;
        }
        // Any unlisted card type, including unknown "custom:" cards, is rendered by the
        // unsupported-card holder.
        return UNSUPPORTED;
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    /**
     * Forwards attach events so each holder can start its own work while it is on screen.
     */
    @Override
    public void onViewAttachedToWindow(AbstractViewHolder holder) {
        if (holder != null) {
            holder.onViewAttached();
        }
    }

    /**
     * Forwards the detach event to the holder, then removes the nested adapter from a group card's
     * child list, so its rows are dropped while the card is off screen.
     */
    @Override
    public void onViewDetachedFromWindow(AbstractViewHolder holder) {
        if (holder != null) {
            holder.onViewDetached();
        }
        if (holder instanceof LovelaceGroupViewHolder) {
            LovelaceGroupViewHolder groupHolder = (LovelaceGroupViewHolder) holder;
            if (groupHolder != null && groupHolder.childRecycler != null) {
                groupHolder.childRecycler.setAdapter(null);
            }
        }
    }

    /**
     * Builds cards for the view at index viewIdx from the groups JSON and the entity map, with
     * HassUtils writing into this adapter's own list. Nothing here catches exceptions, so
     * extraction errors reach the caller and the list is not redrawn.
     */
    public void updateEntities(int viewIdx,
                               Map<String, Entity> entities,
                               JSONObject groups) {
        HassUtils.extractLovelaceGroups(context,
                viewIdx,
                entities,
                this.entities,
                groups);
        // Redraws every card, because the extraction can change any number of items.
        notifyDataSetChanged();
    }

    public void onEntityUpdated(Entity entity) {
    }

    /**
     * Same value as getItemCount, offered to callers outside RecyclerView.
     */
    public int getNumberOfCards() {
        return entities.size();
    }

    /**
     * Builds cards from a Lovelace view JSON object, with HassUtils writing into this adapter's
     * list. Exceptions are logged here, and the list is redrawn anyway with whatever was
     * extracted.
     */
    public void updateEntities(JSONObject view,
                               Map<String, Entity> entities) {
        try {
            HassUtils.extractLovelaceEntities(context,
                    view,
                    entities,
                    this.entities,
                    null, null);
        } catch (Exception exp) {
            Log.e(TAG, "LVLC: extractGroups: exception = " + exp.toString());
        }
        notifyDataSetChanged();
    }


    /**
     * Nested adapter for the entities inside one card. updateChildren replaces the rows and sets a
     * display mode. In "entities" mode the rows use holders chosen per entity type; in the other
     * modes they use glance-style or plant holders. Before each bind, a row is refreshed from the
     * live entity.
     */
    public static class ChildViewAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        //A tag
        private static final String TAG = Utils.makeTAG(ChildViewAdapter.class);
        private final List<Entity> children;
        /**
         * Display mode shared by all rows of this adapter. updateChildren limits it to "entities",
         * "glance", "picture-glance" or "plant-status", and onCreateViewHolder reads it to pick
         * holders.
         */
        private String mParentType;

        public ChildViewAdapter() {
            children = new ArrayList<>();
            mParentType = "entities";
        }

        /**
         * Must run before rows are created, because onCreateViewHolder reads the mode set here.
         * The incoming list is copied into children instead of kept, so later changes to data do
         * not affect this adapter.
         */
        void updateChildren(RecyclerView recyclerView, List<Entity> data, String parentType) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateChildren: parentType = " + parentType);
            children.clear();
            children.addAll(data);
            // A null or empty parentType means the default "entities" mode.
            if (!TextUtils.isEmpty(parentType))
                mParentType = parentType;
            else
                mParentType = "entities";
            switch(mParentType) {
                case "glance":
                    mParentType = "glance";
                    break;
                case "entities":
                    break;
                case "picture-glance":
                case "plant-status":
                    // Horizontal strip layout for picture-glance and plant-status. No other mode
                    // sets a layout manager here, so those recyclers keep the one they already
                    // have.
                    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                            LinearLayoutManager.HORIZONTAL, false));
                    break;
                // Every other card type, for example "gauge" or "horizontal-stack", shows its
                // children as plain entity rows.
                default:
                    mParentType = "entities";
                    break;
            }
            notifyDataSetChanged();
        }

        /**
         * In "entities" mode, viewType is an EntityType ordinal from getItemViewType, and
         * createEntityViewHolder picks the row. In the other modes viewType is ignored, and every
         * row gets the same holder for the current mode.
         */
        @Override
        public AbstractViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            AbstractViewHolder holder = null;
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType
                    + " parentType = " + mParentType);
            if ("entities".equals(mParentType)) {
                try {
                    // An ordinal outside EntityType.values() throws
                    // ArrayIndexOutOfBoundsException. It is caught below, logged, and null is
                    // returned.
                    return createEntityViewHolder(EntityType.values()[viewType], LayoutInflater.from(viewGroup.getContext()),
                            viewGroup);
                } catch (Exception exp) {
                    Log.e(TAG, "onCreateViewHolder: exception = " + exp.toString());
                    return null;
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                switch(mParentType) {
                    case "plant-status": {
                        View v = inflater.inflate(R.layout.lovelace_view_plant_item, viewGroup, false);
                        try {
                            holder = new PlantViewHolder(v);
                        } catch (Exception exp) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + exp.toString());
                        }
                        break;
                    }
                    // Uses the same picture-glance layout and GlanceViewHolder as
                    // "picture-glance".
                    case "picture-entity": {
                        View v = inflater.inflate(R.layout.lovelace_view_picture_glance, viewGroup, false);
                        try {
                            holder = new GlanceViewHolder(v);
                        } catch (Exception exp) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + exp.toString());
                        }
                        break;
                    }
                    case "picture-glance": {
                        View v = inflater.inflate(R.layout.lovelace_view_picture_glance, viewGroup, false);
                        try {
                            holder = new GlanceViewHolder(v);
                        } catch (Exception exp) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + exp.toString());
                        }
                        break;
                    }
                    // Reached in "glance" mode, which gets the plain glance item layout.
                    default: {
                        View v = inflater.inflate(R.layout.lovelace_view_glance, viewGroup, false);
                        try {
                            holder = new GlanceViewHolder(v);
                        } catch(Exception exp) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + exp.toString());
                        }
                    }
                }
            }
            // Logs the mode and view type whenever no holder could be built, so the failing
            // combination can be traced.
            if (holder == null) {
                Log.e(TAG, "onCreateViewHolder: " + mParentType +
                        " viewtype = " + viewType);
            }
            return holder;
        }

        /**
         * Refreshes the child entity from the live entity state and binds it.
         */
        @Override
        public void onBindViewHolder(AbstractViewHolder holder, int i) {
            try
            {
                Entity entity = children.get(i);
                Entity _entity = null;
                // Looks up the live entity with the same id. If there is no service client or no
                // match, the stored child is bound unchanged.
                if (ServiceClient.getInstance(null) != null) {
                    _entity = ServiceClient.getInstance(null).getEntityById(entity.id);
                }
                if ((entity != null) && (_entity != null)) {
                    // Copies the live state first and then calls applyType, so the derived type
                    // reflects the new state.
                    entity.updateState(_entity.getCurrentState());
                    // Timestamps are copied only when the live value is non-empty, so a blank live
                    // field never erases a known time.
                    if (!TextUtils.isEmpty(_entity.last_changed))
                    {
                        entity.last_changed = _entity.last_changed;
                    }
                    if (!TextUtils.isEmpty(_entity.last_updated))
                    {
                        entity.last_updated = _entity.last_updated;
                    }
                    entity.applyType();
                    // Card-level "lovelace_name" and "lovelace_icon" attributes mark fields that
                    // the live attributes below must not overwrite.
                    boolean overrideName = entity.attributes.has("lovelace_name");
                    boolean overrideIcon = entity.attributes.has("lovelace_icon");
                    try {
                        JSONObject stockData = null;
                        if (_entity.attributes != null) {
                            stockData = _entity.attributes.toStockJson();
                            if (stockData != null)
                            {
                                // Merges each live stock attribute into the child, skipping "icon"
                                // when the icon is overridden, and "friendly_name" and "name" when
                                // the name is overridden. For example, a child with lovelace_name
                                // "Hall" keeps its card name even if the live friendly_name is
                                // "Hallway Lamp". A JSONException on one key skips only that key.
                                for (Iterator<String> it = stockData.keys(); it.hasNext(); ) {
                                    String key = it.next();
                                    try {
                                        if ((!overrideIcon || !"icon".equals(key))
                                                && (!overrideName || !("friendly_name".equals(key) || "name".equals(key))))
                                            entity.attributes.put(key, stockData.get(key));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception exp) {
                        Log.e(TAG,"onBindViewHolder: exception = " + exp.toString());
                    }
                    // Runs after the merge, so the default icon is chosen from the refreshed
                    // attributes.
                    HassUtils.applyDefaultIcon(entity);
                }
                if (entity != null) holder.bind(entity);
                // Pins each row holder, as the card adapter does, so it is never put in the shared
                // pool.
                holder.setIsRecyclable(false);
            } catch (Exception exp) {
                Log.e(TAG, "onBindViewHolder: exception = " + exp.toString());
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "getItemViewType: = " + children.get(position).toString());
            // The child's EntityType ordinal, which onCreateViewHolder turns back into an
            // EntityType in "entities" mode.
            return children.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public void onViewAttachedToWindow(AbstractViewHolder holder) {
            if (holder != null) {
                holder.onViewAttached();
            }
        }

        /**
         * Only forwards the detach to the row holder; unlike the card adapter, there is no nested
         * list to clear here.
         */
        @Override
        public void onViewDetachedFromWindow(AbstractViewHolder holder) {
            if (holder != null) {
                holder.onViewDetached();
            }
        }
    }
}
