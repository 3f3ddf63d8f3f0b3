/*
 * Routes events from one WebViewTracker back to its owning BaseWebViewAdTracker. URL commands from
 * the injected bridge are split at the first '?' into a name and parameters, then dispatched by
 * comparing the name with strings built from the table: reinjection, display, click, custom event
 * or tagged log. Finished page loads become click events when interception is on and the URL
 * passes the prefix filter. Chrome client events are wrapped in a nested JSON body, and page
 * starts trigger reinjection.
 */
package com.dralatec.traceback.attribution;

import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackerCallback implements WebViewTrackerListener {
    private BaseWebViewAdTracker owner;

    TrackerCallback(BaseWebViewAdTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void handleUrlCommand(WebView webView, String url, String schemeSpecificPart) {
        // Requires a '?' in the text, since without one indexOf returns -1 and substring throws;
        // "a?b?c" gives command "a" and params "b?c".
        String command = schemeSpecificPart.substring(0, schemeSpecificPart.indexOf('?'));
        String params = schemeSpecificPart.substring(schemeSpecificPart.indexOf('?') + 1);

        // Each branch compares with a six-character name read from its own run of six table slots;
        // a name matching none is ignored.
        if (command.equals(
                decodeString(0, '\0', 6).intern()
        )) {
            owner.injectBridge(webView);
        } else if (command.equals(
                decodeString(6, '\0', 6).intern()
        )) {
            // parseJsonParams yields an empty object on bad input, so the display event is still
            // sent.
            JSONObject jParams = owner.parseJsonParams(params);
            owner.addWindowState(jParams, webView, owner.provideData(webView));

        } else if (command.equals(
                decodeString(12, '\0', 6).intern()
        )) {
            JSONObject jParams = owner.parseJsonParams(params);
            // Carries the main tracker's client wrapper, or null once release has run.
            owner.onAdClickedFromJs(jParams, webView,
                    owner.mainTracker != null ? owner.mainTracker.getClientWrapper() : null, owner.provideData(webView));
        } else if (command.equals(
                decodeString(18, '\0', 6).intern()
        )) {
            JSONObject jParams = owner.parseJsonParams(params);
            // The internal parameter is removed so it never reaches the custom event.
            jParams.remove(StringTable.internalParamKey);
            owner.onCustomEvent(jParams, webView, owner.provideData(webView));
        } else if (command.equals(
                decodeString(24, '\0', 6).intern()
        )) {
            JSONObject jParams = owner.parseJsonParams(params);
            // optString turns each of the four absent fields into an empty string instead of
            // failing.
            TraceLogger.logTagged(jParams.optString(
                    decodeString(30, '\0', 6).intern()),
                    jParams.optString(decodeString(36, '\uFC8B', 6).intern()),
                    jParams.optString(
                            decodeString(42, '\0', 6).intern()
                    ),
                    jParams.optString(
                            decodeString(48, '\0', 6).intern()
                    )
            );
        }
    }

    /**
     * Nothing is reported unless interception is on; a null or empty prefix list lets every URL
     * through, otherwise the URL must start with some prefix, and a load is reported at most once.
     */
    @Override
    public final void onPageFinished(WebView view, String url, boolean isMainFrame) {
        if (!owner.interceptEnabled) {
            return;
        }

        if (owner.urlPrefixes == null || owner.urlPrefixes.isEmpty()) {
            reportPageLoad(view, url, isMainFrame);
            return;
        }

        // Elements are cast to String, so the list must hold only strings.
        for (Object prefix : owner.urlPrefixes) {
            if (url.startsWith((String) prefix)) {
                reportPageLoad(view, url, isMainFrame);
                return;
            }
        }
    }

    @Override
    public final void onPageStarted(WebView view) {
        // Each page start gets the bridge again, subject to the owner's visibility check.
        owner.injectBridge(view);
    }


    /**
     * Builds a click payload from the URL, a type name, the view's original URL and, only for
     * main-frame loads, a true flag; a JSON error is logged and the partly filled object is still
     * reported.
     */
    private void reportPageLoad(WebView wv, String url, boolean isMainFrame) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(StringTable.urlKey, url);

            jsonObject.put(StringTable.typeKey, decodeString(
                    54, '\0', 3
            ).intern());
            jsonObject.put(StringTable.originalUrlKey, wv.getOriginalUrl());

            if (isMainFrame) {
                jsonObject.put(StringTable.mainFrameKey, true);
            }

        } catch (JSONException ex) {
            LogUtils.LogError(
                    decodeString(57, '\0', 23).intern(),
                    decodeString(80, '\u96c0', 27).intern() + ex.getLocalizedMessage()
            );
        }

        owner.onAdClicked(jsonObject, wv, owner.mainTracker != null ?
                        owner.mainTracker.getClientWrapper() : null,
                owner.provideData(wv));
    }

    /**
     * Produces a body holding a page event with the event string and the Chrome event type, passes
     * this callback as the source, and logs any failure without rethrowing.
     */
    @Override
    public final void onChromeEvent(WebView wv,  String eventStr) {
        try {
            JSONObject pageEvent = new JSONObject();

            pageEvent.put(StringTable.eventKey, eventStr);
            pageEvent.put(StringTable.eventTypeKey, StringTable.chromeEventType);

            JSONObject body = new JSONObject();
            body.put(StringTable.pageEventKey, pageEvent);

            owner.onWebChromeClientEvent(body, wv, this, owner.provideData(wv));
        } catch (Exception ex) {
            TraceLogger.logError(
                    decodeString(57, '\0', 23).intern(),
                    decodeString(107, '\0', 29).intern(),
                    ex, false
            );
        }
    }


    // XORs table entries with a position-dependent salt and the given mask.
    private static String decodeString(int offset, char mask, int length) {
        char[] var = new char[length];
        for (int i = 0; i < length; i++) {
            // XOR binds looser than multiplication, so the product of salt and position is formed
            // first; the char cast then keeps only the low 16 bits of the long result.
            var[i] = (char) (decodeTable[offset + i] ^ decodeSalt * i ^ mask);
        }
        return new String(var);
    }

    private static char[] decodeTable =
            {};

    private static long decodeSalt = 8944442494388838919L;
}
