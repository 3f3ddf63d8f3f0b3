package com.dralatec.traceback.attribution;

/**
 * The URL parameters that {@link UrlUtils} tracks. Their text is hidden in the SDK; each stands here as its
 * own name.
 */
public final class TrackingKeys {
    public static final String ENCODED_QUERY_PARAM = "ENCODED_QUERY_PARAM";
    public static final String JSON_PARENT_PARAM = "JSON_PARENT_PARAM";
    public static final String TRACKED_PARAM_1 = "TRACKED_PARAM_1";
    public static final String TRACKED_PARAM_2 = "TRACKED_PARAM_2";
    public static final String TRACKED_PARAM_3 = "TRACKED_PARAM_3";
    public static final String TRACKED_PARAM_4 = "TRACKED_PARAM_4";
    public static final String TRACKED_PARAM_5 = "TRACKED_PARAM_5";
    public static final String TRACKED_PARAM_6 = "TRACKED_PARAM_6";
    public static final String TRACKED_PARAM_7 = "TRACKED_PARAM_7";

    private TrackingKeys() {
    }
}
