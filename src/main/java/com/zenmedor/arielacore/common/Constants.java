/*
 * Collects the fixed strings the app shares: names for stored settings, JSON field names and
 * message types, intent actions and extras, and package names of companion apps, plus a few
 * integer codes. Every member is a public static final constant, so callers read them without any
 * instance or call order. A lookup matches on the string value, never the Java name, so renaming a
 * field is harmless while editing a value points every user of it at a different key.
 */
package com.zenmedor.arielacore.common;

/**
 * Holds only constants and is never mutated. Java inlines these compile-time values into the
 * classes that use them, so a changed value takes effect only in code compiled against it.
 */
public class Constants {

    /**
     * Setting keys mix the prefixes setting_, settings_ and ha_ with all-caps names, with no rule
     * between them. Copy each value exactly, since setting_x and settings_x are different strings.
     */
    public static final String SETTINGS_PHONE_NAME = "setting_phone_name";
    public static final String SETTING_USE_INTERNAL_IP = "settings_use_internal_ip";
    public static final String SETTING_INTERNAL_SERVER_IP = "setting_server_internal_ip";
    public static final String SETTING_EXTERNAL_SERVER_IP = "setting_server_external_ip";
    public static final String SETTING_KEEP_SCREEN_ON = "setting_keepscreenon";
    public static final String SETTING_FULLSCREEN_MODE = "setting_fullscreenmode";
    public static final String SETTING_WEBUI_ENABLED = "settings_webui";
    public static final String SETTING_THEME = "setting_theme";
    public static final String SETTING_BOOT_STARTAPP = "settings_start_boot";
    public static final String SETTING_UPDATE_STARTAPP = "settings_start_update";
    public static final String SETTING_KEEP_MQTT_ALIVE = "setting_keep_mqtt_alive";
    public static final String SETTING_DEVICETRACK = "setting_device_tracker";
    public static final String SETTING_TRACKER_PERIOD = "setting_tracker_time";
    public static final String SETTING_TRACKER_PRIORITY = "setting_tracker_priority";
    public static final String SETTING_TRACKER_POSITION = "setting_tracker_position";
    public static final String SETTING_TRACKER_TYPE = "setting_tracker_type";
    public static final String SETTING_DEBUGMODE = "setting_debug_mode";
    public static final String SETTING_SETTINGS_PASSWORD = "setting_settings_password";
    /**
     * The value ends in quick_settings_webui although the field name speaks of a button, so any
     * code that uses the raw string must use the value as written.
     */
    public static final String SETTING_QUICK_SETTING_BUTTON = "settings_quick_settings_webui";
    public static final String SETTING_HOME_ZONE_NETWORKS = "ha_home_zone_networks";
    public static final String SETTING_HOME_IP_ZONE_NETWORKS = "ha_home_ip_zone_networks";

    /**
     * Server access keys start here. Note that the value of SETTING_SERVER_TOKEN_ACCESS begins
     * with has_ rather than ha_, and a lookup by string must spell it that way.
     */
    public static final String SETTING_SERVER_PASSWORD_KEY = "ha_server_password_key";
    public static final String SETTING_KEY_ADS_ENABLED = "key_ads_enabled";
    public static final String SETTING_SERVER_TEMPORARY_KEY = "ha_server_temporary_key";
    public static final String SETTING_KEY_MOBILE_APP = "setting_key_mobile_app_saved";
    /**
     * The four unit keys use their own upper-case field names as values, so
     * SETTING_KEY_UNIT_TEMPERATURE looks up the string SETTING_KEY_UNIT_TEMPERATURE.
     */
    public static final String SETTING_KEY_UNIT_TEMPERATURE = "SETTING_KEY_UNIT_TEMPERATURE";
    public static final String SETTING_KEY_UNIT_MASS = "SETTING_KEY_UNIT_MASS";
    public static final String SETTING_KEY_UNIT_LENGTH = "SETTING_KEY_UNIT_LENGTH";
    public static final String SETTING_KEY_UNIT_VOLUME = "SETTING_KEY_UNIT_VOLUME";

    public static final String SETTING_APP_LANGUAGE = "setting_app_language";
    public static final String SETTING_ARIELA_REWARD_TIME = "ariela_reward_time";
    public static final String SETTING_QUICK_LAUNCH_ITEMS = "setting_app_quick_launch_items";
    public static final String SETTING_QUICK_LAUNCH_LOCK_SCREEN = "setting_app_quick_launch_lock_screen";
    public static final String SETTING_ANDROID_WEAR_LAUNCH_ITEMS = "setting_app_android_wear_launch_items";
    public static final String SETTING_COLUMNS_NUMBER = "setting_cards_columns";
    public static final String SETTING_PUSH_NOTIFICATION_LIGHT = "setting_notification_enable_lights";
    public static final String SETTING_PUSH_NOTIFICATION_VIBRATE = "setting_notification_enable_vibrate";
    public static final String SETTING_ALLOW_BACKGROUND_RUNNING = "setting_allow_ariela_background";
    public static final String SETTING_VIBRATE_UI_CONTROLS = "settings_vibrate_ui_controls";
    public static final String SETTING_UI_SCROLL_TEXT = "setting_scrolllongtext";
    public static final String SETTING_SERVER_KEY_EXTERNAL = "ha_server_external_key";
    public static final String SETTING_SERVER_KEY = "ha_server_key";
    public static final String SETTING_SERVER_IP_ADDRESS_EXTERNAL_KEY = "ha_server_ip_address_external_key";
    public static final String SETTING_SERVER_TOKEN_ACCESS = "has_server_token_access";
    public static final String SETTING_DEVICE_TRACKER_SEE = "setting_device_tracker_see";
    public static final String SETTING_DEVICE_TRACKER_MOBILE_APP = "setting_device_tracker_mobile_app";
    public static final String SETTING_DEVICE_TRACKER_ACCURACY = "setting_device_tracker_accuracy";
    public static final String SETTING_DEVICE_TRACKER_DISTANCE = "setting_device_tracker_distance";

    public static final String SETTING_SWIPE_WEBUI_TABS = "settings_swipe_webui";
    public static final String SETTING_SCROLL_REFRESH_WEBUI = "settings_scroll_refresh_webui";
    /**
     * The mobile app id, secret, cloud hook URL and remote UI URL each get their own key rather
     * than one combined value.
     */
    public static final String SETTING_KEY_MOBILE_APP_ID = "setting_key_mobile_app_id";
    public static final String SETTING_KEY_MOBILE_APP_SECRET = "setting_key_mobile_app_secret";
    public static final String SETTING_KEY_MOBILE_APP_CLOUDHOOK_URL = "setting_key_mobile_app_cloudhook_url";
    public static final String SETTING_KEY_MOBILE_APP_REMOTE_UI_URL = "setting_key_mobile_app_remote_ui_url";
    public static final String SETTING_KEY_HA_VERSION = "SETTING_KEY_HA_VERSION";
    public static final String SETTING_KEY_HAS_API_COMPONENT = "SETTING_KEY_HAS_API_COMPONENT";
    public static final String SETTING_KEY_HAS_SHOPPING_LIST = "SETTING_KEY_HAS_SHOPPING_LIST";
    public static final String SETTING_TABS_BOTTOM = "settings_show_tabs_bottom";
    public static final String SETTING_IGNORE_WIFI_ZONES = "setting_device_tracker_ignore_wifi";
    public static final String SETTING_MQTT_CLIENT = "setting_mqtt_client";

    public static final String SETTING_MQTT_ENABLED = "setting_mqtt_enabled";
    public static final String SETTING_MQTT_LOCAL_ADDRESS = "setting_mqtt_local_address";
    public static final String SETTING_MQTT_EXTERNAL_ADDRESS = "setting_mqtt_external_address";
    public static final String SETTING_MQTT_USERNAME = "setting_mqtt_username";
    public static final String SETTING_MQTT_PASSWORD = "setting_mqtt_password";
    /**
     * Like the unit keys, these two step counter keys store their field names as their values.
     */
    public static final String SETTING_STEP_COUNTER_RESET_TIME = "SETTING_STEP_COUNTER_RESET_TIME";
    public static final String SETTING_STEP_COUNTER_RESET_VALUE = "SETTING_STEP_COUNTER_RESET_VALUE";

    public static final String SETTING_NOTIFICATION_ENTITIES = "setting_notification_entities";
    public static final String SETTING_NOTIFICATION_ENTITY_VALUE = "setting_notification_entity_value";

    public static final String SETTING_WEBUI_STARTUP_PAGE = "setting_webui_startup_page";
    public static final String SETTING_USER_NAME = "setting_user_name";
    public static final String SETTING_USER_ID = "setting_user_id";

    public static final String SETTING_RENDER_UNSUPPORTED_CARDS = "settings_render_unsupported_cards";
    public static final String SETTING_DEFAULT_DASHBOARD = "setting_default_dashboard";
    public static final String SETTING_ACTIVE_DASHBOARD = "setting_active_dashboard";
    public static final String SETTING_ACTIVE_MAIN_SENSORS = "setting_active_main_sensors";
    public static final String SETTING_ACTIVE_MOBILE_APP_SENSORS = "setting_active_mobile_app_sensors";
    public static final String SETTING_ACTIVE_MQTT_SENSORS = "setting_active_mqtt_sensors";
    public static final String SETTING_HORIZONTAL_STACK_ITEMS = "settings_horizontal_card_items";
    /**
     * DEFAULT_VIEW has no setting prefix even though it sits among the dashboard keys; its value
     * is just default_view.
     */
    public static final String DEFAULT_VIEW = "default_view";
    public static final String SETTING_VPN_CONNECTION_MODE = "settings_vpn_connection";

    public static final String SETTING_MQTT_RETAIN = "setting_mqtt_retain";
    public static final String SETTING_MQTT_DISCOVERY = "setting_mqtt_discovery";
    public static final String SETTING_MQTT_DISCOVERY_KEY = "setting_mqtt_discovery_key";

    /**
     * LovelaceDashboards in HassRequests passes this as the constructor argument of its
     * HassRequest superclass, so changing it changes what every such request is built with.
     */
    public static final String EMPTY_STRING = "";

    public static final String SETTING_KEY_PCKS_CERTIFICATE = "setting_key_pcks_certificate";
    public static final String SETTING_KEY_CERTIFICATE_PASSWORD = "setting_key_certificate_password";
    public static final String SETTING_SERVER_WIFI_NETWORK_KEY = "server_wifi_network_key";
    public static final String SETTING_SOCKET_CONNECT_TIMEOUT = "setting_server_connect_timeout";
    public static final String SETTING_SOCKET_READ_TIMEOUT = "setting_server_read_timeout";
    public static final String SETTING_KEY_HOME_AP_CONNECTION = "setting_use_internal_ip_home_ap";
    public static final String SETTING_RTSP_CAMERA_ENABLED = "setting_rtsp_camera_enabled";
    public static final String SETTING_RTSP_STREAM_SOURCE = "setting_rtsp_streaming_source";
    public static final String SETTING_RTSP_COMPRESSION_QUALITY = "setting_compression_quality";
    public static final String SETTING_RTSP_STREAM_PORT = "setting_streaming_port";
    public static final String SETTING_RTSP_STREAM_RESOLUTION = "setting_rtsp_streaming_resolution";
    public static final String SETTING_RTSP_FLASH_ENABLED = "setting_rtsp_camera_flash_enabled";
    public static final String SETTING_AUTORECONNECT = "settings_autoreconnect";
    public static final String SETTING_MQTT_CAMERA_RESOLUTION = "settings_mqtt_camera_resolution";
    public static final String SETTING_MOBILE_APP_PUSH_NOTIFICATIONS = "setting_mobile_app_firebase_enable";
    public static final String SETTING_HA_SERVERS = "setting_home_assistant_servers";

    /**
     * These are short words used as values rather than setting keys. HOME_STR is the bare word
     * home, while HOME_ENTITY below is the full id zone.home, so the two are not interchangeable.
     */
    public static final String EVENT_STR = "event";
    public static final String LONGITUDE_STR = "longitude";
    public static final String LATITUDE_STR = "latitude";
    public static final String HOME_STR = "home";
    /**
     * The NFC action is namespaced under the package name, and EXTRA_NFC_TAG names the extra that
     * travels with that action.
     */
    public static final String ACTION_NFC_TAG_READ = "com.zenmedor.arielacore.nfc.tagread";
    public static final String EXTRA_NFC_TAG = "extra_nfc_tag";

    public static final String SETTING_FORCE_VERTICAL = "settings_force_vertical";

    // Common
    public static final String TYPE_STR = "type";
    /**
     * These name the type and result fields and four distinct auth message types, each a separate
     * string value.
     */
    public static final String RESULT_STR = "result";
    public static final String AUTH_OK_STR = "auth_ok";
    public static final String AUTH_REQUIRED_STR = "auth_required";
    public static final String AUTH_FAILED_STR = "auth_failed";
    public static final String AUTH_INVALID_STR = "auth_invalid";
    public static final String HOME_ENTITY = "zone.home";
    public static final String NOT_HOME_STR = "not_home";
    /**
     * Authentication progress is three ordered ints: 0 not authenticated, 1 authenticating, 2
     * authenticated. Any state above 0 therefore means a login has at least begun.
     */
    public static final int AUTH_STATE_NOT_AUTHENTICATED = 0;
    public static final int AUTH_STATE_AUTHENTICATING = 1;
    public static final int AUTH_STATE_AUTHENTICATED = 2;
    /**
     * The failure reason shares the value 1 with AUTH_STATE_AUTHENTICATING, so a failure reason
     * and an auth state cannot be told apart if kept in one field or compared with each other.
     */
    public static final int FAILURE_REASON_WRONG_PASSWORD = 1;

    /*
    Strings for JSON
     */
    public static final String JSON_ATTRIBUTES_TOPIC = "json_attributes_topic";

    /*
        Intent extras for passing item data
     */
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    /**
     * The sender and the receiver of an intent must both use the same constant for an extra to be
     * found. Note that EXTRA_IMAGE_LINK's value says url, and EXTRA_TEXT_SIZE's value carries an
     * item_ infix.
     */
    public static final String EXTRA_ITEM_NAME = "extra_item_name";
    public static final String EXTRA_ITEM_VALUE = "extra_item_value";
    public static final String EXTRA_TEXT_SIZE = "extra_item_text_size";
    public static final String EXTRA_IMAGE_LINK = "extra_image_url";
    public static final String EXTRA_IMAGE_NAME = "extra_image_name";

    /*
        Home Assistant discovery key constants
     */
    public static final String DISCOVERY_HOMEASSISTANT = "homeassistant";

    /*
        Package names of the companion apps
     */
    public static final String ARIELA_DEBUG_PACKAGE = "com.zenmedor.arieladebug";
    public static final String ARIELA_WEAR_PACKAGE = "com.zenmedor.arielawear";


}
