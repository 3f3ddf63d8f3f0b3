/*
 * Attaches a tracker to each given WebView, injects a script bridge into it, and turns the
 * trackers' callbacks into ad events forwarded through the parent listener. trackWebView creates a
 * WebViewTracker and a TrackerCallback for each new view, remembers the first as mainTracker, and
 * reinjects the bridge after layout changes. configure must run before any view is tracked,
 * because injectBridge uses the bridge and visibility flag it sets. release detaches the layout
 * listener and every callback from all tracked views and forgets them. Display events get a
 * window-attachment flag before being forwarded, and subclasses supply per-view data through
 * provideData.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebViewAdTracker<T> extends ForwardingAdListener implements View.OnLayoutChangeListener {
    private String pageUrl;
    WebViewTracker mainTracker;
    /**
     * Weak keys let a WebView dropped elsewhere be collected without release, and the containsKey
     * check keeps each view tracked at most once.
     */
    private Map<WebView, WebViewTracker> trackersByView = new WeakHashMap<>();
    /**
     * Holds one TrackerCallback per tracked view; release removes each of them from every tracker
     * before clearing the list.
     */
    private List<WebViewTrackerListener> listeners = new ArrayList<>();

    private boolean checkVisibility;
    private boolean enableLogging;

    /**
     * Set only by configure; injectBridge calls it directly, so it stays null until configure
     * runs.
     */
    private ScriptInjector bridge;

    boolean interceptEnabled;
    List<String> urlPrefixes;


    /**
     * The prefix list is kept by reference, so later changes to it change the URL filtering in
     * TrackerCallback.
     */
    final void configure(String bridgeName, String bridgeScript, List<String> urlPrefixes, boolean checkVisibility, boolean enableLogging, boolean interceptEnabled) {
        this.checkVisibility = checkVisibility;
        this.enableLogging = enableLogging;
        bridge = new ScriptInjector(bridgeScript, bridgeName);
        this.interceptEnabled = interceptEnabled;
        this.urlPrefixes = urlPrefixes;
    }

    /**
     * Each listener is removed from each tracker, not only from its own; afterwards getWebView
     * returns null and the same views can be tracked again.
     */
    public final void release() {
        for (WebView wv : trackersByView.keySet()) {
            wv.removeOnLayoutChangeListener(this);

            WebViewTracker tracker = trackersByView.get(wv);

            for (WebViewTrackerListener listener : listeners) {
                tracker.removeListener(listener);

            }

        }
        listeners.clear();

        mainTracker = null;
        trackersByView.clear();
    }


    /**
     * Returns the first view tracked since construction or release, or null when none is tracked.
     */
    public final WebView getWebView() {
        return mainTracker != null ? mainTracker.getWebView() : null;
    }

    /**
     * Null or already tracked views are ignored; the first view tracked becomes the main tracker,
     * whose client wrapper is later attached to click events.
     */
    public final void trackWebView(WebView webView) {
        if (webView != null && !trackersByView.containsKey(webView)) {
            WebViewTracker webViewTracker = WebViewTracker.create(webView,
                    decodeString(9, "", 189, 4, true).intern(),
                    enableLogging);

            if (mainTracker == null) {
                mainTracker = webViewTracker;
            }

            trackersByView.put(webView, webViewTracker);

            WebViewTrackerListener trackerCallback = new TrackerCallback(this);
            listeners.add(trackerCallback);

            webViewTracker.addListener(trackerCallback);

            // Injects at once, subject to the visibility check, and again on each later layout
            // change of this view.
            injectBridge(webView);


            webView.addOnLayoutChangeListener(this);

        }
    }

    /**
     * Layout changes can change visibility, so injection is retried here; any failure is logged
     * and swallowed so the layout pass is not interrupted.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            if (!(v instanceof WebView)) {
                return;
            }

            WebView webView = (WebView)v;

            // Views no longer in the map, after release or collection, are skipped so injectBridge
            // never looks up a missing tracker.
            if (!trackersByView.containsKey(webView)) {
                return;
            }

            injectBridge(webView);

        } catch (Throwable t) {
            TraceLogger.logError(decodeString(23,
                    "",
                    194, 12, false).intern(),
                    decodeString(23,
                            "",
                            202, 20, true).intern(), t, false);
        }

    }

    /**
     * A null list does nothing; each element goes through trackWebView, so null and duplicate
     * entries are skipped.
     */
    public final void trackWebViews(List<WebView> webViews) {
        if (webViews == null) {
            return;
        }

        for (WebView wv : webViews) {
            trackWebView(wv);
        }

    }

    /**
     * With visibility checking off the script is injected on every call; otherwise only while the
     * view's tracker reports itself active.
     */
    void injectBridge(WebView webView) {
        WebViewTracker tracker = trackersByView.get(webView);

        if (!checkVisibility || tracker.isActive()) {
            bridge.injectScript(webView);
        }
    }

    /**
     * Parses JSON only when params start with a one-character marker and the rest URL-decodes to
     * non-empty text; any other input, or a logged decode or parse error, yields an empty object,
     * so callers never get null.
     */
    static JSONObject parseJsonParams(String params) {
        try {
            if (params.startsWith(decodeString(
                    1, "", 143, 1, true
            ).intern())) {
                String decoded = URLDecoder.decode(params.substring(1),
                        decodeString(5, "", 173, 2, false).intern());

                if (!TextUtils.isEmpty(decoded)) {
                    return new JSONObject(decoded);
                }
            }
        } catch (Exception ex) {
            LogUtils.LogError(decodeString(23,
                    "",
                    194, 12, false).intern(),
                    decodeString(18,
                            "",
                            202, 14, false).intern(), ex);
        }

        return new JSONObject();
    }

    public final void setPageUrl(String url) {
        this.pageUrl = url;
    }

    /**
     * Every ad is keyed by the current page URL whatever object is passed, and the key is null
     * until setPageUrl is called.
     */
    @Override
    public final String getAdKey(Object obj) {
        return this.pageUrl;
    }

    /**
     * Records whether the view is attached to a window, judged by a non-null window token; with a
     * null view the params are forwarded unchanged.
     */
    public final void addWindowState(JSONObject params, WebView webView, T data) {
        if (webView != null) {
            try {
                params.put(StringTable.windowAttachedKey, webView.getWindowToken() != null);
            } catch (JSONException ignored) {
                // ignore
            }
        }

        super.onAdDisplayed(params, webView, data);
    }


    /**
     * The source is cast to WebView, so any other source type throws ClassCastException.
     */
    @Override
    public void onAdDisplayed(JSONObject params, Object source, Object data) {
        addWindowState(params, (WebView)source, (T) data);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject jWindowState, Object source, Object data) {
        WebView wv = (WebView)source;
        // The internal parameter is stripped before the event leaves this class.
        jWindowState.remove(StringTable.internalParamKey);
        super.onAdDisplayedExtra(jWindowState, wv, (T) data);
    }


    /**
     * Supplies the per-view data that TrackerCallback attaches to each display, click, custom and
     * Chrome event.
     */
    abstract T provideData(WebView webView);


    // Shifts, rotates and optionally reverses the encoded characters.
    private static String decodeString(int length, String str, int offset, int index, boolean reversed) {
        char[] result = (str != null) ? str.toCharArray() : null;
        char[] var = new char[length];
        for (int i = 0; i < length; i++) {
            var[i] = (char) (result[i] + offset);
            var[i] -= decodeKey;
        }
        // Rotates left by index places: with length 4 and index 1, abcd becomes bcda.
        if (index > 0) {
            char[] temp = new char[length];
            System.arraycopy(var, 0, temp, 0, length);
            System.arraycopy(temp, 0, var, length - index, index);
            System.arraycopy(temp, index, var, 0, length - index);
        }
        if (reversed) {
            char[] temp = new char[length];
            for (int i = 0; i < length; i++) {
                temp[i] = var[length - i - 1];
            }
            var = temp;
        }
        return new String(var);
    }

    private static int decodeKey = 105;
}
