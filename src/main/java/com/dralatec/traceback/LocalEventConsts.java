/*
 * Holds the names of local events, each equal to its constant's own name; LocalEventManager.post
 * broadcasts one and registerForEvent subscribes by it.
 */
package com.dralatec.traceback;

/**
 * Names of the local events that connectors' ad listeners register for.
 */
public abstract class LocalEventConsts {

    /**
     * One name for each ActivityListener callback that ActivityAd implements, from created through
     * destroyed.
     */
    public static final String EVENT_ACTIVITY_CREATED = "EVENT_ACTIVITY_CREATED";
    public static final String EVENT_ACTIVITY_STARTED = "EVENT_ACTIVITY_STARTED";
    public static final String EVENT_ACTIVITY_RESUMED = "EVENT_ACTIVITY_RESUMED";
    public static final String EVENT_ACTIVITY_PAUSED = "EVENT_ACTIVITY_PAUSED";
    public static final String EVENT_ACTIVITY_STOPPED = "EVENT_ACTIVITY_STOPPED";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "EVENT_ACTIVITY_SAVE_INSTANCE_STATE";
    public static final String EVENT_ACTIVITY_DESTROYED = "EVENT_ACTIVITY_DESTROYED";
    /**
     * Match onAppSentToBackground and onAppReturnedToForeground.
     */
    public static final String EVENT_APP_TO_BACKGROUND = "EVENT_APP_TO_BACKGROUND";
    public static final String EVENT_APP_TO_FOREGROUND = "EVENT_APP_TO_FOREGROUND";
    public static final String EVENT_ACT_RESUMED = "EVENT_ACT_RESUMED";
    public static final String EVENT_ACT_PAUSED = "EVENT_ACT_PAUSED";
    /**
     * Integration ad events, one per IAdListener callback: displayed, displayed extra, clicked,
     * closed, view attached, custom and web chrome client.
     */
    public static final String EVENT_INTG_AD_DISPLAYED = "EVENT_INTG_AD_DISPLAYED";
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "EVENT_INTG_AD_DISPLAYED_EXTRA";
    public static final String EVENT_INTG_AD_CLICKED = "EVENT_INTG_AD_CLICKED";
    public static final String EVENT_INTG_AD_CLOSED = "EVENT_INTG_AD_CLOSED";
    public static final String EVENT_INTG_WEBVIEW_ATTACHED = "EVENT_INTG_WEBVIEW_ATTACHED";
    public static final String EVENT_CUSTOM = "EVENT_CUSTOM";
    public static final String EVENT_WEB_CHROME_CLIENT = "EVENT_WEB_CHROME_CLIENT";
}
