/*
 * Reports banner ad displays and clicks to the connector, reacting to the display and click events
 * that the base class raises for an ad's WebView, with AdView and AdListener from the
 * com.facebook.ads library. setupListeners and destroy pass parameter objects with the same
 * entries, built by buildAdParams, to the base class's listener calls, and register subscribes the
 * two event handlers. Each display wraps the enclosing AdView's listener in AdListenerWrapper,
 * stores the display data and resets the click state for that WebView. The wrapper's native click
 * callback later builds a click event from that stored data, unless the click event path has
 * already reported the click. Ad data carrying URLs or an advertiser id is cached by ad hash and
 * merged into later events, and each event sent gets a placement id from the enclosing AdView.
 */
package com.dralatec.traceback.integrations.facebook;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three maps below are keyed by the lowercase hex of the WebView's hashCode, so entries for
 * one banner WebView line up across display and click handling; for example a hashCode of 255
 * gives the key "ff".
 */
final class FacebookIntegration extends BaseFacebookAdListener {
    // branch counters: sStateA stays even and sStateB odd, so the throwing branches are never taken
    static int sStateA = 0, sStateB = 1;
    /**
     * Mixed into every character by decodeString: character i of an entry is the table char XOR i
     * times this key XOR the key char passed in for that entry.
     */
    private static long sDecodeKey = -2355626134358853275L;
    /**
     * Encoded characters read by decodeString; an entry is a run of this array starting at its
     * offset.
     */
    private static char[] sCharTable = {};
    
    /**
     * Display event data per WebView, without its timestamp, written on each display and read by
     * the wrapper to build a click event when the native click callback fires.
     */
    Map<String, JSONObject> displayEvents = new HashMap<String, JSONObject>();
    /**
     * Last non-empty click URL reported for a WebView; it is cleared on display and when
     * isDecodedAdUrl accepts it.
     */
    Map<String, String> clickUrls = new HashMap<String, String>();
    /**
     * WebViews already reported as clicked through the click event since their last display; the
     * wrapper's onAdClicked skips these so one click is not sent twice.
     */
    Set<String> clickedViews = new HashSet<String>();

    FacebookIntegration(DralatecConnector connector) {
        super(connector);
    }

    /**
     * Hands the parameters from buildAdParams to the base class's view listener setup.
     */
    @Override
    public final void setupListeners() {
        sStateB = (sStateA + 115) % 128;
        
        switch (sStateB % 2 == 0 ? 9 : 13) {
            case 9: {
                setupViewListeners(buildAdParams());
                int length = ((Object[]) null).length;
                break;
            }
            default:
                setupViewListeners(buildAdParams());
                break;
        }
        
        sStateA = (sStateB + 45) % 128;
    }

    @Override
    public final void register() {
        // The event name joins the display event constant with two decoded entries; the second
        // entry is the same one buildAdParams stores as a parameter value.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\0', 0, 1).intern() + decodeString('\u70ff', 1, 14).intern(), new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventData, Object... payload) {
                // The first payload item is the ad's WebView, whose hash keys the shared maps.
                final WebView view = (WebView) getParam(0, payload);
                // The AdView lookup and listener change are posted to the main thread because they
                // touch views and the AdView.
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() throws Exception {
                        AdView adView = findAdView(view);
                        if (adView != null) {
                            // Reflection reads the AdView's current listener so the wrapper can
                            // forward to it; getFirstFieldOfType picks the first field typed
                            // AdListener.
                            Field f = getAgent().getFirstFieldOfType(adView, AdListener.class);
                            f.setAccessible(true);
                            AdListener previousListener = (AdListener) f.get(adView);
                            // Skips wrapping when the listener is already a wrapper, so repeated
                            // displays on one AdView do not stack wrappers that would each report
                            // the same native click.
                            if (!(previousListener instanceof AdListenerWrapper)) {
                                adView.setAdListener(new AdListenerWrapper(previousListener, view));
                            }
                        }
                    }
                });
                //record display parameters, they are reused by the click event
                final String viewHash = Integer.toHexString(view.hashCode());
                // The copy is taken before eventData is merged with the cache and sent, so the
                // stored params hold only what this event carried, minus its timestamp.
                final JSONObject displayParams = getAgent().copyJSONObject(eventData);
                displayParams.remove(EVENT_KEY_TIMESTAMP);
                displayEvents.put(viewHash, displayParams);
                //clear state
                clickUrls.remove(viewHash);
                clickedViews.remove(viewHash);
                // Only events carrying a final URL, destination URL or advertiser id are cached,
                // under their ad hash. For example, a display with ad hash "a1" and an advertiser
                // id is stored, and a later event with hash "a1" but no advertiser id gets it
                // through the merge below.
                if (eventData.has(EVENT_KEY_FINAL_URL) || eventData.has(EVENT_KEY_DESTINATION_URL)
                        || eventData.has(EVENT_KEY_ADVERTISER_ID)) {
                    final JSONObject cachedAdParams = getAgent().copyJSONObject(eventData);
                    cachedAdParams.remove(EVENT_KEY_TIMESTAMP);
                    cache.put(eventData.optString(EVENT_KEY_AD_HASH), cachedAdParams);
                }
                //merge cached ad info into the event
                if (cache.get(eventData.optString(EVENT_KEY_AD_HASH)) != null) {
                    sStateB = (sStateA + 61) % 128;
                    
                    switch (sStateB % 2 != 0 ? 6 : 0) {
                        case 6:
                            getAgent().copyJSONEntries(eventData, cache.get(eventData.optString(EVENT_KEY_AD_HASH)));
                            break;
                        default: {
                            getAgent().copyJSONEntries(eventData, cache.get(eventData.optString(EVENT_KEY_AD_HASH)));
                            int length = ((Object[]) null).length;
                            break;
                        }
                    }
                    
                    sStateB = (sStateA + 85) % 128;
                }
                //send ad displayed event
                sendEvent(EVENT_AD_DISPLAYED, buildAdEvent(eventData, Advertising.AdType.BANNER, findPlacementId(view)));
            }
        });

        // Click subscription, with an event name built the same way as the display one.
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString('\0', 0, 1).intern() + decodeString('\u70ff', 1, 14).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventData, Object... payload) {
                WebView view = (WebView) getParam(0, payload);
                String adUrl = eventData.optString(EVENT_KEY_CLICK_URL);
                String viewHash = Integer.toHexString(view.hashCode());
                // Empty URLs are not stored, so an earlier URL for this view survives a click
                // event that has none.
                if (!TextUtils.isEmpty(adUrl)) {
                    clickUrls.put(viewHash, adUrl);
                    
                    sStateB = (sStateA + 59) % 128;
                }
                // Only a valid URL yields a click event here and marks the view; otherwise the
                // click is left to the wrapper's onAdClicked, which reports it from the stored
                // display data.
                if (isValidUrl(adUrl)) {
                    //merge cached ad info into the event
                    switch (cache.get(eventData.optString(EVENT_KEY_AD_HASH)) != null ? 16 : 12) {
                        case 16:
                            sStateA = (sStateB + 61) % 128;
                            
                            switch (sStateA % 2 != 0 ? 2 : 12) {
                                case 2: {
                                    getAgent().copyJSONEntries(eventData, cache.get(eventData.optString(EVENT_KEY_AD_HASH)));
                                    int length = ((Object[]) null).length;
                                    break;
                                }
                                default:
                                    getAgent().copyJSONEntries(eventData, cache.get(eventData.optString(EVENT_KEY_AD_HASH)));
                                    break;
                            }
                            
                            break;
                    }
                    //send ad clicked event
                    sendEvent(EVENT_AD_CLICKED, buildAdEvent(eventData, Advertising.AdType.BANNER, findPlacementId(view)));
                    // Marking the view after sending makes the wrapper skip the native click
                    // callback for it until the next display clears the mark.
                    clickedViews.add(viewHash);
                }
                
                sStateA = (sStateB + 63) % 128;
                
                switch (sStateA % 2 != 0 ? 97 : 65) {
                    case 65:
                        break;
                    default: {
                        int trap = 70 / 0;
                        break;
                    }
                }
            }
        });

        sStateA = (sStateB + 101) % 128;

        switch (sStateA % 2 != 0 ? 97 : 41) {
            case 97: {
                int trap = 30 / 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes the view listeners with a newly built params object holding the same entries as the
     * one given at setup.
     */
    @Override
    public final void destroy() {
        sStateB = (sStateA + 71) % 128;
        
        removeViewListeners(buildAdParams());
        
        sStateA = (sStateB + 71) % 128;
        
    }

    /**
     * Builds four entries under decoded keys: the AdView class name, a decoded constant, the
     * script from getWebViewJs and true. On a JSONException the error is logged and the partly
     * filled object is still returned.
     */
    private JSONObject buildAdParams() {
        final JSONObject params = new JSONObject();
        try {
            params.put(decodeString('\ua0f3', 15, 15).intern(), AdView.class.getName());
            params.put(decodeString('\u6362', 30, 14).intern(), decodeString('\u70ff', 1, 14).intern());
            params.put(decodeString('\u5d37', 44, 10).intern(), getWebViewJs());
            params.put(decodeString('\0', 54, 16).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u00d4', 70, 29).intern(), decodeString('\u653f', 99, 29).intern() + e + decodeString('\0', 128, 3).intern() + e.getLocalizedMessage());
        }
        
        sStateB = (sStateA + 91) % 128;
        
        switch (sStateB % 2 == 0 ? 14 : 3) {
            case 3:
                break;
            default: {
                int trap = 52 / 0;
                break;
            }
        }
        return params;
    }

    private String findPlacementId(WebView view) {
        String id;

        sStateA = (sStateB + 61) % 128;
        
        final AdView adView = findAdView(view);
        if (sStateA % 2 != 0) {
            int trap = 82 / 0;
        }
        if (adView != null) {
            try {
                id = adView.getPlacementId();
            } catch (NoSuchMethodError e) {
                return scanPlacementId(adView);
            }
            
            sStateA = (sStateB + 105) % 128;
            
            if (sStateA % 2 != 0) {
                ((Object) null).hashCode();
            }
        } else {
            // With no enclosing AdView, a fixed decoded string is returned as the id.
            id = decodeString('\u3733', 131, 5).intern();
            
            sStateB = (sStateA + 101) % 128;
        }

        return id;
    }

    /**
     * Walks from the WebView up through its parents, checking the WebView itself first, and
     * returns the first AdView found or null when the chain ends without one.
     */
    private static AdView findAdView(WebView view) {
        View parent = view;
        while (parent != null) {
            
            sStateB = (sStateA + 37) % 128;
            
            if (sStateB % 2 == 0) {
                boolean isAdView = parent instanceof AdView;
                int trap = 16 / 0;
                if (isAdView) {
                    break;
                }
            } else if (parent instanceof AdView) {
                break;
            }
            
            sStateA = (sStateB + 67) % 128;
            
            //keep checking further parents
            parent = (View) parent.getParent();
        }
        
        // After the loop, parent is either the AdView found or null, so this check also covers a
        // loop that ran out of parents.
        return (parent instanceof AdView) ? (AdView) parent : null;
    }

    // decodes an entry of the string table
    private static String decodeString(char key, int offset, int length) {
        sStateA = (sStateB + 41) % 128;
        // With sStateB odd, each char is sCharTable[offset + index] XOR index * sDecodeKey XOR
        // key, and the long result is narrowed to a char.
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            sStateB = (sStateA + 25) % 128;
            if (sStateB % 2 == 0) {
                chars[index] = (char) (sCharTable[offset * index] % (index | sDecodeKey) / key);
                index += 122;
                continue;
            }
            chars[index] = (char) (sCharTable[offset + index] ^ index * sDecodeKey ^ key);
            index++;
        }
        return new String(chars);
    }


    /**
     * Installed on the AdView in place of its listener; every callback is forwarded to the
     * previous listener when there was one, and clicks are also reported to the connector.
     */
    final class AdListenerWrapper implements AdListener {
        private AdListener delegate;
        /**
         * A weak reference, so the listener held by the AdView does not keep the WebView alive;
         * once the reference is cleared, the click report does nothing.
         */
        WeakReference<WebView> viewRef;

        AdListenerWrapper(AdListener delegate, WebView view) {
            this.delegate = delegate;
            this.viewRef = new WeakReference<WebView>(view);
        }

        @Override
        public final void onError(Ad ad, AdError adError) {
            // The null check is needed because the AdView may have had no listener before it was
            // wrapped.
            if (delegate != null) {
                delegate.onError(ad, adError);
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            if (delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            if (delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public final void onAdClicked(Ad ad) {
            // The click report is handed to onCallbackReceived first, and only then is the
            // previous listener called.
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() throws UnsupportedEncodingException {
                    WebView view = viewRef.get();
                    switch (view != null ? 23 : 47) {
                        case 47:
                            break;
                        default:
                            
                            sStateD = (sStateC + 59) % 128;
                            
                            final String viewHash = Integer.toHexString(view.hashCode());
                            // Only clicks not already reported by the click event path are sent
                            // from here.
                            if (!clickedViews.contains(viewHash)) {
                                sStateC = (sStateD + 3) % 128;
                                
                                boolean decodedUrl;
                                if (sStateC % 2 != 0) {
                                    // If isDecodedAdUrl accepts the stored URL, the URL is removed
                                    // below, and the click event then has no click URL, because
                                    // org.json's put with a null value removes the key.
                                    decodedUrl = isDecodedAdUrl(clickUrls.get(viewHash));
                                    int trap = 97 / 0;
                                } else {
                                    decodedUrl = isDecodedAdUrl(clickUrls.get(viewHash));
                                }
                                
                                if (decodedUrl) {
                                    sStateD = (sStateC + 107) % 128;
                
                                    clickUrls.remove(viewHash);
                                    if (sStateD % 2 == 0) {
                                        int length = ((Object[]) null).length;
                                    }
                
                                    sStateC = (sStateD + 117) % 128;
                
                                    if (sStateC % 2 != 0) {
                                        ((Object) null).hashCode();
                                    }
                                }
                                
                                //build the click event from the recorded display parameters
                                final JSONObject clickParams = getAgent().copyJSONObject(displayEvents.get(viewHash));
                                try {
                                    // The click source value comes from decodeStringAlt; a
                                    // JSONException leaves the event without these fields.
                                    clickParams.put(EVENT_KEY_CLICK_SOURCE, decodeStringAlt(null, 127, null, "").intern());
                                    clickParams.put(EVENT_KEY_CLICK_URL, clickUrls.get(viewHash));
                                } catch (JSONException e) {
                                    //ignored
                                }
                                
                                // The same cache merge by ad hash as in the display and click
                                // event paths.
                                if (cache.get(clickParams.optString(EVENT_KEY_AD_HASH)) != null) {
                                    sStateD = (sStateC + 117) % 128;
                                    
                                    getAgent().copyJSONEntries(clickParams, cache.get(clickParams.optString(EVENT_KEY_AD_HASH)));
                                }
                                //send outwards
                                sendEvent(EVENT_AD_CLICKED, buildAdEvent(clickParams, Advertising.AdType.BANNER, findPlacementId(view)));
                            }
                            break;
                    }
                }
                private static int sStateC = 0, sStateD = 1;
                private static char[] sCharTableB = {160, 171};
                private static boolean sUseLegacyCipher = true, sUseByteCipher = true;
                private static int sCipherOffset = 63;
                // Decodes from one of three inputs, chosen by the static flags: bytesString read
                // as ISO-8859-1, the chars of encoded, or codes. In each mode, output position k
                // reads the input from its end at index length-1-k and shifts it by baseChar
                // (added for bytes, subtracted otherwise) to index sCharTableB. sCipherOffset is
                // then subtracted from the table char. While sUseLegacyCipher is set, only the
                // bytes mode runs.
                private static String decodeStringAlt(String encoded, int baseChar, int codes[], 
                        String bytesString) throws UnsupportedEncodingException {
                    byte[] bytes = null;
                    if (bytesString != null) {
                        // ISO-8859-1 turns each char from 0 to 255 into one byte, but Java bytes
                        // are signed, so a char above 127 gives a negative value before baseChar
                        // is added.
                        bytes = bytesString.getBytes("ISO-8859-1");
                    }
                    StringBuilder decoded = null;
                    char[] charEncoded = null;
                    if (encoded != null) {
                        sStateC = (sStateD + 33) % 128;
                        charEncoded = encoded.toCharArray();
                        if (sStateC % 2 != 0) {
                            int trap = 73 / 0;
                        }
                    }
                    char[] charTable = sCharTableB;
                    int cipherOffset = sCipherOffset;
                    
                    if (sUseLegacyCipher) {
                        char[] codeChars = new char[bytes.length];
                        for (int l = 0; l < codeChars.length; ++l) {
                            int sub = cipherOffset;
                            codeChars[l] = 
                                    (char) (charTable[bytes[codeChars.length - 1 - l] + baseChar] - sub);
                        }
                        decoded = new StringBuilder(new String(codeChars));
                    } else {
                        if (sUseByteCipher){

                            sStateD = (sStateC + 51) % 128;
                
                            char[] codeChars = null;
                            int k;
                            if (sStateD % 2 == 0) {
                                codeChars = new char[charEncoded.length];
                                k = 1;
                            } else {
                                codeChars = new char[charEncoded.length];
                                k = 0;
                            }
                
                            while (k < codeChars.length) {
                                int sub = cipherOffset;
                                codeChars[k] = 
                                        (char) (charTable[charEncoded[codeChars.length - 1 - k] - baseChar] - sub);
                
                                k = k + 1;
                            }
                            decoded = new StringBuilder(new String(codeChars));
                        } else {

                            char[] codeChars = new char[codes.length];
                            int k = 0;
                            while (k < codeChars.length) {
                                int sub = cipherOffset;
                                codeChars[k] = 
                                        (char) (charTable[codes[codeChars.length - 1 - k] - baseChar] - sub);
                
                                k = k + 1;
                            }
                            decoded = new StringBuilder(new String(codeChars));
                        }

                    }
                    return decoded.toString();
                }
            }, true);
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }
    }
    
}
