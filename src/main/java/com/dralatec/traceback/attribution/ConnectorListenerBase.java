/*
 * Connects one connector to its agent: it relays app and activity lifecycle callbacks and ad
 * callbacks to named local events, and forwards named ad events to the agent's ad tracker. The
 * constructor registers the object with the activity tracker; registerForEvent and
 * registerForEventOnMainThread fill the shared localEvents map, and fireLocalEvent and fireAdEvent
 * read it to run the matching event. Ad handlers are kept in an AdManager and are added and
 * removed through the setup and clear methods. Thread helpers either post work to the main thread
 * or to the agent's connector handler, or run it there. The listener-replacing methods install
 * wrappers on the main thread that pass each callback on to the connector thread.
 * unregisterFromAllEvents ends the lifecycle relay by emptying the map and detaching from the
 * tracker.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnectorAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.ViewFilter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for connector listeners; extending LocalEventConsts is what lets the EVENT_ and
 * EVENT_KEY_ constants appear here unqualified.
 */
public abstract class ConnectorListenerBase extends LocalEventConsts implements IConnectorAdListener, ActivityListener {

    /**
     * Set once in the constructor; the agent, context, names, versions and web view script are all
     * read through it on each call, not cached.
     */
    private DralatecConnector connector;
    /**
     * Written in setCurrentJson and read in getCurrentJson, in both cases through the agent's
     * copyJSONObject.
     */
    private JSONObject currentJson;
    /**
     * Taken from the agent once at construction; sendEvent uses this cached tracker, while
     * addEventExpander asks the agent again.
     */
    private AdTracker adEventSender;
    /**
     * One AdManager per instance; it holds the activity, window and view ad handlers added by the
     * setup methods until the matching clear method empties that kind.
     */
    private AdManager adHandlerRegistry;
    /**
     * Keys are either a lifecycle event name or an ad event name joined to a view name; a second
     * put under the same key replaces the first event, so each key holds at most one event.
     */
    Map<String, LocalEvent> localEvents;
    // Branch counters: flagCounter is kept even and flagIndex odd, which keeps the failing branches unreachable.
    static int flagCounter = 0;
    static int flagIndex = 1;

    /**
     * The connector must be non-null and already have an agent, since the ad event sender is
     * fetched from it here.
     */
    protected ConnectorListenerBase(DralatecConnector connector) {
        this.connector = connector;
        this.adEventSender = connector.getAgent().getAdEventSender();
        this.localEvents = new HashMap<>();
        this.adHandlerRegistry = new AdManager();
        // From this point the singleton tracker holds a reference to this object until
        // unregisterFromAllEvents removes it; a lifecycle callback that reaches it before any
        // event is registered finds no map entry and does nothing.
        ActivityTracker.getInstance().addListener(this);

        // Both calls come after every field is set, so they can already use the agent, the tracker
        // field and the map.
        setupListeners();
        register();
    }

    /**
     * Hands the config to the AdManager's refreshAds; being final, subclasses cannot change this
     * step.
     */
    protected final void registerAdEvent(ConnectorConfig config) {
        int next = flagIndex + 5;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            adHandlerRegistry.refreshAds(config);
            int failure = 1 / 0;
        } else {
            adHandlerRegistry.refreshAds(config);
        }
    }

    @Override
    public DralatecConnector getConnector() {
        int next = flagCounter + 67;
        flagIndex = next % 128;
        DralatecConnector result;
        if (next % 2 == 0) {
            result = connector;
            ((ConnectorListenerBase) null).superHashCode();
        } else {
            result = connector;
        }
        int after = flagCounter + 1;
        flagIndex = after % 128;
        return result;
    }

    @Override
    public Context getContext() {
        int next = flagCounter + 83;
        flagIndex = next % 128;
        Context result;
        if (next % 2 == 0) {
            result = getConnector().getContext();
            int failure = 99 / 0;
        } else {
            result = getConnector().getContext();
        }
        int after = flagIndex + 29;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            int failure = 89 / 0;
        }
        return result;
    }

    @Override
    public IAgent getAgent() {
        int next = flagCounter + 57;
        flagIndex = next % 128;
        IAgent result;
        if (next % 2 == 0) {
            result = getConnector().getAgent();
            int length = ((Object[]) null).length;
        } else {
            result = getConnector().getAgent();
        }
        return result;
    }

    @Override
    public void addEventExpander(ConnectorEventExpander reg) {
        int next = flagCounter + 51;
        flagIndex = next % 128;
        getAgent().getAdEventSender().addExpander(reg);
        int after = flagIndex + 79;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            ((ConnectorListenerBase) null).superHashCode();
        }
    }

    /**
     * The payload gives only the view name; each of the eight callbacks turns into fireAdEvent
     * with a fixed event constant and that name, so the local event that runs is the one
     * registered under that constant joined to the view name.
     */
    @Override
    @Deprecated
    public void setupActivityListener(JSONObject payload) {
        // Read once and captured, so every callback of this listener uses the name from this
        // payload even if the payload changes later.
        final String viewName = payload.optString(decode(new int[]{}, true,
                "").intern());

        setupActivityAdHandler(payload, new IActivityAdListener() {

            @Override
            public void onAdClicked(JSONObject extra, Object webView, Object videoView, Object activity) {
                // With a video view present, the six-argument fireAdEvent is chosen and the local
                // event gets the web view, video view and activity as three arguments; an object
                // of the wrong type throws ClassCastException here.
                fireAdEvent(EVENT_INTG_AD_CLICKED, viewName, extra, (WebView) webView, videoView, (Activity) activity);
            }

            @Override
            public void onAdClickedFromJs(JSONObject extra, Object webView, Object videoView, Object activity) {
                // Clicks reported from JavaScript fire the same event constant as plain clicks, so
                // a registered event cannot tell the two apart.
                fireAdEvent(EVENT_INTG_AD_CLICKED, viewName, extra, (WebView) webView, videoView, (Activity) activity);
            }

            @Override
            public void onAdClosed(JSONObject extra, Object webView, Object activity) {
                // No video view here, so the five-argument fireAdEvent passes just the web view
                // and the activity.
                fireAdEvent(EVENT_INTG_AD_CLOSED, viewName, extra, (WebView) webView, (Activity) activity);
            }

            @Override
            public void onAdDisplayed(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_DISPLAYED, viewName, extra, (WebView) webView, (Activity) activity);
            }

            @Override
            public void onAdDisplayedExtra(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_DISPLAYED_EXTRA, viewName, extra, (WebView) webView, (Activity) activity);
            }

            @Override
            public void onCustomEvent(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_CUSTOM, viewName, extra, (WebView) webView, (Activity) activity);
            }

            @Override
            public void onViewAttached(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_WEBVIEW_ATTACHED, viewName, extra, (WebView) webView, (Activity) activity);
            }

            @Override
            public void onWebChromeClientEvent(JSONObject extra, Object webView, Object videoView, Object activity) {
                fireAdEvent(EVENT_WEB_CHROME_CLIENT, viewName, extra, (WebView) webView, videoView, (Activity) activity);
            }
        });
        int next = flagIndex + 93;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * The payload is not read; every activity ad handler is removed, not only the ones added for
     * this payload's view.
     */
    @Override
    @Deprecated
    public void removeActivityListener(JSONObject payload) {
        int next = flagIndex + 119;
        flagCounter = next % 128;
        clearActivityAdHandlers();
        int after = flagIndex + 75;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Same mapping as setupActivityListener, except the last object is cast to View, so the local
     * events receive a web view and a host view.
     */
    @Override
    @Deprecated
    public void setupWindowViewListener(JSONObject payload) {
        final String viewName = payload.optString(decode(new int[]{}, true,
                "").intern());

        // Passed to setupWindowViewAdHandler, which stores it through the AdManager's addWindowAd.
        setupWindowViewAdHandler(payload, new IWindowViewAdListener() {
            @Override
            public void onAdClicked(JSONObject extra, Object webView, Object videoView, Object view) {
                fireAdEvent(EVENT_INTG_AD_CLICKED, viewName, extra, (WebView) webView, videoView, (View) view);
            }

            @Override
            public void onAdClickedFromJs(JSONObject payload, Object webView, Object videoView, Object view) {
                fireAdEvent(EVENT_INTG_AD_CLICKED, viewName, payload, (WebView) webView, videoView, (View) view);
            }

            @Override
            public void onAdClosed(JSONObject extra, Object webView, Object view) {
                fireAdEvent(EVENT_INTG_AD_CLOSED, viewName, extra, (WebView) webView, (View) view);
            }

            @Override
            public void onAdDisplayed(JSONObject extra, Object webView, Object view) {
                fireAdEvent(EVENT_INTG_AD_DISPLAYED, viewName, extra, (WebView) webView, (View) view);
            }

            @Override
            public void onAdDisplayedExtra(JSONObject extra, Object webView, Object view) {
                fireAdEvent(EVENT_INTG_AD_DISPLAYED_EXTRA, viewName, extra, (WebView) webView, (View) view);
            }

            @Override
            public void onCustomEvent(JSONObject extra, Object webView, Object view) {
                fireAdEvent(EVENT_CUSTOM, viewName, extra, (WebView) webView, (View) view);
            }

            @Override
            public void onViewAttached(JSONObject extra, Object webView, Object view) {
                fireAdEvent(EVENT_INTG_WEBVIEW_ATTACHED, viewName, extra, (WebView) webView, (View) view);
            }

            @Override
            public void onWebChromeClientEvent(JSONObject extra, Object webView, Object videoView, Object view) {
                fireAdEvent(EVENT_WEB_CHROME_CLIENT, viewName, extra, (WebView) webView, videoView, (View) view);
            }
        });
        int next = flagCounter + 123;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * The payload is not read; every window ad handler is removed.
     */
    @Override
    @Deprecated
    public void removeWindowViewListener(JSONObject payload) {
        int next = flagCounter + 51;
        flagIndex = next % 128;
        clearWindowViewAdHandlers();
        int after = flagIndex + 27;
        flagCounter = after % 128;
    }

    /**
     * Delegates with a null filter, so it takes the same path as the filtered overload.
     */
    @Override
    @Deprecated
    public void setupViewListeners(JSONObject payload) {
        int next = flagCounter + 73;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            setupViewListeners(payload, null);
            ((ConnectorListenerBase) null).superHashCode();
        } else {
            setupViewListeners(payload, null);
        }
    }

    /**
     * Unlike the activity and window versions, the web view argument is cast only to View, so any
     * view type is accepted; the filter goes to the three-argument setupViewAdsHandler and then to
     * the AdManager's addFilteredViewAd, even when it is null.
     */
    @Override
    @Deprecated
    public void setupViewListeners(JSONObject payload, ViewFilter filter) {
        final String viewName = payload.optString(decode(new int[]{}, true,
                "").intern());

        setupViewAdsHandler(payload, new IViewAdListener() {
            @Override
            public void onAdClicked(JSONObject extra, Object webView, Object videoView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_CLICKED, viewName, extra, (View) webView, videoView, (Activity) activity);
            }

            @Override
            public void onAdClickedFromJs(JSONObject payload, Object webView, Object videoView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_CLICKED, viewName, payload, (View) webView, videoView, (Activity) activity);
            }

            @Override
            public void onAdClosed(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_CLOSED, viewName, extra, (View) webView, (Activity) activity);
            }

            @Override
            public void onAdDisplayed(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_DISPLAYED, viewName, extra, (View) webView, (Activity) activity);
            }

            @Override
            public void onAdDisplayedExtra(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_AD_DISPLAYED_EXTRA, viewName, extra, (View) webView, (Activity) activity);
            }

            @Override
            public void onCustomEvent(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_CUSTOM, viewName, extra, (View) webView, (Activity) activity);
            }

            @Override
            public void onViewAttached(JSONObject extra, Object webView, Object activity) {
                fireAdEvent(EVENT_INTG_WEBVIEW_ATTACHED, viewName, extra, (View) webView, (Activity) activity);
            }

            @Override
            public void onWebChromeClientEvent(JSONObject payload, Object webView, Object videoView, Object activity) {
                fireAdEvent(EVENT_WEB_CHROME_CLIENT, viewName, payload, (View) webView, videoView, (Activity) activity);
            }
        }, filter);
        int next = flagIndex + 1;
        flagCounter = next % 128;
    }

    /**
     * The payload is not read; every view ad handler is removed.
     */
    @Override
    @Deprecated
    public void removeViewListeners(JSONObject payload) {
        int next = flagCounter + 101;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            clearViewAdsHandlers();
            int failure = 61 / 0;
        } else {
            clearViewAdsHandlers();
        }
    }

    /**
     * Passes the listener straight to the agent; nothing is kept here, so removal must also go
     * through the agent.
     */
    @Override
    public void setupFrameListener(FrameListener frameListener) {
        int next = flagCounter + 81;
        flagIndex = next % 128;
        getAgent().setupFrameListener(frameListener);
        int after = flagIndex + 19;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Delegates removal to the agent with the same listener object.
     */
    @Override
    public void removeFrameListener(FrameListener frameListener) {
        int next = flagCounter + 57;
        flagIndex = next % 128;
        getAgent().removeFrameListener(frameListener);
        int after = flagCounter + 15;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            int failure = 16 / 0;
        }
    }

    /**
     * Adds the payload and listener to the AdManager together with lifecycle callbacks that turn
     * an activity's resume and pause into ad events sent through sendEvent.
     */
    @Override
    public void setupActivityAdHandler(final JSONObject payload, final IActivityAdListener listener) {
        this.adHandlerRegistry.addActivityAd(payload, listener, new ActivityCallbacks() {

            @Override
            public void onActivityResumed(Activity activity) {
                JSONObject eventJson;
                int next = flagCounter + 69;
                flagIndex = next % 128;
                if (next % 2 == 0) {
                    // Builds the payload with connector name, versions and activity class name on
                    // each call, so events always carry the current connector values.
                    eventJson = buildActivityEventJson(activity);
                    ((ConnectorListenerBase) null).superHashCode();
                } else {
                    eventJson = buildActivityEventJson(activity);
                }
                int after = flagCounter + 39;
                flagIndex = after % 128;
                if (after % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                // Reaches the tracker only if EVENT_ACT_RESUMED equals one of the StringTable
                // names sendEvent checks; any other name leaves sendEvent with no tracker call.
                sendEvent(EVENT_ACT_RESUMED, eventJson);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                JSONObject eventJson;
                int next = flagCounter + 69;
                flagIndex = next % 128;
                if (next % 2 == 0) {
                    eventJson = buildActivityEventJson(activity);
                    ((ConnectorListenerBase) null).superHashCode();
                } else {
                    eventJson = buildActivityEventJson(activity);
                }
                int after = flagCounter + 39;
                flagIndex = after % 128;
                if (after % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                // Same path as the resume case, but with EVENT_ACT_PAUSED.
                sendEvent(EVENT_ACT_PAUSED, eventJson);
            }
        });
        int next = flagCounter + 103;
        flagIndex = next % 128;
    }

    /**
     * Empties only the activity handlers; window and view handlers stay registered.
     */
    @Override
    public void clearActivityAdHandlers() {
        int next = flagCounter + 65;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            adHandlerRegistry.clearActivityAds();
            int length = ((Object[]) null).length;
        } else {
            adHandlerRegistry.clearActivityAds();
        }
    }

    /**
     * Stores the handler through the AdManager's addWindowAd; no filter applies to window views.
     */
    @Override
    public void setupWindowViewAdHandler(JSONObject payload, IWindowViewAdListener listener) {
        int next = flagIndex + 81;
        flagCounter = next % 128;
        adHandlerRegistry.addWindowAd(payload, listener);
        int after = flagCounter + 25;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Empties only the window handlers in the AdManager.
     */
    @Override
    public void clearWindowViewAdHandlers() {
        int next = flagIndex + 95;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            adHandlerRegistry.clearWindowAds();
            ((ConnectorListenerBase) null).superHashCode();
        } else {
            adHandlerRegistry.clearWindowAds();
        }
        int after = flagIndex + 57;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Uses addViewAd, whereas the three-argument overload and the deprecated setupViewListeners
     * use addFilteredViewAd.
     */
    @Override
    public void setupViewAdsHandler(JSONObject payload, IViewAdListener listener) {
        int next = flagCounter + 37;
        flagIndex = next % 128;
        adHandlerRegistry.addViewAd(payload, listener);
        int after = flagCounter + 93;
        flagIndex = after % 128;
    }

    /**
     * Stores payload, listener and filter together through addFilteredViewAd.
     */
    @Override
    public void setupViewAdsHandler(JSONObject payload, IViewAdListener listener, ViewFilter filter) {
        int next = flagCounter + 93;
        flagIndex = next % 128;
        adHandlerRegistry.addFilteredViewAd(payload, listener, filter);
        int after = flagCounter + 25;
        flagIndex = after % 128;
    }

    /**
     * Empties only the view handlers in the AdManager.
     */
    @Override
    public void clearViewAdsHandlers() {
        int next = flagCounter + 77;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            adHandlerRegistry.clearViewAds();
            int length = ((Object[]) null).length;
        } else {
            adHandlerRegistry.clearViewAds();
        }
    }

    /**
     * Hands back what the agent's one-argument copyJSONObject returns for the stored object, not
     * the stored reference.
     */
    @Override
    public JSONObject getCurrentJson() {
        int next = flagCounter + 37;
        flagIndex = next % 128;
        JSONObject result;
        if (next % 2 == 0) {
            result = getAgent().copyJSONObject(currentJson);
            int length = ((Object[]) null).length;
        } else {
            result = getAgent().copyJSONObject(currentJson);
        }
        return result;
    }

    /**
     * The boolean given to the two-argument copyJSONObject follows the parity of flagCounter plus
     * 31: false when the sum is even, true when it is odd.
     */
    @Override
    public void setCurrentJson(JSONObject currentJson) {
        int next = flagCounter + 31;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            this.currentJson = getAgent().copyJSONObject(currentJson, false);
        } else {
            this.currentJson = getAgent().copyJSONObject(currentJson, true);
        }
        int after = flagIndex + 51;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            ((ConnectorListenerBase) null).superHashCode();
        }
    }

    /**
     * Picks the tracker method by exact string match against StringTable names, first match
     * winning; a null eventName throws NullPointerException at the first equals call.
     */
    @Override
    public void sendEvent(String eventName, JSONObject data) {
        AdTracker tracker = adEventSender;
        int next = flagCounter + 125;
        flagIndex = next % 128;
        // The copy is made before the name is checked, so the tracker methods receive the agent's
        // copy and not the caller's object, and a reset still makes one.
        JSONObject json = getAgent().copyJSONObject(data);
        boolean isReset = eventName.equals(StringTable.AD_EVENT_RESET);
        if (next % 2 == 0) {
            int failure = 44 / 0;
        }
        // A reset resets the tracker's session and returns at once; no other tracker method runs
        // for it.
        if (isReset) {
            tracker.resetSession();
            return;
        }

        if (eventName.equals(StringTable.AD_EVENT_DISPLAYED)) {
            int step = flagCounter + 63;
            flagIndex = step % 128;
            if (step % 2 == 0) {
                tracker.onAdDisplayed(json);
                int length = ((Object[]) null).length;
            } else {
                tracker.onAdDisplayed(json);
            }
        } else if (eventName.equals(StringTable.AD_EVENT_LOADED)) {
            tracker.onAdLoaded(json);
        } else if (eventName.equals(StringTable.AD_EVENT_IMPRESSION)) {
            tracker.onAdImpression(json);
        } else if (eventName.equals(StringTable.AD_EVENT_FAILED)) {
            tracker.onAdFailed(json);
            int step = flagCounter + 83;
            flagIndex = step % 128;
        } else if (eventName.equals(StringTable.AD_EVENT_CLICKED)) {
            tracker.onAdClicked(json);
        } else if (eventName.equals(StringTable.AD_EVENT_STARTED)) {
            tracker.onAdStarted(json);
        } else if (eventName.equals(StringTable.AD_EVENT_EXPIRED)) {
            tracker.onAdExpired(json);
        } else if (eventName.equals(StringTable.AD_EVENT_PREPARED)) {
            tracker.onAdPrepared(json);
        } else if (eventName.equals(StringTable.AD_EVENT_FINISHED)) {
            int step = flagIndex + 89;
            flagCounter = step % 128;
            if (step % 2 != 0) {
                tracker.onAdFinished(json);
                int length = ((Object[]) null).length;
            } else {
                tracker.onAdFinished(json);
            }
        } else if (eventName.equals(StringTable.AD_EVENT_SKIPPED)) {
            // Skipped ads go to onAdLoadFailedOrSkipped, a different method from the
            // onAdLoadFailed used for AD_EVENT_LOAD_FAILED below.
            tracker.onAdLoadFailedOrSkipped(json);
        } else if (eventName.equals(StringTable.AD_EVENT_COMPLETED)) {
            tracker.onAdCompleted(json);
        } else if (eventName.equals(StringTable.AD_EVENT_DISMISSED)) {
            tracker.onAdDismissed(json);
        } else if (eventName.equals(StringTable.AD_EVENT_VIEWED)) {
            tracker.onAdViewed(json);
        } else if (eventName.equals(StringTable.AD_EVENT_RELOADED)) {
            tracker.onAdReloaded(json);
        } else if (eventName.equals(StringTable.AD_EVENT_REFRESHED)) {
            tracker.onAdRefreshed(json);
            int step = flagCounter + 79;
            flagIndex = step % 128;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        } else if (eventName.equals(StringTable.AD_EVENT_LOAD_FAILED)) {
            tracker.onAdLoadFailed(json);
            int step = flagIndex + 61;
            flagCounter = step % 128;
        } else if (eventName.equals(StringTable.AD_EVENT_TIMEOUT)) {
            tracker.onAdTimeout(json);
        } else if (eventName.equals(StringTable.AD_EVENT_CANCELLED)) {
            tracker.onAdCancelled(json);
        } else if (eventName.equals(StringTable.AD_EVENT_SKIPPABLE)) {
            int step = flagCounter + 5;
            flagIndex = step % 128;
            tracker.onAdSkippable(json);
        } else if (eventName.equals(StringTable.AD_EVENT_PAUSED)) {
            tracker.onAdPaused(json);
        } else if (eventName.equals(StringTable.AD_EVENT_RESUMED)) {
            int step = flagIndex + 107;
            flagCounter = step % 128;
            if (step % 2 != 0) {
                tracker.onAdResumed(json);
                int failure = 21 / 0;
            } else {
                tracker.onAdResumed(json);
            }
        } else if (eventName.equals(StringTable.AD_EVENT_MUTED)) {
            tracker.onAdMuted(json);
        } else if (eventName.equals(StringTable.AD_EVENT_UNMUTED)) {
            tracker.onAdUnmuted(json);
        } else if (eventName.equals(StringTable.AD_EVENT_ENDED)) {
            tracker.onAdEnded(json);
        } else if (eventName.equals(StringTable.AD_EVENT_ERROR)) {
            // There is no final else, so a name matching none of the checks is dropped without
            // error or log.
            tracker.onAdError(json);
        }
    }

    /** The local event's argument at the index, or null when there is none. */
    protected static Object getParam(int index, Object[] args) {
        // Only the upper bound is checked, so the index must be non-negative; with two arguments,
        // index 1 gives args[1], while index 2 or a null array gives null.
        return args != null && index < args.length ? args[index] : null;
    }

    @Override
    public void registerForEvent(String eventName, LocalEvent event) {
        final LocalEvent finalWebEvent = event;
        LocalEvent mainEvent = new LocalEvent() {
            @Override
            public void onEvent(final JSONObject msgJson, final Object... args) {
                // Set again on each firing, so the event sees the receiver current at that moment
                // rather than at registration.
                finalWebEvent.setBroadcastReceiver(getBroadcastReceiver());

                // msgJson and args are captured by reference, so a change made by the firing code
                // after this post is visible when the posted run executes.
                getAgent().getConnectorHandler().post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        finalWebEvent.onEvent(msgJson, args);
                    }
                });
            }
        };

        // The wrapper, not the caller's event, is what the map holds, so firing code runs only the
        // quick hand-off.
        registerForEventOnMainThread(eventName, mainEvent);
        int next = flagCounter + 73;
        flagIndex = next % 128;
    }

    @Override
    public synchronized void registerForEventOnMainThread(String eventName, LocalEvent localEvent) {
        int next = flagCounter + 67;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            localEvents.put(eventName, localEvent);
            int failure = 53 / 0;
        } else {
            localEvents.put(eventName, localEvent);
        }
    }

    /**
     * Stops lifecycle relaying by emptying the map and detaching from the tracker; the AdManager's
     * handlers are left in place, but their ad events now find no local event.
     */
    public synchronized void unregisterFromAllEvents() {
        int next = flagCounter + 59;
        flagIndex = next % 128;
        localEvents.clear();
        ActivityTracker.getInstance().removeListener(this);
        int after = flagCounter + 13;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void onCallbackReceived(final CallbackSafeRunnable callback) {
        int next = flagCounter + 19;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            onCallbackReceived(callback, true);
        } else {
            onCallbackReceived(callback, false);
        }
    }

    @Override
    public void onCallbackReceived(final CallbackSafeRunnable callback, boolean async) {
        int next = flagCounter + 39;
        flagIndex = next % 128;
        try {
            if (next % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (async) {
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        postOnConnectorThread(callback);
                    }
                });
                return;
            }
            postOnConnectorThread(callback);
        } catch (Throwable th) {
            return;
        }
        int after = flagIndex + 35;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void runOnMainThread(SafeRunnable safeRunnable) {
        int next = flagIndex + 35;
        flagCounter = next % 128;
        MainThread.runOnUiThread(safeRunnable);
        int after = flagIndex + 37;
        flagCounter = after % 128;
    }

    @Override
    public void postOnMainThread(SafeRunnable safeRunnable) {
        int next = flagIndex + 111;
        flagCounter = next % 128;
        MainThread.post(safeRunnable);
        int after = flagCounter + 9;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void postDeplayedOnMainThread(SafeRunnable safeRunnable, long delayMillis) {
        int next = flagIndex + 77;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            MainThread.postDelayed(safeRunnable, delayMillis);
            ((ConnectorListenerBase) null).superHashCode();
        } else {
            MainThread.postDelayed(safeRunnable, delayMillis);
        }
        int after = flagCounter + 89;
        flagIndex = after % 128;
    }

    @Override
    public void runOnConnectorThread(SafeRunnable safeRunnable) {
        int next = flagCounter + 77;
        flagIndex = next % 128;
        boolean onConnectorThread = Looper.myLooper() == getAgent().getConnectorHandler().getLooper();
        if (next % 2 == 0) {
            int failure = 71 / 0;
        }
        if (!onConnectorThread) {
            postOnConnectorThread(safeRunnable);
            return;
        }
        // Called synchronously, so the work finishes before this method returns, unlike the posted
        // path.
        safeRunnable.run();
        int after = flagCounter + 73;
        flagIndex = after % 128;
    }

    @Override
    public void postOnConnectorThread(SafeRunnable safeRunnable) {
        int next = flagCounter + 1;
        flagIndex = next % 128;
        getAgent().getConnectorHandler().post(safeRunnable);
        int after = flagCounter + 45;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void postDelayedOnConnectorThread(SafeRunnable safeRunnable, long delayMillis) {
        int next = flagIndex + 95;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            getAgent().getConnectorHandler().postDelayed(safeRunnable, delayMillis);
            ((ConnectorListenerBase) null).superHashCode();
        } else {
            getAgent().getConnectorHandler().postDelayed(safeRunnable, delayMillis);
        }
    }

    @Override
    public String getWebViewJs() {
        int next = flagCounter + 99;
        flagIndex = next % 128;
        String result;
        if (next % 2 == 0) {
            result = getConnector().getJsForWebView();
            ((ConnectorListenerBase) null).superHashCode();
        } else {
            result = getConnector().getJsForWebView();
        }
        return result;
    }

    @Override
    public void callUtilsJsFunction(final JsCallback callback, String methodName, Object... params) {
        getConnector().invokeUtilsJsFunction(new JsCallback() {
            @Override
            public void onResult(final String result) {
                postOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() throws UnsupportedEncodingException {
                        callback.onResult(result);
                    }
                });
            }

            @Override
            public void onError(final String error) {
                postOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() throws UnsupportedEncodingException {
                        callback.onError(error);
                    }
                });
            }
        }, methodName, params);
        int next = flagCounter + 71;
        flagIndex = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void replaceOnClickListener(final View view, final View.OnClickListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnClickListener(view, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The inner view parameter shadows the outer one, so the listener gets the
                        // view the click was dispatched to.
                        postOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                listener.onClick(view);
                            }
                        });
                    }
                });
            }
        });
        int next = flagIndex + 9;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void replaceOnTouchListener(final View view, final View.OnTouchListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnTouchListener(view, new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        postOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                listener.onTouch(v, event);
                            }
                        });

                        // The wrapper always reports the touch as not consumed, so the view's own
                        // touch handling continues whatever the given listener decides.
                        return false;
                    }
                });
            }
        });
        int next = flagIndex + 63;
        flagCounter = next % 128;
    }

    @Override
    public void replaceOnMediaCompletionListener(final View view, final MediaPlayer.OnCompletionListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnMediaCompletionListener(view, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mediaPlayer) {
                        postOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                listener.onCompletion(mediaPlayer);
                            }
                        });
                    }
                });
            }
        });
        int next = flagIndex + 95;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            ((ConnectorListenerBase) null).superHashCode();
        }
    }

    @Override
    public void replaceOnMediaCompletionListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnCompletionListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnMediaCompletionListener(mediaPlayer, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mediaPlayer) {
                        postOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                listener.onCompletion(mediaPlayer);
                            }
                        });
                    }
                });
            }
        });
        int next = flagCounter + 39;
        flagIndex = next % 128;
    }

    @Override
    public void replaceOnMediaPreparedListener(final View view, final MediaPlayer.OnPreparedListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnMediaPreparedListener(view, new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        postOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                listener.onPrepared(mediaPlayer);
                            }
                        });
                    }
                });
            }
        });
        int next = flagCounter + 105;
        flagIndex = next % 128;
    }

    @Override
    public <T> T getObject(Class cls, FieldDefinition fieldDefinition) {
        int next = flagIndex + 49;
        flagCounter = next % 128;
        Object result = getObject(cls, fieldDefinition, (Object) null);
        int after = flagIndex + 95;
        flagCounter = after % 128;
        return (T) result;
    }

    @Override
    public <T> T getObject(Class cls, FieldDefinition fieldDefinition, T defaultReturnValue) {
        int next = flagIndex + 103;
        flagCounter = next % 128;
        Object result;
        if (next % 2 != 0) {
            // A null source object is passed on, and what that means is left to the agent's
            // getObject.
            result = getObject(cls, null, fieldDefinition, defaultReturnValue);
            int failure = 73 / 0;
        } else {
            result = getObject(cls, null, fieldDefinition, defaultReturnValue);
        }
        return (T) result;
    }

    @Override
    public <T> T getObject(Class cls, Object from, FieldDefinition fieldDefinition) {
        int next = flagIndex + 121;
        flagCounter = next % 128;
        // Supplies null as the default, so a failed lookup returns null.
        Object result = getObject(cls, from, fieldDefinition, null);
        int after = flagIndex + 11;
        flagCounter = after % 128;
        return (T) result;
    }

    @Override
    public <T> T getObject(Class cls, Object from, FieldDefinition fieldDefinition, T defaultReturnValue) {
        Object result;
        int next = flagCounter + 91;
        flagIndex = next % 128;
        try {
            if (next % 2 == 0) {
                result = getAgent().getObject(cls, from, fieldDefinition, defaultReturnValue);
                int length = ((Object[]) null).length;
            } else {
                result = getAgent().getObject(cls, from, fieldDefinition, defaultReturnValue);
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decode(new int[]{}, false, "").intern(),
                    decode(new int[]{}, false, "").intern() + fieldDefinition.getTypeToFind()
                            + decode(new int[]{}, false, "").intern() + cls
                            + decode(new int[]{}, false, "").intern(),
                    getConnector().getConnectorDisplayName(),
                    e);
            result = defaultReturnValue;
        }

        return (T) result;
    }

    /**
     * Finds the event for a lifecycle key and calls it synchronously on the calling thread with a
     * new empty JSON object, the activity and the bundle; a key with no event is skipped.
     */
    private void fireLocalEvent(final String eventKey, final Activity activity, final Bundle savedInstanceState) {
        int next = flagIndex + 125;
        flagCounter = next % 128;
        LocalEvent localEvent = localEvents.get(eventKey);
        if (localEvent != null) {
            localEvent.onEvent(new JSONObject(), activity, savedInstanceState);
        }
        int after = flagCounter + 1;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            ((ConnectorListenerBase) null).superHashCode();
        }
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
        int next = flagIndex + 41;
        flagCounter = next % 128;
        fireLocalEvent(EVENT_APP_TO_BACKGROUND, activity, null);
        int after = flagCounter + 9;
        flagIndex = after % 128;
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
        int next = flagCounter + 31;
        flagIndex = next % 128;
        fireLocalEvent(EVENT_APP_TO_FOREGROUND, activity, null);
        int after = flagCounter + 93;
        flagIndex = after % 128;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int next = flagCounter + 33;
        flagIndex = next % 128;
        fireLocalEvent(EVENT_ACTIVITY_CREATED, activity, savedInstanceState);
        int after = flagCounter + 79;
        flagIndex = after % 128;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int next = flagCounter + 25;
        flagIndex = next % 128;
        fireLocalEvent(EVENT_ACTIVITY_STARTED, activity, null);
        int after = flagCounter + 67;
        flagIndex = after % 128;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        int next = flagIndex + 119;
        flagCounter = next % 128;
        fireLocalEvent(EVENT_ACTIVITY_RESUMED, activity, null);
        int after = flagCounter + 111;
        flagIndex = after % 128;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        int next = flagIndex + 91;
        flagCounter = next % 128;
        fireLocalEvent(EVENT_ACTIVITY_PAUSED, activity, null);
        int after = flagIndex + 53;
        flagCounter = after % 128;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int next = flagCounter + 99;
        flagIndex = next % 128;
        fireLocalEvent(EVENT_ACTIVITY_STOPPED, activity, null);
        int after = flagCounter + 47;
        flagIndex = after % 128;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int next = flagIndex + 33;
        flagCounter = next % 128;
        if (next % 2 != 0) {
            fireLocalEvent(EVENT_ACTIVITY_SAVE_INSTANCE_STATE, activity, outState);
            int failure = 79 / 0;
        } else {
            fireLocalEvent(EVENT_ACTIVITY_SAVE_INSTANCE_STATE, activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int next = flagIndex + 101;
        flagCounter = next % 128;
        fireLocalEvent(EVENT_ACTIVITY_DESTROYED, activity, null);
        int after = flagIndex + 65;
        flagCounter = after % 128;
        if (after % 2 != 0) {
            int failure = 82 / 0;
        }
    }

    /**
     * Fields are added in order, so on a JSONException the returned object holds only those put
     * before the failure; a null activity throws NullPointerException, which is not caught here.
     */
    private JSONObject buildActivityEventJson(Activity activity) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            jo.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
            jo.put(EVENT_KEY_SIV, getConnector().getFullSdkVersion());
            jo.put(decode(new int[]{}, false, "").intern(), activity.getClass().getName());
        } catch (JSONException e) {
            // The failure is logged and the partial object is still returned, so the caller always
            // gets a non-null JSON object.
            LogUtils.LogError(decode(new int[]{}, false, "").intern(),
                    decode(new int[]{}, false, "").intern());
            return jo;
        }
        int next = flagCounter + 65;
        flagIndex = next % 128;
        return jo;
    }

    // Looks up the local event registered for the ad event and view name and fires it.
    private void fireAdEvent(String eventName, String viewName, JSONObject extra, View view, Object target) {
        // The key is the event name, a separator string from decode, and the view name, so a local
        // event must be registered under exactly that combined string; the event is called
        // synchronously with the view and target as two arguments.
        LocalEvent localEvent = localEvents.get(
                eventName + decode(new int[]{}, false, "").intern() + viewName);
        if (localEvent != null) {
            localEvent.onEvent(extra, view, target);
            int next = flagIndex + 33;
            flagCounter = next % 128;
        }
        int after = flagCounter + 103;
        flagIndex = after % 128;
        if (after % 2 == 0) {
            ((ConnectorListenerBase) null).superHashCode();
        }
    }

    private void fireAdEvent(String eventName, String viewName, JSONObject extra, View view, Object videoView, Object target) {
        // Same combined key as the five-argument overload, but the local event receives view,
        // video view and target as three arguments.
        LocalEvent localEvent = localEvents.get(
                eventName + decode(new int[]{}, false, "").intern() + viewName);
        if (localEvent != null) {
            int next = flagCounter + 95;
            flagIndex = next % 128;
            if (next % 2 == 0) {
                Object[] objectArray = new Object[4];
                objectArray[0] = view;
                objectArray[1] = videoView;
                objectArray[5] = target;
                localEvent.onEvent(extra, objectArray);
            } else {
                localEvent.onEvent(extra, view, videoView, target);
            }
            int after = flagCounter + 17;
            flagIndex = after % 128;
        }
    }

    // Rebuilds a string from the character table using the given offsets, mask and flags.
    private static String decode(int[] key, boolean reverse, String mask) {
        // Any Throwable from the steps below is rethrown unchecked through rethrowUnchecked, so
        // callers see the original exception type.
        try {
            int index = 0;
            int next = flagIndex + 49;
            flagCounter = next % 128;
            byte[] maskBytes = mask != null ? mask.getBytes("") : null;
            // The key holds four values in order: start offset in the table, length, amount to
            // subtract from each character, and rotation.
            int offset = key[0];
            int length = key[1];
            int shift = key[2];
            int rotation = key[3];
            char[] table = decodeTable;
            char[] chars = new char[length];
            // Takes length characters of the table starting at offset.
            System.arraycopy(table, offset, chars, 0, length);
            // Each output character is twice the input character, plus one where the mask byte is
            // 1, minus the previous output character; for inputs 3 and 5 with mask bytes 1 and 0
            // this gives 7, then 10 minus 7, which is 3.
            if (maskBytes != null) {
                char[] decoded = new char[length];
                char previous = '\0';
                for (int position = 0; position < length; position++) {
                    int step = flagIndex + 97;
                    flagCounter = step % 128;
                    if (maskBytes[position] == 1) {
                        decoded[position] = (char) ((chars[position] << 1) + 1 - previous);
                    } else {
                        decoded[position] = (char) ((chars[position] << 1) - previous);
                    }
                    previous = decoded[position];
                }
                int after = flagCounter + 101;
                flagIndex = after % 128;
                chars = decoded;
            }
            // Moves the first rotation characters to the end; with length 5 and rotation 2, abcde
            // becomes cdeab.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            // Reversal comes after rotation, so in the example above cdeab becomes baedc.
            if (reverse) {
                char[] reversed = new char[length];
                for (int position = 0; position < length; position++) {
                    int step = flagIndex + 97;
                    flagCounter = step % 128;
                    reversed[position] = chars[length - position - 1];
                }
                chars = reversed;
            }
            // Lowers each character by key[2], the same value as shift; a shift of zero skips the
            // loop.
            if (shift > 0) {
                while (index < length) {
                    chars[index] -= key[2];
                    index++;
                }
            }
            return new String(chars);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the superclass's hashCode rather than any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * decode copies its characters from this table by offset and length.
     */
    private static char[] decodeTable = {};
}
