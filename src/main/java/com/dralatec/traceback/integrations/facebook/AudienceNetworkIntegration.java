/*
 * Follows Facebook Audience Network ad activities in the host app and turns their lifecycle into
 * analytics events. setupListeners and destroy hand the base listener the same parameters naming
 * AudienceNetworkActivity. register subscribes four local events: display, display extra, click
 * and close. On display the code reads the activity's intent extras and resets the per-ad fields.
 * It then wraps the ad's InterstitialAd listener by reflection or registers an AdActionReceiver
 * for that ad id. Later clicks, video progress and close events reuse those fields, and extraData
 * keeps the first usable impression extra so that later payloads can merge its entries.
 */
package com.dralatec.traceback.integrations.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class AudienceNetworkIntegration extends BaseFacebookAdListener {
    /**
     * XOR term that decryptString multiplies by each character index.
     */
    private static long stringKey = -2229821242365507747L;
    /**
     * Shared character table that decryptString reads by offset and length; every decoded key,
     * value and pattern in this class comes from it.
     */
    private static char[] encodedChars;
    /**
     * Last non-empty click URL seen by the click handler. Display resets it to null, and the
     * broadcast receiver may clear it.
     */
    private String clickUrl;
    /**
     * Copy of the first impression extra that holds ad data, without its timestamp. Null means
     * none has been accepted yet for the current ad, which lets sendImpressionExtra accept one.
     */
    private JSONObject extraData;
    /**
     * Copy of the display event's user data, without its timestamp. Click and video events are
     * built from it.
     */
    private JSONObject eventData;
    private String placementId;
    /**
     * Receiver registered by the most recent display that took the broadcast path; the close
     * handler unregisters it.
     */
    private AdActionReceiver receiver;
    private Advertising.AdType adType;
    /**
     * Set once a click event is sent through the click handler, so the broadcast receiver does not
     * report the same click a second time.
     */
    private boolean clicked;

    static {
        // Fills the table with 1360 chars through a char view of a byte buffer. Any failure is
        // rethrown unchecked through sneakyThrow, so class initialization fails rather than
        // leaving the table null.
        try {
            char[] chars = new char[1360];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(chars, 0, 1360);
            encodedChars = chars;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    AudienceNetworkIntegration(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public final void setupListeners() {
        setupActivityListener(buildAdParams(AudienceNetworkActivity.class.getName()));
    }

    @Override
    public final void register() {

        // Each event name is the base constant followed by two decoded suffixes. All four
        // registrations use the same suffix pair, and the second suffix is also the value that
        // buildAdParams stores.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decryptString('\0', 1, 0).intern()
                + decryptString('\0', 16, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject userData, Object... args) {
                // The activity arrives as the second vararg, fetched by index 1.
                Activity activity = (Activity) getParam(1, args);
                // Activities that match none of the ad types return here. Only a browser activity
                // emits an event, and that event carries the adType and placementId still set from
                // the previous ad.
                if (!isVideoAd(activity) && !isInterstitialAd(activity) && !isRewardedVideoAd(activity)
                        && !AudienceNetworkActivity.Type.REWARDED_VIDEO.toString().equals(getIntentAdType(activity))) {
                    if (AudienceNetworkActivity.Type.BROWSER.toString().equals(getIntentAdType(activity))) {
                        sendEvent(EVENT_BROWSER_DISPLAYED, buildAdEvent(userData, adType, placementId));
                    }
                    return;
                }

                // falls back to listening for the ad's local broadcasts when the listener can't be wrapped
                if (!isInterstitialAd(activity) || !wrapInterstitialListener(activity)) {
                    // Reached for every non-interstitial ad and for interstitials whose listener
                    // could not be wrapped. The short-circuit means wrapping is attempted only for
                    // interstitial types.
                    String adId = getIntentAdId(activity);
                    IntentFilter filters = new IntentFilter();
                    // Each action is a decoded prefix joined to the ad id. AdActionReceiver later
                    // splits the action and checks that the second part equals this same id.
                    filters.addAction(decryptString('\0', 48, 677).intern() + adId);
                    filters.addAction(decryptString('\u0b26', 40, 725).intern() + adId);
                    filters.addAction(decryptString('\ud9b5', 40, 765).intern() + adId);
                    filters.addAction(decryptString('\u836a', 38, 805).intern() + adId);
                    filters.addAction(decryptString('\0', 36, 843).intern() + adId);
                    filters.addAction(decryptString('\0', 46, 879).intern() + adId);
                    filters.addAction(decryptString('\0', 41, 925).intern() + adId);
                    filters.addAction(decryptString('\0', 39, 966).intern() + adId);
                    filters.addAction(decryptString('\u7045', 38, 1005).intern() + adId);
                    filters.addAction(decryptString('\0', 42, 1043).intern() + adId);
                    filters.addAction(decryptString('\u4cdf', 57, 1085).intern() + adId);
                    filters.addAction(decryptString('\0', 54, 1142).intern() + adId);
                    filters.addAction(decryptString('\uc53c', 53, 1196).intern() + adId);
                    // Stored in the field so the close handler can unregister it. A later display
                    // replaces the reference.
                    receiver = new AdActionReceiver(adId);
                    LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filters);
                }

                // The timestamp is removed so that events built later from this copy do not carry
                // the display time.
                eventData = getAgent().copyJSONObject(userData);
                eventData.remove(EVENT_KEY_TIMESTAMP);
                // Per-ad click state is reset before the display event, so a click from the
                // previous ad cannot suppress or supply this one.
                clickUrl = null;
                clicked = false;

                if (isVideoAd(activity)) {
                    adType = Advertising.AdType.INTERSTITIAL;
                } else if (isInterstitialAd(activity)) {
                    adType = Advertising.AdType.INTERSTITIAL;
                } else {
                    if (isRewardedVideoAd(activity)) {
                        adType = Advertising.AdType.VIDEO;
                    } else {
                        adType = Advertising.AdType.REWARDED_VIDEO;
                    }
                }

                // The placement id comes from the broadcast receiver registered for the same ad
                // id. It is null when no receiver matches.
                placementId = findReceiverPlacementId(activity, getIntentAdId(activity));
                // Cleared before any extra is extracted, so that sendImpressionExtra accepts the
                // first extra for this ad.
                extraData = null;
                sendEvent(EVENT_AD_DISPLAYED, buildAdEvent(userData, adType, placementId));

                // The ad hash is copied from the display data. If userData has no hash, optString
                // returns null and JSONObject.put with null removes the key instead of storing it.
                JSONObject extra = extractAdData(activity);
                if (extra != null) {
                    try {
                        extra.put(EVENT_KEY_AD_HASH, userData.optString(EVENT_KEY_AD_HASH, null));
                    } catch (JSONException ignored) {
                    }
                    sendImpressionExtra(extra);
                }
            }
        });

        registerForEvent(EVENT_INTG_AD_DISPLAYED_EXTRA + decryptString('\0', 1, 0).intern()
                + decryptString('\0', 16, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject userData, Object... args) {
                // Extras arriving from elsewhere pass the same first-wins gate as the one
                // extracted at display.
                sendImpressionExtra(userData);
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + decryptString('\0', 1, 0).intern()
                + decryptString('\0', 16, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject extra, Object... args) {
                // optString returns an empty string when the key is missing. Only a non-empty
                // value overwrites the field, so an earlier URL is kept.
                String clickUrl = extra.optString(EVENT_KEY_CLICK_URL);
                if (!TextUtils.isEmpty(clickUrl)) {
                    AudienceNetworkIntegration.this.clickUrl = clickUrl;
                }

                // Here clickUrl is the local value from this event. Setting clicked stops
                // AdActionReceiver from sending a second click for the same ad.
                if (isValidUrl(clickUrl)) {
                    if (extraData != null) {
                        getAgent().copyJSONEntries(extra, extraData);
                    }
                    sendEvent(EVENT_AD_CLICKED, buildAdEvent(extra, adType, placementId));
                    clicked = true;
                }
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + decryptString('\0', 1, 0).intern()
                + decryptString('\0', 16, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject extra, Object... args) {
                // Video, interstitial and rewarded-video activities, including an intent type
                // equal to REWARDED_VIDEO, fall through to the ad-close event. Every other
                // activity returns, and only a browser activity sends browser-closed.
                Activity activity = (Activity) getParam(1, args);
                if (!isVideoAd(activity)) {
                    if (isInterstitialAd(activity) || isRewardedVideoAd(activity)) {
                        // reported as an ad close below
                    } else if (AudienceNetworkActivity.Type.REWARDED_VIDEO.toString().equals(getIntentAdType(activity))) {
                        // its a RewardedVideo end event
                    } else {
                        if (AudienceNetworkActivity.Type.BROWSER.toString().equals(getIntentAdType(activity))) {
                            // its an in-app browser event
                            sendEvent(EVENT_BROWSER_CLOSED, buildAdEvent(extra, adType, placementId));
                        }
                        return;
                    }
                }

                // Entries from the accepted impression extra are merged into the close payload
                // when one exists.
                if (extraData != null) {
                    getAgent().copyJSONEntries(extra, extraData);
                }
                sendEvent(EVENT_AD_CLOSED, buildAdEvent(extra, adType, placementId));

                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            }
        });
    }

    @Override
    public final void destroy() {
        // Parameters are rebuilt exactly as in setupListeners so the base listener can match the
        // registration it is removing.
        removeActivityListener(buildAdParams(AudienceNetworkActivity.class.getName()));
    }

    /**
     * Builds four entries under decoded keys: the activity class name, a decoded value, the
     * WebView script from getWebViewJs, and the boolean true. A JSONException is logged and
     * whatever was put so far is returned.
     */
    private JSONObject buildAdParams(String className) {
        JSONObject params = new JSONObject();
        try {
            params.put(decryptString('\ucb97', 14, 17).intern(), className);
            params.put(decryptString('\0', 14, 31).intern(), decryptString('\0', 16, 1).intern());
            params.put(decryptString('\0', 10, 45).intern(), getWebViewJs());
            params.put(decryptString('\u58a7', 16, 55).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decryptString('\ueb61', 35, 71).intern(),
                    decryptString('\ueed7', 29, 106).intern() + e
                    + decryptString('\ue860', 3, 135).intern() + e.getLocalizedMessage());
        }
        return params;
    }

    /**
     * Each classifier re-reads the intent type and compares it to fixed decoded names. A null
     * type, for example from missing extras, makes it false.
     */
    private boolean isRewardedVideoAd(Activity activity) {
        String adType = getIntentAdType(activity);
        if (adType == null) {
            return false;
        }
        return adType.equals(decryptString('\0', 5, 138).intern())
                || adType.equals(decryptString('\u11b8', 17, 143).intern());
    }

    private boolean isVideoAd(Activity activity) {
        String adType = getIntentAdType(activity);
        if (adType == null) {
            return false;
        }
        return adType.equals(decryptString('\0', 7, 160).intern())
                || adType.equals(decryptString('\u7e2f', 21, 167).intern());
    }

    /**
     * Matches five decoded names. extractAdData treats the first, second and fifth of these as one
     * subset.
     */
    private boolean isInterstitialAd(Activity activity) {
        String adType = getIntentAdType(activity);
        if (adType == null) {
            return false;
        }
        return adType.equals(decryptString('\u6af7', 6, 188).intern())
                || adType.equals(decryptString('\ufe73', 25, 194).intern())
                || adType.equals(decryptString('\u75f7', 25, 219).intern())
                || adType.equals(decryptString('\u2cd7', 28, 244).intern())
                || adType.equals(decryptString('\u49f5', 29, 272).intern());
    }

    /**
     * Missing extras or a missing key throw a NullPointerException inside the try. That is
     * reported and null is returned, so each classifier call on such an activity reports one
     * error.
     */
    private String getIntentAdType(Activity activity) {
        String adType = null;
        try {
            adType = activity.getIntent().getExtras().get(decryptString('\0', 8, 301).intern()).toString();
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString('\ueb61', 35, 71).intern(),
                    decryptString('\u9b26', 27, 309).intern(), decryptString('\0', 8, 336).intern(), e);
        }

        return adType;
    }

    /**
     * Uses one of three sources. Three of the interstitial names use a reflective search for a
     * non-null String field of the activity. The other interstitial names read objects in the
     * intent bundle. Every other type parses a response string taken from the bundle, or from a
     * field when the bundle has none.
     */
    private JSONObject extractAdData(Activity activity) {
        JSONObject adData = null;
        if (isInterstitialAd(activity)) {
            String adType = getIntentAdType(activity);
            if (adType != null && (adType.equals(decryptString('\u6af7', 6, 188).intern())
                    || adType.equals(decryptString('\ufe73', 25, 194).intern())
                    || adType.equals(decryptString('\u49f5', 29, 272).intern()))) {
                // Searches the activity with a one-entry name list and limit argument 4. The
                // String value found becomes the destination URL, and decodeRedirectUrl derives
                // the final URL from it.
                ObjectField objectField = getAgent().getObjectField(activity, new ObjectFieldChecker() {
                    @Override
                    public final boolean check(ObjectField field) {
                        return field.getField().getType().equals(String.class) && field.getValue() != null;
                    }
                }, new FieldGetter() {
                    @Override
                    public final Field[] get(Object object) {
                        return getAgent().getFields(object, true);
                    }
                }, Arrays.asList(new String[]{decryptString('\u17e7', 13, 1276).intern()}), 4);
                if (objectField != null) {
                    String destUrl = (String) objectField.getValue();
                    adData = buildAdData(destUrl, decodeRedirectUrl(destUrl), decryptString('\u2bcd', 6, 485).intern());
                }
            } else {
                adData = extractAdDataFromFields(activity);
            }
        } else {
            final Bundle bundle = activity.getIntent().getExtras();
            String response = null;
            if (bundle != null) {
                // Tries two decoded bundle keys in order. A String is used as is, a byte array is
                // gunzipped, and any other type leaves the response null.
                Object requestResponse = bundle.get(decryptString('\0', 34, 344).intern());
                if (requestResponse == null) {
                    requestResponse = bundle.get(decryptString('\u9246', 6, 378).intern());
                }
                if (requestResponse instanceof String) {
                    response = (String) requestResponse;
                } else if (requestResponse instanceof byte[]) {
                    response = gunzipString((byte[]) requestResponse);
                }
            }
            if (response == null) {
                // Reflective fallback with the same checker as the interstitial path, but with
                // limit 5.
                ObjectField objectField = getAgent().getObjectField(activity, new ObjectFieldChecker() {
                    @Override
                    public final boolean check(ObjectField field) {
                        return field.getField().getType().equals(String.class) && field.getValue() != null;
                    }
                }, new FieldGetter() {
                    @Override
                    public final Field[] get(Object object) {
                        return getAgent().getFields(object, true);
                    }
                }, Arrays.asList(new String[]{decryptString('\u17e7', 13, 1276).intern()}), 5);
                if (objectField != null) {
                    response = (String) objectField.getValue();
                }
            }
            if (response == null) {
                return null;
            }
            // The response is split on a decoded separator, and each piece is cut at the first
            // decoded delimiter. The first piece that matches either pattern wins, and the
            // separator is put back in front of the captured group.
            String[] urls = response.split(decryptString('\u122f', 7, 384).intern());
            String destUrl = null, finalUrl = null;
            for (String url : urls) {
                url = url.split(decryptString('\u954e', 4, 391).intern())[0];
                Pattern pattern = Pattern.compile(decryptString('\0', 19, 395).intern());
                Matcher matcher = pattern.matcher(url);
                // A direct match gives no final URL. A redirect match decodes its final URL from
                // the rebuilt destination.
                if (matcher.matches()) {
                    destUrl = decryptString('\u122f', 7, 384).intern() + matcher.group(1);
                    finalUrl = null;
                    break;
                } else {
                    Pattern redirectPattern = Pattern.compile(decryptString('\0', 23, 414).intern());
                    Matcher redirectMatcher = redirectPattern.matcher(url);
                    if (redirectMatcher.matches()) {
                        destUrl = decryptString('\u122f', 7, 384).intern() + redirectMatcher.group(1);
                        finalUrl = decodeRedirectUrl(destUrl);
                        break;
                    }
                }
            }

            // Null when no piece matches either pattern, so no impression extra is sent.
            if (destUrl == null) {
                return null;
            }

            adData = buildAdData(destUrl, finalUrl, decryptString('\u1d5e', 4, 437).intern());
        }
        return adData;
    }

    /**
     * JSONObject.put with a null value removes the key. A null finalUrl therefore leaves that key
     * absent rather than holding JSON null.
     */
    private JSONObject buildAdData(String destUrl, String finalUrl, String source) {
        JSONObject adData = new JSONObject();
        try {
            adData.put(EVENT_KEY_DESTINATION_URL, destUrl);
            adData.put(EVENT_KEY_FINAL_URL, finalUrl);
            adData.put(EVENT_KEY_IMP_EXTRA_SOURCE, source);
        } catch (JSONException ignored) {
        }
        return adData;
    }

    /**
     * Returns null for URLs that start with a decoded prefix. Otherwise it takes the text after
     * the first occurrence of a five-char marker and URL-decodes it. If the marker is missing,
     * indexOf gives -1, so the substring starts at index 4. A null URL or a decoding failure is
     * reported and null is returned.
     */
    private String decodeRedirectUrl(String destUrl) {
        String decodedUrl = null;
        try {
            if (destUrl.startsWith(decryptString('\u959e', 12, 441).intern())) {
                return null;
            }
            decodedUrl = destUrl.substring(destUrl.indexOf(decryptString('\0', 5, 453).intern()) + 5);
            decodedUrl = URLDecoder.decode(decodedUrl, decryptString('\u6b92', 5, 458).intern());
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString('\ueb61', 35, 71).intern(),
                    decryptString('\u0e29', 22, 463).intern(), decryptString('\0', 8, 336).intern(), e);
        }
        return decodedUrl;
    }

    /**
     * Reads a decoded bundle entry, then the first List field of that object. For each list entry
     * it checks the entry itself and then each of its fields, and the first one yielding ad data
     * wins. Reflection errors are reported and null is returned.
     */
    private JSONObject extractAdDataFromFields(Activity activity) {
        final Bundle bundle = activity.getIntent().getExtras();
        Object object;
        if ((object = bundle.get(decryptString('\0', 14, 491).intern())) != null) {
            try {
                final Field listField = getAgent().getFirstFieldOfType(object.getClass(), List.class);
                final List<?> entries = (List<?>) listField.get(object);
                if (entries != null) {
                    final FieldDefinition definition = getAgent().createFieldDefBuilder().setTypeToFind(Object.class).searchForExactType(false).build();
                    for (Object entry : entries) {
                        JSONObject data = extractAdDataFromObject(entry);
                        if (data != null) {
                            return data;
                        }
                        for (Field innerField : getAgent().getFields(entry.getClass(), definition)) {
                            data = extractAdDataFromObject(innerField.get(entry));
                            if (data != null) {
                                return data;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                getAgent().sendErrorForIntegration(decryptString('\ueb61', 35, 71).intern(),
                        decryptString('\0', 49, 505).intern() + e.getLocalizedMessage(),
                        decryptString('\0', 8, 336).intern(), e);
            }
        }
        return null;
    }

    /**
     * An object yields ad data only if it has a string under a decoded name. That string becomes
     * the destination URL, and one of its query parameters becomes the final URL.
     */
    private JSONObject extractAdDataFromObject(Object object) {
        if (object == null) {
            return null;
        }
        String impressionUrl = getAgent().getFirstString(object, decryptString('\0', 9, 554).intern());
        if (impressionUrl != null) {
            return buildAdData(impressionUrl,
                    getAgent().getQueryParameter(impressionUrl, decryptString('\ubb2c', 4, 563).intern()),
                    decryptString('\0', 6, 567).intern());
        }
        return null;
    }

    /**
     * Any failure, including input that is not gzip, returns null, so extractAdData moves on to
     * its reflective fallback.
     */
    private static String gunzipString(byte[] compressed) {
        String string;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
            GZIPInputStream gis = new GZIPInputStream(bis);
            string = readStreamToString(gis);
            gis.close();
            bis.close();
        } catch (Exception e) {
            return null;
        }
        return string;
    }

    /**
     * Reads in 4096-char chunks until read returns -1. InputStreamReader decodes with the platform
     * default charset.
     */
    private static String readStreamToString(InputStream is) throws IOException {
        StringWriter sw = new StringWriter();
        InputStreamReader reader = new InputStreamReader(is);
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sw.write(buffer, 0, n);
        }

        String s = sw.toString();
        sw.close();
        reader.close();

        return s;
    }

    // only the first impression extra that carries ad data is recorded per displayed ad
    private void sendImpressionExtra(JSONObject extra) {
        if (extraData != null) {
            return;
        }

        // An extra counts only if it has a final URL, a destination URL or an advertiser id.
        // Others are dropped, and a later extra may still be accepted.
        boolean hasData = extra.has(EVENT_KEY_FINAL_URL) || extra.has(EVENT_KEY_DESTINATION_URL)
                || extra.has(EVENT_KEY_ADVERTISER_ID);

        if (!hasData) {
            return;
        }

        // The stored copy has no timestamp, so merging it into later events does not overwrite
        // their own timestamps.
        extraData = getAgent().copyJSONObject(extra);
        extraData.remove(EVENT_KEY_TIMESTAMP);

        // The event is built from the incoming extra, which keeps its timestamp.
        sendEvent(EVENT_IMP_EXTRA, buildAdEvent(extra, adType, placementId));
    }

    /**
     * Copies the base data, sets the click source and URL, and merges any accepted impression
     * extra. A null URL removes the click-URL key, because JSONObject.put with null removes.
     */
    private void sendClickEvent(JSONObject data, Advertising.AdType type, String placementId, String url,
            String clickSource) {
        JSONObject clickData = getAgent().copyJSONObject(data);
        try {
            clickData.put(EVENT_KEY_CLICK_SOURCE, clickSource);
            clickData.put(EVENT_KEY_CLICK_URL, url);
        } catch (JSONException ignored) {
        }
        if (extraData != null) {
            getAgent().copyJSONEntries(clickData, extraData);
        }
        sendEvent(EVENT_AD_CLICKED, buildAdEvent(clickData, type, placementId));
    }

    /**
     * Tries three decoded extra keys in order, and the first one present gives the id. getString
     * returns null when that value is not a String. Missing extras are reported and null is
     * returned.
     */
    private String getIntentAdId(Activity activity) {
        try {
            String extraKey = null;
            final String[] keys = new String[]{
                    decryptString('\ua58b', 8, 573).intern(),
                    decryptString('\0', 22, 581).intern(),
                    decryptString('\ud51d', 30, 603).intern()
            };
            for (String key : keys) {
                if (activity.getIntent().getExtras().containsKey(key)) {
                    extraKey = key;
                    break;
                }
            }
            if (extraKey == null) {
                return null;
            }
            return activity.getIntent().getExtras().getString(extraKey);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString('\ueb61', 35, 71).intern(),
                    decryptString('\0', 44, 633).intern() + e.getLocalizedMessage(),
                    decryptString('\0', 8, 336).intern(), e);
            return null;
        }
    }

    /**
     * Looks for a non-null InterstitialAd field in the activity, with limit 9, and then the ad's
     * listener field. The wrapping is posted to the main thread, and true is returned as soon as
     * it is posted. The display handler then skips broadcast registration even if the posted work
     * fails.
     */
    private boolean wrapInterstitialListener(Activity activity) {
        try {
            ObjectField field = getAgent().getObjectField(activity, new ObjectFieldChecker() {
                @Override
                public final boolean check(ObjectField objectField) {
                    return objectField.getField().getType().equals(InterstitialAd.class) && objectField.getValue() != null;
                }
            }, new FieldGetter() {
                @Override
                public final Field[] get(Object object) {
                    return getAgent().getFields(object, true);
                }
            }, Arrays.asList(new String[]{decryptString('\u17e7', 13, 1276).intern()}), 9);

            if (field != null) {
                final InterstitialAd ad = (InterstitialAd) field.getValue();
                final Field adListenerField = getAgent().getFirstFieldOfType(field.getValue(), InterstitialAdListener.class);
                final SafeRunnable runnable = new SafeRunnable() {
                    @Override
                    public final void safeRun() throws Exception {
                        InterstitialAdListener listener = (InterstitialAdListener) adListenerField.get(ad);
                        // The instanceof check keeps an ad shown again from being wrapped twice.
                        if (!(listener instanceof InterstitialListenerWrapper)) {
                            listener = new InterstitialListenerWrapper(listener);
                            ad.setAdListener(listener);
                        }
                    }
                };
                postOnMainThread(runnable);
                return true;
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString('\ueb61', 35, 71).intern(),
                    decryptString('\0', 27, 1249).intern(), decryptString('\0', 8, 336).intern(), e);
        }
        return false;
    }

    /**
     * Reads the key sets of LocalBroadcastManager's private HashMap fields, which hold the
     * registered receivers. Receivers whose class name starts with a decoded prefix are skipped.
     * The first receiver whose decoded string field equals the ad id is scanned for its placement.
     * A cast or reflection failure is reported and null is returned.
     */
    private String findReceiverPlacementId(Activity activity, String adId) {
        try {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
            final List<Object> registeredReceivers = new ArrayList<>();
            for (final Field field : findBroadcastMapFields()) {
                field.setAccessible(true);
                registeredReceivers.addAll(((HashMap<?, ?>) field.get(broadcastManager)).keySet());
            }
            for (Object registered : registeredReceivers) {
                BroadcastReceiver broadcastReceiver = (BroadcastReceiver) registered;
                if (broadcastReceiver.getClass().getName().startsWith(decryptString('\0', 10, 1289).intern())) {
                    continue;
                }
                // A null adId never matches, so the method returns null without scanning.
                if (adId != null && adId.equals(getAgent().getFirstString(broadcastReceiver,
                        decryptString('\0', 20, 1299).intern()))) {
                    return scanPlacementId(broadcastReceiver);
                }
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString('\ueb61', 35, 71).intern(),
                    decryptString('\ub457', 24, 1319).intern(), decryptString('\0', 8, 336).intern(), e);
        }
        return null;
    }

    /**
     * Keeps only HashMap fields whose generic type text contains a decoded fragment, which narrows
     * the declared fields to the receiver maps read above.
     */
    private static List<Field> findBroadcastMapFields() {
        final List<Field> broadcastMaps = new ArrayList<>();
        for (Field field : LocalBroadcastManager.class.getDeclaredFields()) {
            if (field.getType().equals(HashMap.class)
                    && field.getGenericType().toString().contains(decryptString('\ub29f', 17, 1343).intern())) {
                broadcastMaps.add(field);
            }
        }
        return broadcastMaps;
    }

    // decodes a string from the encoded character table
    private static String decryptString(char key, int length, int offset) {
        // Each char is the table char XORed with index times stringKey and then with key. The cast
        // keeps only the low 16 bits of the long product. At index 0 the product is 0, so only key
        // applies, and a key of '\0' leaves just the index term.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    /**
     * The unchecked cast lets a checked exception escape without being declared. It never returns
     * normally, and the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Forwards every callback to the original listener when it is non-null. Clicks and dismissals
     * also schedule this integration's own work through onCallbackReceived before forwarding.
     */
    final class InterstitialListenerWrapper implements InterstitialAdListener {
        private InterstitialAdListener wrappedListener;


        InterstitialListenerWrapper(InterstitialAdListener wrappedListener) {
            this.wrappedListener = wrappedListener;
        }


        @Override
        public final void onError(Ad ad, AdError adError) {
            if (wrappedListener != null) {
                wrappedListener.onError(ad, adError);
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onAdLoaded(ad);
            }
        }

        @Override
        public final void onAdClicked(Ad ad) {
            final CallbackSafeRunnable runnable = new CallbackSafeRunnable() {
                private long textKey = 8137765380804136636L;

                @Override
                public final void safeRun() {
                    // The click URL is the destination URL of the accepted impression extra, or
                    // null if none was accepted. The payload is built from eventData saved at
                    // display.
                    String originalUrl = extraData != null ? extraData.optString(EVENT_KEY_DESTINATION_URL, null) : null;
                    sendClickEvent(eventData, adType, placementId, originalUrl, decodeText("").intern());
                }

                private String decodeText(String text) {
                    char[] chars = text != null ? text.toCharArray() : null;
                    char[] decoded = CharShuffler.shuffleChars(textKey, chars);
                    for (int i = 4; i < decoded.length; i++) {
                        decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * textKey);
                    }
                    return new String(decoded, 4, decoded.length - 4);
                }
            };
            onCallbackReceived(runnable);
            if (wrappedListener != null) {
                wrappedListener.onAdClicked(ad);
            }
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onLoggingImpression(ad);
            }
        }

        @Override
        public final void onInterstitialDisplayed(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onInterstitialDisplayed(ad);
            }
        }

        @Override
        public final void onInterstitialDismissed(Ad ad) {
            // Dismissal puts the original listener back on the ad, so the wrapper does not stay on
            // after the ad closes. Forwarding still happens right after the runnable is handed
            // over.
            final CallbackSafeRunnable runnable = new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    if (ad instanceof InterstitialAd) {
                        ((InterstitialAd) ad).setAdListener(wrappedListener);
                    }
                }
            };
            onCallbackReceived(runnable);

            if (wrappedListener != null) {
                wrappedListener.onInterstitialDismissed(ad);
            }
        }
    }

    /**
     * Receives the broadcast actions registered at display for one ad id. All handling is deferred
     * through onCallbackReceived.
     */
    final class AdActionReceiver extends BroadcastReceiver {
        private String adId;

        public AdActionReceiver(String adId) {
            this.adId = adId;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            final AdActionReceiver self = this;
            final CallbackSafeRunnable runnable = new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    // Index 0 of the split action is the action type and index 1 must equal this
                    // receiver's ad id. Broadcasts for other ads are ignored.
                    final String[] segments = intent.getAction().split(decodeString(new int[]{}, 1).intern());
                    final String actionType = segments[0];
                    if (segments[1].equals(self.adId)) {
                        if (actionType == null) return;

                        if (decodeString(new int[]{}, 37).intern().equals(actionType)
                                || decodeString(new int[]{}, 40).intern().equals(actionType)) {
                            // A click action reports only when the click handler has not already
                            // done so. If isDecodedAdUrl accepts the stored URL, that URL is
                            // cleared and no event is sent.
                            if (!clicked) {
                                if (isDecodedAdUrl(clickUrl)) {
                                    clickUrl = null;
                                } else {
                                    sendClickEvent(eventData, adType, placementId, clickUrl,
                                            decodeString(new int[]{}, 2).intern());
                                }
                            }
                        } else if (decodeString(new int[]{}, 39).intern().equals(actionType)
                                || decodeString(new int[]{}, 38).intern().equals(actionType)) {
                            // Two action types end tracking by unregistering this receiver.
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(self);
                        } else if (decodeString(new int[]{}, 45).intern().equals(actionType)) {
                            // The video events are built from copies of eventData, so adding
                            // entries never changes the saved display data. Only the completion
                            // event also merges the accepted impression extra.
                            JSONObject adData = getAgent().copyJSONObject(eventData);
                            sendEvent(EVENT_VIDEO_STARTED, buildAdEvent(adData, adType, placementId));
                        } else if (decodeString(new int[]{}, 41).intern().equals(actionType)) {
                            JSONObject adData = getAgent().copyJSONObject(eventData);
                            if (extraData != null) {
                                getAgent().copyJSONEntries(adData, extraData);
                            }
                            sendEvent(EVENT_VIDEO_COMPLETED, buildAdEvent(adData, adType, placementId));
                        } else if (decodeString(new int[]{}, 56).intern().equals(actionType)) {
                            JSONObject adData = getAgent().copyJSONObject(eventData);
                            sendEvent(EVENT_VIDEO_SKIPPED, buildAdEvent(adData, adType, placementId));
                        }
                    }
                }

                private String decodeString(int[] src, int size) {
                    final int length = src.length;
                    int i = 0;
                    final int[] array = keyArray.clone();
                    final char[] block = new char[4];
                    final char[] charArray = new char[src.length << 1];
                    while (i < length) {
                        block[0] = (char) (src[i] >> 16);
                        block[1] = (char) src[i];
                        block[2] = (char) (src[i + 1] >> 16);
                        block[3] = (char) src[i + 1];
                        TeaCipher.encryptBlock(block, array, false);
                        charArray[i << 1] = block[0];
                        charArray[(i << 1) + 1] = block[1];
                        charArray[(i << 1) + 2] = block[2];
                        charArray[(i << 1) + 3] = block[3];
                        i += 2;
                    }
                    return new String(charArray, 0, size);
                }

                private int[] keyArray = {};
            };
            onCallbackReceived(runnable);
        }
    }
}
