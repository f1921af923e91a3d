package com.zenmedor.arielacore.api;

/**
 * Kind of view an entity is shown with, set from its domain by Entity.applyType(). Adapters use
 * ordinal() as the RecyclerView view type and turn it back with values()[viewType], so the order
 * only has to agree within one build of the app; it never leaves the process.
 */
public enum EntityType {
    /**
     * A freshly built entity, before applyType() runs.
     */
    BASE,
    /**
     * Any domain without a view of its own: the state is shown as text.
     */
    TEXT,
    SENSOR,
    SWITCH,
    SCENE,
    GROUP,
    MEDIA_PLAYER,
    CAMERA,
    TIMER,
    INPUT_NUMBER,
    INPUT_SELECT,
    INPUT_TEXT,
    CLIMATE,
    COVER,
    SLIDER_ENTITY_ROW,
    VACUUM,
    BATTERY_ENTITY,
    WEATHER,
    DARK_SKY
}
