/*
 * Event names and keys shared across the SDK, each constant holding its own name as its value. The
 * AD_EVENT_ group names stages of an ad's life, such as loaded, displayed, clicked, completed and
 * failed. The other constants name fields used with those events, such as the ad id and type,
 * destination, elapsed time and URLs, along with keys used by web view and page handling.
 */
package com.dralatec.traceback.attribution;

/**
 * The SDK's shared event and key names. Their text is hidden in the SDK; each stands here as its own name.
 */
public final class StringTable {
    /**
     * Because each value equals its name, StringTable.AD_ID.equals("AD_ID") is true; renaming a
     * constant without editing its string leaves the old value in place.
     */
    public static final String ADVERTISER_ID = "ADVERTISER_ID";
    public static final String ADVERTISER_ID_TYPE = "ADVERTISER_ID_TYPE";
    /**
     * The AD_EVENT_ entries are kept in alphabetical order; a new one needs its own distinct
     * string, or two events would share a key.
     */
    public static final String AD_EVENT_CANCELLED = "AD_EVENT_CANCELLED";
    public static final String AD_EVENT_CLICKED = "AD_EVENT_CLICKED";
    public static final String AD_EVENT_COMPLETED = "AD_EVENT_COMPLETED";
    public static final String AD_EVENT_DISMISSED = "AD_EVENT_DISMISSED";
    public static final String AD_EVENT_DISPLAYED = "AD_EVENT_DISPLAYED";
    public static final String AD_EVENT_ENDED = "AD_EVENT_ENDED";
    public static final String AD_EVENT_ERROR = "AD_EVENT_ERROR";
    public static final String AD_EVENT_EXPIRED = "AD_EVENT_EXPIRED";
    public static final String AD_EVENT_FAILED = "AD_EVENT_FAILED";
    public static final String AD_EVENT_FINISHED = "AD_EVENT_FINISHED";
    public static final String AD_EVENT_IMPRESSION = "AD_EVENT_IMPRESSION";
    public static final String AD_EVENT_LOADED = "AD_EVENT_LOADED";
    public static final String AD_EVENT_LOAD_FAILED = "AD_EVENT_LOAD_FAILED";
    public static final String AD_EVENT_MUTED = "AD_EVENT_MUTED";
    public static final String AD_EVENT_PAUSED = "AD_EVENT_PAUSED";
    public static final String AD_EVENT_PREPARED = "AD_EVENT_PREPARED";
    public static final String AD_EVENT_REFRESHED = "AD_EVENT_REFRESHED";
    public static final String AD_EVENT_RELOADED = "AD_EVENT_RELOADED";
    public static final String AD_EVENT_RESET = "AD_EVENT_RESET";
    public static final String AD_EVENT_RESUMED = "AD_EVENT_RESUMED";
    public static final String AD_EVENT_SKIPPABLE = "AD_EVENT_SKIPPABLE";
    public static final String AD_EVENT_SKIPPED = "AD_EVENT_SKIPPED";
    public static final String AD_EVENT_STARTED = "AD_EVENT_STARTED";
    public static final String AD_EVENT_TIMEOUT = "AD_EVENT_TIMEOUT";
    public static final String AD_EVENT_UNMUTED = "AD_EVENT_UNMUTED";
    public static final String AD_EVENT_VIEWED = "AD_EVENT_VIEWED";
    /**
     * All values are distinct, so any of these used together as keys in one JSONObject or map
     * never overwrite each other.
     */
    public static final String AD_ID = "AD_ID";
    public static final String AD_TYPE = "AD_TYPE";
    public static final String AUTO_DISPLAY = "AUTO_DISPLAY";
    public static final String DESTINATION_PACKAGE = "DESTINATION_PACKAGE";
    public static final String DESTINATION_URL = "DESTINATION_URL";
    public static final String ELAPSED_TIME = "ELAPSED_TIME";
    public static final String EXTRA_ARG_PREFIX = "EXTRA_ARG_PREFIX";
    public static final String EXTRA_JSON_KEY = "EXTRA_JSON_KEY";
    public static final String IS_RELOAD = "IS_RELOAD";
    public static final String IS_REPEAT = "IS_REPEAT";
    public static final String NETWORK_NAME = "NETWORK_NAME";
    public static final String PRIMARY_URL = "PRIMARY_URL";
    public static final String SECONDARY_URL = "SECONDARY_URL";
    public static final String SILENT = "SILENT";
    public static final String TIMESTAMP = "TIMESTAMP";
    /**
     * The lower camel case names follow the same rule, for example urlKey holds "urlKey".
     */
    public static final String async = "async";
    public static final String chromeEventType = "chromeEventType";
    public static final String encodedText20 = "encodedText20";
    public static final String encodedText21 = "encodedText21";
    public static final String encodedText22 = "encodedText22";
    public static final String encodedText24 = "encodedText24";
    public static final String encodedText36 = "encodedText36";
    public static final String encodedText38 = "encodedText38";
    public static final String encodedText42 = "encodedText42";
    public static final String encodedText49 = "encodedText49";
    public static final String encodedText50 = "encodedText50";
    public static final String eventKey = "eventKey";
    public static final String eventTypeKey = "eventTypeKey";
    public static final String internalParamKey = "internalParamKey";
    public static final String localEventName = "localEventName";
    public static final String mainFrameKey = "mainFrameKey";
    public static final String originalUrlKey = "originalUrlKey";
    public static final String pageEventKey = "pageEventKey";
    public static final String typeKey = "typeKey";
    public static final String urlKey = "urlKey";
    public static final String windowAttachedKey = "windowAttachedKey";

    /**
     * The private constructor keeps the table from being created; only its static fields are used.
     */
    private StringTable() {
    }
}
