/*
 * Turns Facebook ad callbacks into tracked events. A wrapping listener passes each load, error,
 * click and impression callback to an optional delegate, and for clicks and impressions it also
 * queues a reporting task through onCallbackReceived. On an impression, the ad is described as
 * JSON: its hash and class name, plus a destination URL found by reflection. That entry is stored
 * in the shared cache under the ad's hex hash. A later click builds the same hash and merges that
 * cached entry into its event, so a click with no earlier impression finds nothing to merge.
 */
package com.dralatec.traceback.integrations.facebook;

import android.net.Uri;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

abstract class FacebookNativeAdEvents extends BaseFacebookAdListener {
    private static long xorKey = -8610197385433026702L;
    private static char[] encodedChars = {};

    FacebookNativeAdEvents(DralatecConnector connector) {
        super(connector);
    }

    /**
     * Returns null without caching anything when no destination URL is found. Otherwise it returns
     * the entry it cached.
     */
    private JSONObject prepareAdEntry(Ad ad) {
        JSONObject jsonAd = createAdJson(ad);

        // The old entry is removed before the lookup, so a failed lookup leaves no stale entry for
        // a later click to pick up.
        cache.remove(jsonAd.optString(EVENT_KEY_AD_HASH));

        String destinationUrl = findDestinationUrl(ad);
        if (destinationUrl == null) {
            return null;
        }

        try {
            jsonAd.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
            // Store the decoded query parameter as the final url
            if (destinationUrl.startsWith(decodeString('\u8b49', 0, 17).intern())) {
                jsonAd.put(EVENT_KEY_FINAL_URL, URLDecoder.decode(getAgent().getQueryParameter(destinationUrl, decodeString('\uf12c', 17, 4).intern()), decodeString('\ufe9f', 21, 5).intern()));
            }
        } catch (Exception ex) {
            // A failure here is reported, but the entry is still cached with the keys already put,
            // such as the destination URL.
            getAgent().sendErrorForIntegration(decodeString('\ud6f9', 26, 33).intern(), decodeString('\0', 59, 28).intern(), decodeString('\0', 87, 8).intern(),
                    ex);
        }

        cache.put(jsonAd.optString(EVENT_KEY_AD_HASH), jsonAd);
        return jsonAd;
    }

    /**
     * Asks the agent to search the ad's fields, using UriFieldChecker to accept a field and
     * getFields(object, true) to list fields. The single-name list and the limit 3 are passed as
     * given. It returns null for a null ad, when no field matches, or when any exception is
     * thrown, which is reported.
     */
    private String findDestinationUrl(Ad ad) {
        String destinationUri = null;

        try {
            if (ad != null) {
                // Inside the anonymous FieldGetter, this would be the getter itself, so the outer
                // instance is captured first.
                final FacebookNativeAdEvents events = this;
                ObjectField destinationProperty = getAgent().getObjectField(ad,
                        new UriFieldChecker(this),
                        new FieldGetter() {
                            @Override
                            public final Field[] get(Object object) {
                                return events.getAgent().getFields(object, true);
                            }
                        }, Arrays.asList(new String[]{decodeString('\u9d8a', 147, 17).intern()}), 3);
                if (destinationProperty != null) {
                    // UriFieldChecker accepts only Uri-typed fields with a non-null value, so this
                    // cast and toString hold for a matched field.
                    destinationUri = ((Uri) destinationProperty.getValue()).toString();
                }
            }
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(decodeString('\ud6f9', 26, 33).intern(), decodeString('\ued56', 95, 19).intern(), decodeString('\0', 87, 8).intern(), ex);
        }

        return destinationUri;
    }

    private JSONObject createAdJson(Ad ad) {
        JSONObject jsonAd = new JSONObject();

        try {
            // The hash key is the hex form of hashCode; for example, 255 becomes "ff". Ads with
            // equal hash codes share one cache slot. A null ad throws here, and the empty JSON is
            // returned after the error is reported.
            jsonAd.put(EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            jsonAd.put(decodeString('\u4d20', 114, 4).intern(), ad.getClass().getSimpleName());
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(decodeString('\ud6f9', 26, 33).intern(), decodeString('\uecea', 118, 29).intern(), decodeString('\0', 87, 8).intern(),
                    ex);
        }

        return jsonAd;
    }

    static List<String> getWhitelistedFields() {
        // Builds the same one-name list that findDestinationUrl passes to the field search.
        return Arrays.asList(new String[]{decodeString('\u9d8a', 147, 17).intern()});
    }

    // Rebuilds an obfuscated string from the encoded table
    private static String decodeString(char mask, int offset, int length) {
        // Each output char is the table char XORed with index times xorKey and with mask, then
        // narrowed to 16 bits. The range offset through offset+length-1 must lie inside
        // encodedChars.
        char[] result = new char[length];

        for (int index = 0; index < length; index++) {
            result[index] = (char) (encodedChars[offset + index] ^ index * xorKey ^ mask);
        }

        return new String(result);
    }

    /**
     * Subclasses decide, through shouldReport, which impressions are reported. lastAd is weak, so
     * remembering the last ad does not keep it alive.
     */
    abstract class DelegatingAdListener implements AdListener {
        AdListener delegate;
        private WeakReference<Ad> lastAd;

        public abstract boolean shouldReport(Ad ad);

        DelegatingAdListener(AdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (this.delegate != null) {
                this.delegate.onError(ad, adError);
            }

        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (this.delegate != null) {
                this.delegate.onAdLoaded(ad);
            }

        }

        @Override
        public void onAdClicked(final Ad ad) {
            // The reporting task is queued before the delegate is called, and the delegate is
            // called whatever the task does.
            FacebookNativeAdEvents.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    FacebookNativeAdEvents events = getOuter();
                    JSONObject jsonAd = events.createAdJson(ad);

                    // The entry cached at impression time supplies the destination and final URL
                    // for the click event.
                    JSONObject cachedAd = events.cache.get(jsonAd.optString(EVENT_KEY_AD_HASH));
                    events.getAgent().copyJSONEntries(jsonAd, cachedAd);

                    events.sendEvent(EVENT_AD_CLICKED, events.buildAdEvent(jsonAd, Advertising.AdType.NATIVE,
                            ad.getPlacementId()));
                }
            }, true);
            if (this.delegate != null) {
                this.delegate.onAdClicked(ad);
            }

        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            FacebookNativeAdEvents.this.onCallbackReceived(new CallbackSafeRunnable() {
                private long key = 7779141276434727990L;
                private char[] encoded = {};

                @Override
                public final void safeRun() {
                    // A rejected ad yields an error report with no exception instead of a
                    // displayed event.
                    if (!shouldReport(ad)) {
                        getOuter().getAgent().sendErrorForIntegration(decodeFieldString(33, 0, '\0').intern(),
                                decodeFieldString(58, 33, '\udc13').intern(), decodeFieldString(8, 91, '\0').intern(), null);
                    } else if (lastAd == null || lastAd.get() != ad) {
                        // Report an impression only once for the same ad in a row
                        lastAd = new WeakReference<>(ad);
                        // Ads are compared by identity, so a sequence A, A, B, A reports A, B, A.
                        FacebookNativeAdEvents events = getOuter();
                        JSONObject jsonAd = events.createAdJson(ad);
                        // prepareAdEntry returns null when no URL is found, and that null is
                        // passed on to copyJSONEntries unchanged.
                        events.getAgent().copyJSONEntries(jsonAd, events.prepareAdEntry(ad));
                        events.sendEvent(EVENT_AD_DISPLAYED, events.buildAdEvent(jsonAd,
                                Advertising.AdType.NATIVE, ad.getPlacementId()));
                    }
                }

                // Uses the same XOR scheme as decodeString, but with the table and key held by
                // this task.
                private String decodeFieldString(int len, int off, char mask) {
                    char[] result = new char[len];

                    for (int i = 0; i < len; ++i) {
                        result[i] = (char) (this.encoded[off + i] ^ i * this.key ^ mask);
                    }

                    return new String(result);
                }
            }, true);
            if (this.delegate != null) {
                this.delegate.onLoggingImpression(ad);
            }

        }

        /**
         * Lets the anonymous runnables reach the enclosing instance.
         */
        final FacebookNativeAdEvents getOuter() {
            return FacebookNativeAdEvents.this;
        }
    }
}
