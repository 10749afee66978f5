/*
 * Holds the shared string keys, numeric codes and time spans that the rest of the program matches
 * on, plus one mutable foreground flag. The string values act as table and field names, JSON keys,
 * bundle and event keys and analytics labels, so two pieces of code only agree when both use the
 * same constant. Changing a value changes every key built from it. The integer groups reuse the
 * same small numbers, so a value only has meaning inside its own group.
 */
package com.elnovik.utilities;

public class Constants {
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Sentinel -1 for an unset number; PERSPECTIVE_DISABLED has the same value.
     */
    public static final int DEFAULT = -1;
    public static final String ERROR = "error";
    /**
     * Field names are compared exactly as written, case included, so camelCase values such as
     * clusterID and itemIDs must not be altered.
     */
    public static final String FIELD_CLUSTER_ID = "clusterID";
    public static final String FIELD_CLUSTER_MAX_ITEM = "maxItemsCount";
    public static final String FIELD_CLUSTER_PROMINENCE = "prominence";
    /**
     * Positional field names "_1" and "_2" kept beside TABLE_NAME_FILED_UNDER; their text is the
     * stored key, so renaming them changes which keys are read.
     */
    public static final String FIELD_FILED_UNDER_NAME = "_1";
    public static final String FIELD_FILED_UNDER_VALUE = "_2";
    public static final String TABLE_NAME_CLUSTER = "cluster";
    public static final String TABLE_NAME_ITEMS = "items";
    public static final String TABLE_NAME_FILED_UNDER = "filedUnder";
    public static final String FIELD_ITEM_ID = "itemID";
    public static final String FIELD_ITEM_IDs = "itemIDs";
    public static final String FIELD_ITEM_TITLE = "title";
    public static final String FIELD_ITEM_IMAGE_URL = "imageURL";
    public static final String FIELD_ITEM_PREVIEW_TEXT = "previewText";
    public static final String FIELD_ITEM_POSITION = "position";
    public static final String FIELD_ITEM_HAS_READ = "hasRead";
    public static final String FIELD_ITEM_PUBLICATION_DATE = "publicationDate";
    public static final String FIELD_ITEM_ASSOCIATED_SOURCE = "associatedSource";
    public static final String FIELD_ITEM_URI = "uri";

    /**
     * Special unicode characters
     */
    public static final char LRM = '\u200E';
    /**
     * These code points are Unicode bidirectional formatting characters: two zero-width marks, and
     * an embedding pair whose opening LRE or RLE is closed by PDF.
     */
    public static final char PDF = '\u202C';
    public static final char LRE = '\u202A';
    public static final char RLE = '\u202B';
    public static final char RLM = '\u200F';
    /**
     * String forms of the two marks, built once at class load so they can be joined to text by
     * plain concatenation.
     */
    public static final String RLM_STRING = Character.toString(RLM);
    public static final String LRM_STRING = Character.toString(LRM);

    /**
     * Intent codes
     */
    public static final int SEND_FEEDBACK_INTENT = 100;
    /**
     * Request codes 100 and 101 differ from ACTIVITY_REQ_CODE 1 and ITEMVIEW_REQ_CODE 4, so
     * results can be told apart by code alone.
     */
    public static final int SUGGEST_SOURCE_INTENT = 101;

    /**
     * Widget data keys
     */
    public static final String WIDGET_DATA_ALL_NEWS = "widget_data_all_news";
    public static final String WIDGET_DATA_MY_TOPICS = "widget_data_my_topics";

    public static final String EXTRA_OPEN_DRAWER = "open_drawer";

    /**
     * Events constants
     */
    public static final String EVENT_FROM_DRAWER = "event_from_drawer";
    public static final String SELECT_NAV_ITEM = "select_nav";
    public static final String EVENT_LIST_MODE_CHANGED = "event_list_mode";
    /**
     * Event keys mix casing styles, and matching is by exact string, so each must be used as
     * written.
     */
    public static final String EVENT_INTERSTITIAL_LOADER_CHANGE = "EVENT_INTERSTITIAL_LOADER_CHANGE";
    public static final String EVENT_LANGUAGE_CHANGED = "event_language_changed";
    /**
     * Nav Item constants
     */
    public static final int NAV_ITEM_NOTIFICATIONS = 2;
    public static final int NAV_ITEM_MY_TOPICS = 3;
    public static final String FONT_INCREASE = "font_increase";
    public static final String EVENT_FONT_SIZE_CHANGED = "event_font";
    public static final String EVENT_TOPICS_CHANGED = "event_topics_changed";
    public static final int ACTIVITY_REQ_CODE = 1;
    public static final int ACTIVITY_RES_CODE = 2;
    public static final String SELECTED_TOPIC = "selected_topic";
    /**
     * These are discrete codes, not bit flags: BLOCK | READ_LATER is 1 | 2 = 3, which equals
     * FAVOURITE_AND_READ_LATER, while BLOCK_AND_READ_LATER is 4. Combined states must therefore be
     * tested with equality.
     */
    public static final int FAVOURITE = 0;
    public static final int READ_LATER = 2;
    public static final int FAVOURITE_AND_READ_LATER = 3;
    public static final String EVENT_IAB_AD_REMOVAL_PURCHASED = "EVENT_AD_REMOVAL_PURCHASED";
    public static final int BOTH_ACTIVATED = 203;
    public static final int ITEMVIEW_REQ_CODE = 4;
    public static final String MAIL_TO = "mailto:support@apphost.example";
    public static final String EVENT_REMOVE_GROW_ITEM = "event_remove_gi";
    public static final String EVENT_READ_ITEM_CHANGED = "EVENT_READ_ITEM_CHANGED";
    public static final int GENERAL_KEY_EVENTS_ACTIVATED = 201;
    public static final int FAV_TOPICS_ACTIVATED = 202;
    public static final String EVENT_COMMENT_COUNT_CHANGED = "event_cmt_cnt";
    public static final String ABOUT_US_URL = "http://www.apphost.example";
    public static final String SELECTED_PERSPECTIVE = "selected_perspective";
    public static final String EVENT_BLOCK = "event_block";
    public static final String EVENT_BLOCK_SOURCE = "blocked_source";
    public static final String EVENT_BLOCK_TOPIC = "topic_block";
    public static final String EVENT_UNBLOCK_SOURCE = "unblock_source";
    public static final String EVENT_SOURCES_CHANGED = "event_sources_changed";
    public static final String SESSION_ID = "session_id";
    /**
     * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
     */
    public static final long SESSION_TIME = 3 * 60 * 60 * 1000;
    /**
     * Analytics labels whose spaces and capitals are part of the value.
     */
    public static final String FLURRY_TYPE = "Type";
    public static final String FLURRY_POS = "Position";
    public static final String FLURRY_NETWORK_NAME = "Ad network name";
    public static final String FLURRY_PLACEMENT_ID = "placement id";
    public static final String FLURRY_DFP_REQ = "Ad request";
    public static final String FLURRY_AD_IMP = "Ad impression";
    public static final String FLURRY_WIDGET_APP_LAUNCH = "Launched from widget";
    public static final String FLURRY_WIDGET_ENABLED = "Widget is enabled";
    /**
     * Image layout codes run from 1 to 4, and list modes are 0 and 1; MODE_EXPANDED shares 0 with
     * FAVOURITE and PERSPECTIVE_LATEST.
     */
    public static final int NO_IMAGE = 1;
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
    public static final int VIDEO = 4;
    public static final int MODE_EXPANDED = 0;
    public static final int MODE_COLLAPSED = 1;
    public static final int BLOCK = 1;
    /**
     * Perspective values in hours: PERSPECTIVE_LATEST is 0, PERSPECTIVE_DAY is 24 and
     * PERSPECTIVE_WEEK is 24 * 7 = 168, which is 168 * HOUR_MILLIS = 604,800,000 ms. The value -1
     * marks disabled.
     */
    public static final int PERSPECTIVE_WEEK = 24 * 7;
    public static final int PERSPECTIVE_DISABLED = -1;
    public static final int PERSPECTIVE_DAY = 24;
    public static final int PERSPECTIVE_LATEST = 0;
    public static final int BLOCK_AND_READ_LATER = 4;
    public static final String FROM_WIDGET = "from_widget";
    public static final String GROW_ITEM_TYPE = "grow_item_type";
    public static final int GROW_ITEM = 2;
    public static final int GROW_ITEM_COLLAPSED = 3;
    public static final String EVENT_IAB_TRIAL_STARTED = "EVENT_IAB_TRIAL_STARTED";
    public static final String FLURRY_SOURCE_UNBLOCKED = "Source unblocked";
    public static final String FLURRY_SOURCE_BLOCKED = "Source blocked";
    public static final String BUNDLE_FIRST_LOAD = "bundle_first_load";
    public static final String BUNDLE_IMG_URL = "bundle_img_url";
    public static final String BUNDLE_COMMENT_CLUSTER_ID = "bundle_comment_cluster_id";
    public static final String BUNDLE_COMMENT_ITEM_ID = "bundle_comment_item_id";
    public static final String BUNDLE_COMMENT_ID = "bundle_comment_id";
    public static final String BUNDLE_RELATED_ITEM_ID = "bundle_rel_item_id";
    public static final String BUNDLE_IMG_TYPE = "bundle_img_type";
    public static final String FLURRY_FILLED = "Filled";
    /**
     * Each product is evaluated in int and then widened to long. The largest, DAY_MILLIS =
     * 86,400,000, stays below the int limit of 2,147,483,647, so none of them overflow.
     */
    public final static long MINUTE_MILLIS = 60 * 1000;
    public final static long SECOND_MILLIS = 1000;
    public final static long HOUR_MILLIS = 60 * 60 * 1000;
    public final static long DAY_MILLIS = 24 * 60 * 60 * 1000;
    public static final String BUNDLE_IS_VIDEO = "bundle_key_is_video";
    public static final String BUNDLE_PREVIEW_TEXT = "bundle_pre_text";
    public static final String JSON_KEY_CLUSTERS = "clusters";
    public static final String JSON_KEY_MORE_IMAGES = "moreImageNames";
    public static final String JSON_KEY_RELATED_ITEMS = "relatedItems";
    public static final String JSON_KEY_THUMBNAIL_URL = "thumbnailUrl";
    public static final String BUNDLE_MAX_RESULTS = "bundle_max_results";
    public static final String BUNDLE_DONE_LOADING = "bundle_done_loading";
    public static final String BUNDLE_TOTAL_FETCHED_FILTERED = "bundle_total_fetched_filtered";
    public static final String BUNDLE_TOTAL_FETCHED = "bundle_total_fetched";
    public static final String BUNDLE_SETTINGS_TAB = "bundle_settings_tab";
    public static final String BUNDLE_IDS = "bundle_key_id";
    public static final String BUNDLE_ITEM_INDEX = "bundle_index";
    /**
     * The only non-final field: a process-wide flag that starts false. Any code can set it, and
     * every reader sees the one shared value.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;
    public static final String BUNDLE_SEARCH_RESULT = "bundle_key_search_result";
    public static final String BUNDLE_CLUSTER_ID = "bundle_cluster_id";
    public static final String BUNDLE_SHOWING_CLUSTER = "bundle_showing_cluster";
    public static final String BUNDLE_SHOWING_WEBVIEW = "bundle_showing_webview";
    public static final String ITEM_URL = "item_url";
}
