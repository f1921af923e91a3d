/*
 * Holds shared string constants: keys whose values start with extra_, the presence words home and
 * not_home, placeholders for unknown text and an unknown SSID, an empty string, a list of entity
 * domains named as toggleable, a provider name and an ad id.
 */
package com.zenmedor.ariela.common;

public class Constants {
    public static final String UNKNOWN_SSID_TEXT = "<unknown ssid>";
    public static final String HOME_STR = "home";
    public static final String NOT_HOME_STR = "not_home";
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_ENTITY_ID = "extra_entity_id";
    public static final String EXTRA_ITEM_VALUE = "extra_item_value";
    public static final String EXTRA_ITEM_NAME = "extra_item_name";
    public static final String EXTRA_IMAGE_NAME = "extra_image_name";
    /**
     * The key's value is "extra_image_url".
     */
    public static final String EXTRA_IMAGE_LINK = "extra_image_url";
    public static final String EXTRA_FRAGMENT_ID = "extra_fragment_id";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_TEXT_SIZE = "extra_item_text_size";
    public static final String UNKNOWN_TEXT = "unknown";
    public static final String EMPTY_STRING = "";
    /**
     * Order matters only to code that indexes the array; there are five entries.
     */
    public static final String[] DOMAINS_TOGGLE = { "fan", "input_boolean", "light", "switch", "group" };
    public static final String DARK_SKY = "Dark Sky";
    public static final String ADMOB_AD_ID = "ca-app-pub-0000000000000000~0000000000";
}
