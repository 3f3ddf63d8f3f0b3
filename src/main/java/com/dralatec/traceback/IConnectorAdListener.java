/*
 * Declares the surface an ad listener uses: event names and data keys for sendEvent, setup and
 * removal of activity, window and view listeners, ad handlers that feed IActivityAdListener,
 * IWindowViewAdListener and IViewAdListener, local event registration, posting work to the main
 * and connector threads, JavaScript calls and reflective field lookup, along with the
 * setupListeners, register and destroy lifecycle methods.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.dralatec.traceback.attribution.StringTable;

import org.json.JSONObject;

/**
 * An ad listener of a connector: it tracks the connector's ads and sends their events through the agent.
 */
public interface IConnectorAdListener {

    // The ad events that sendEvent hands to the ad tracker are the tracker's own event names.
    String EVENT_AD_DISPLAYED = StringTable.AD_EVENT_DISPLAYED;
    String EVENT_AD_CLICKED = StringTable.AD_EVENT_CLICKED;
    String EVENT_AD_CLOSED = StringTable.AD_EVENT_DISMISSED;
    /**
     * Unlike the three above, these names have their own constant names as values instead of
     * StringTable entries.
     */
    String EVENT_IMP_EXTRA = "EVENT_IMP_EXTRA";
    String EVENT_BROWSER_DISPLAYED = "EVENT_BROWSER_DISPLAYED";
    String EVENT_BROWSER_CLOSED = "EVENT_BROWSER_CLOSED";
    String EVENT_VIDEO_STARTED = StringTable.AD_EVENT_STARTED;
    String EVENT_VIDEO_COMPLETED = StringTable.AD_EVENT_COMPLETED;
    String EVENT_VIDEO_SKIPPED = StringTable.AD_EVENT_SKIPPED;

    // The keys that the ad tracker reads too (ad type, advertiser id, destination url, timestamp) are its own names.
    String EVENT_KEY_AD_HASH = "EVENT_KEY_AD_HASH";
    String EVENT_KEY_AD_TYPE = StringTable.AD_TYPE;
    String EVENT_KEY_ADVERTISER_ID = StringTable.ADVERTISER_ID;
    /**
     * Like EVENT_KEY_AD_HASH, keys with no StringTable entry take their own constant name as
     * value, e.g. EVENT_KEY_CLICK_URL maps to the text EVENT_KEY_CLICK_URL.
     */
    String EVENT_KEY_CLICK_SOURCE = "EVENT_KEY_CLICK_SOURCE";
    String EVENT_KEY_CLICK_URL = "EVENT_KEY_CLICK_URL";
    String EVENT_KEY_DESTINATION_URL = StringTable.DESTINATION_URL;
    String EVENT_KEY_FINAL_URL = "EVENT_KEY_FINAL_URL";
    String EVENT_KEY_IMP_EXTRA_SOURCE = "EVENT_KEY_IMP_EXTRA_SOURCE";
    String EVENT_KEY_INTEGRATION = "EVENT_KEY_INTEGRATION";
    String EVENT_KEY_IV = "EVENT_KEY_IV";
    String EVENT_KEY_SIV = "EVENT_KEY_SIV";
    String EVENT_KEY_TIMESTAMP = StringTable.TIMESTAMP;

    DralatecConnector getConnector();

    Context getContext();

    IAgent getAgent();

    void addEventExpander(ConnectorEventExpander expander);

    /**
     * Setup methods here pair with the remove methods just after them, which take a JSONObject
     * payload the same way.
     */
    void setupActivityListener(JSONObject payload);

    void removeActivityListener(JSONObject payload);

    void setupWindowViewListener(JSONObject payload);

    void removeWindowViewListener(JSONObject payload);

    void setupViewListeners(JSONObject payload);

    void setupViewListeners(JSONObject payload, ViewFilter filter);

    void removeViewListeners(JSONObject payload);

    void setupFrameListener(FrameListener frameListener);

    void removeFrameListener(FrameListener frameListener);

    /**
     * Handler setup takes a payload and a listener of the matching kind; the clear methods take no
     * arguments and so cannot pick out one handler.
     */
    void setupActivityAdHandler(JSONObject payload, IActivityAdListener listener);

    void clearActivityAdHandlers();

    void setupWindowViewAdHandler(JSONObject payload, IWindowViewAdListener listener);

    void clearWindowViewAdHandlers();

    void setupViewAdsHandler(JSONObject payload, IViewAdListener listener);

    void setupViewAdsHandler(JSONObject payload, IViewAdListener listener, ViewFilter filter);

    void clearViewAdsHandlers();

    JSONObject getCurrentJson();

    void setCurrentJson(JSONObject currentJson);

    /**
     * Expects an event name such as EVENT_AD_DISPLAYED and data keyed by the EVENT_KEY constants;
     * expanders added through addEventExpander can add to that data.
     */
    void sendEvent(String eventName, JSONObject data);

    /**
     * Takes a LocalEventConsts name and the LocalEvent whose onEvent receives the posted JSON and
     * arguments.
     */
    void registerForEvent(String eventName, LocalEvent event);

    void registerForEventOnMainThread(String eventName, LocalEvent localEvent);

    /**
     * Takes work as CallbackSafeRunnable, so any Throwable it raises goes to onThrowableCaught
     * instead of the caller; the boolean overload picks whether it runs asynchronously.
     */
    void onCallbackReceived(CallbackSafeRunnable callback);

    void onCallbackReceived(CallbackSafeRunnable callback, boolean async);

    /**
     * The run and post variants take a SafeRunnable for the main thread or for the connector
     * thread that IAgent's handler serves; the delayed ones add a delay in milliseconds.
     */
    void runOnMainThread(SafeRunnable safeRunnable);

    void postOnMainThread(SafeRunnable safeRunnable);

    void postDeplayedOnMainThread(SafeRunnable safeRunnable, long delayMillis);

    void runOnConnectorThread(SafeRunnable safeRunnable);

    void postOnConnectorThread(SafeRunnable safeRunnable);

    void postDelayedOnConnectorThread(SafeRunnable safeRunnable, long delayMillis);

    String getWebViewJs();

    /**
     * Passes the method name and arguments on to the utils JavaScript, with the result arriving
     * through the JsCallback.
     */
    void callUtilsJsFunction(JsCallback callback, String methodName, Object... params);

    void replaceOnClickListener(View view, View.OnClickListener listener);

    void replaceOnTouchListener(View view, View.OnTouchListener listener);

    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    <T> T getObject(Class cls, FieldDefinition fieldDefinition);

    <T> T getObject(Class cls, FieldDefinition fieldDefinition, T defaultReturnValue);

    <T> T getObject(Class cls, Object from, FieldDefinition fieldDefinition);

    <T> T getObject(Class cls, Object from, FieldDefinition fieldDefinition, T defaultReturnValue);

    /**
     * ConnectorAdListener overrides these three lifecycle methods with empty bodies.
     */
    void setupListeners();

    void register();

    void destroy();
}
