/*
 * Receives ad lifecycle events as JSON objects, enriches each with an advertiser identity, the
 * elapsed time since the session clock and per-ad show and load counters, then posts it to
 * dispatchEvent on the supplied Handler under a name built by decode. Per-ad state lives in four
 * collections keyed by the event's ad id, and sessionStart is restarted by a fullscreen display or
 * by resetSession. Events whose advertiser package is not installed are saved in an EventCache.
 * checkReloadTimeout re-sends those saved entries at most once per ten seconds, whenever the app
 * goes to the background or returns to the foreground and on every sendEvent call. Events are
 * changed in place, so a caller should not reuse one after passing it in.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdTracker extends EventDispatcher {

    /**
     * seedMix and keyTable feed decode; each event or log name is a slice of keyTable starting at
     * an offset, mixed with seedMix and a per-call key.
     */
    private static long seedMix;
    private static char[] keyTable;

    /**
     * Holds events for advertisers whose package is not installed, and answers the
     * installed-package queries in resolveAdvertiser.
     */
    private EventCache store;
    private Handler handler;
    private AdListener listener;
    /**
     * Reference point for every ELAPSED_TIME value; it starts at construction and is moved by
     * resetSession and by fullscreen displays.
     */
    private long sessionStart = System.currentTimeMillis();
    /**
     * Timestamp of the last onAdReloaded, used there to hold back a synthetic display that follows
     * within 2000 ms.
     */
    private long lastPauseTime = 0L;

    /**
     * Starts at 0, so the first checkReloadTimeout call always flushes the cache.
     */
    private long lastCheckTime;
    private static final long timeoutMs = TimeUnit.SECONDS.toMillis(10);

    /**
     * Ids currently on screen: onAdDisplayed adds an id and onAdReloaded removes it, which is what
     * lets the same fullscreen id be displayed again.
     */
    private Set<String> displayedAds = new HashSet<>();
    /**
     * showCounts is reset to 0 on each display and raised by non-repeat starts; loadCounts and
     * loadedFlags are reset only on fullscreen displays and are driven by onAdMuted and
     * onAdRefreshed.
     */
    private Map<String, Integer> showCounts = new HashMap<>();
    private Map<String, Integer> loadCounts = new HashMap<>();
    private Map<String, Boolean> loadedFlags = new HashMap<>();

    static {
        // Any throwable during table setup is rethrown unchecked, so class initialisation fails
        // instead of leaving keyTable null for decode.
        try {
            seedMix = 3482958014173320077L;
            char[] table = new char[772];
            ByteBuffer.wrap("".getBytes("")).asCharBuffer().get(table, 0, 772);
            keyTable = table;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public AdTracker(Context context, Handler handler, EventTracker eventTracker, ConfigManager configManager) {
        super(eventTracker, configManager);
        this.handler = handler;
        this.store = new EventCache(context);
        // Both app transitions flush the saved entries, so cached events are re-sent even when no
        // new ad event arrives.
        ActivityTracker.getInstance().addListener(new ActivityCallbacks() {
            @Override
            public void onAppSentToBackground(Activity activity) {
                checkReloadTimeout();
            }

            @Override
            public void onAppReturnedToForeground(Activity activity) {
                checkReloadTimeout();
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.listener = adListener;
    }

    public void resetSession() {
        this.sessionStart = System.currentTimeMillis();
    }

    /**
     * Strips IS_RELOAD and ELAPSED_TIME before forwarding. EXTERNAL ads get a suffix on their id,
     * so they are tracked apart from a non-external ad with the same id.
     */
    public void onAdDisplayed(JSONObject event) {
        String adId = event.optString(StringTable.AD_ID, "");
        boolean isReload = event.optBoolean(StringTable.IS_RELOAD);
        event.remove(StringTable.IS_RELOAD);
        event.remove(StringTable.ELAPSED_TIME);
        int typeValue = event.optInt(StringTable.AD_TYPE);
        Advertising.AdType adType = Advertising.AdType.fromInt(typeValue);
        if (adType == Advertising.AdType.EXTERNAL) {
            adId = adId + decode(4, 0, '\0').intern();
            try {
                event.put(StringTable.AD_ID, adId);
            } catch (JSONException ignored) {
            }
        }
        boolean fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL;
        // A fullscreen id that is already displayed is dropped unless it is a reload. For example,
        // two plain display events for one interstitial id leave every state untouched on the
        // second call.
        if (!isReload && this.displayedAds.contains(adId) && fullscreen) {
            return;
        }
        this.showCounts.put(adId, 0);
        if (fullscreen) {
            // A fullscreen display restarts the session clock at the event's own timestamp, so
            // later ELAPSED_TIME values for this ad are measured from the moment of display.
            this.sessionStart = event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis());
            this.loadCounts.put(adId, 0);
            this.loadedFlags.put(adId, false);
        }
        this.displayedAds.add(adId);
        // SILENT events still update the tracking state but reach neither the listener nor
        // dispatch.
        if (!event.has(StringTable.SILENT)) {
            if (this.listener != null) {
                this.listener.adDisplayed(event.optString(StringTable.NETWORK_NAME), Advertising.AdType.fromInt(typeValue));
            }
            fillPackageInfo(event);
            sendEvent(decode(12, 4, '\uff33').intern(), event);
        }
    }

    public void onAdLoaded(JSONObject event) {
        sendEvent(decode(19, 16, '\0').intern(), event);
    }

    /**
     * The timestamp is raised by 5 ms and sending is delayed by 5 ms, which keeps the impression
     * ordered after the events sent just before it. new Handler() binds to the calling thread's
     * Looper, so this must be called on a looper thread. A JSONException is only logged and the
     * event is still sent.
     */
    public void onAdImpression(final JSONObject event) {
        try {
            updateElapsedTime(event);
            fillPackageInfo(event);
            if (event.has(StringTable.TIMESTAMP)) {
                event.put(StringTable.TIMESTAMP, event.optLong(StringTable.TIMESTAMP) + 5L);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(23, 689, '\uc070').intern(), e);
        }
        new Handler().postDelayed(new SafeRunnable() {
            private static char secondKey = '\u0ae3';
            private static char firstKey = '\u92bf';
            private static char thirdKey = '\u4d4d';
            private static char fourthKey = '\uc6a9';

            @Override
            public void safeRun() {
                AdTracker.this.sendEvent(decrypt("").intern(), event);
            }

            // Deciphers the text two characters at a time; the first plain character holds the length.
            private static String decrypt(String s) {
                char[] chars = s != null ? s.toCharArray() : null;
                char[] plain = new char[chars.length];
                char[] pair = new char[2];
                // Reads chars[i + 1] for each pair, so input of odd length runs past the array.
                for (int i = 0; i < chars.length; i += 2) {
                    pair[0] = chars[i];
                    pair[1] = chars[i + 1];
                    StringCipher.decrypt(pair, firstKey, secondKey, thirdKey, fourthKey);
                    plain[i] = pair[0];
                    plain[i + 1] = pair[1];
                }
                char length = plain[0];
                return new String(plain, 1, length);
            }
        }, 5L);
    }

    public void onAdFailed(JSONObject event) {
        sendEvent(decode(11, 35, '\0').intern(), event);
    }

    public void onAdClicked(JSONObject event) {
        updateElapsedTime(event);
        sendEvent(decode(11, 46, '\ubb31').intern(), event);
    }

    /**
     * Resolves the advertiser before sending and adds ELAPSED_TIME only for fullscreen types that
     * lack it. The name it sends under is the same one onAdStarted uses for repeat starts.
     */
    public void onAdCompleted(JSONObject event) {
        resolveAdvertiser(event);
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(event.getInt(StringTable.AD_TYPE));
            boolean fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                    && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL;
            if (!event.has(StringTable.ELAPSED_TIME) && fullscreen) {
                event.put(StringTable.ELAPSED_TIME, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.sessionStart);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(50, 77, '\0').intern());
        }
        sendEvent(decode(11, 127, '\u7f16').intern(), event);
    }

    public void onAdStarted(JSONObject event) {
        // The copy is taken before any field is added, so an auto-display built from it does not
        // carry this start's ELAPSED_TIME or count.
        JSONObject copy = JsonHelper.copyWithoutKey(event);
        String adId = event.optString(StringTable.AD_ID, "");
        boolean isRepeat = event.optBoolean(StringTable.IS_REPEAT);
        // Only non-repeat starts count. After a display the first start raises the count from 0 to
        // 1 and adds nothing, and a second start raises it to 2 and adds the count field with
        // value 2.
        if (!isRepeat) {
            Integer count = this.showCounts.get(adId);
            this.showCounts.put(adId, (count == null ? 0 : count.intValue()) + 1);
        }
        fillPackageInfo(event);
        resolveAdvertiser(event);
        boolean fullscreen = false;
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(event.getInt(StringTable.AD_TYPE));
            fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                    && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL;
            if (!event.has(StringTable.ELAPSED_TIME) && fullscreen) {
                event.put(StringTable.ELAPSED_TIME, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.sessionStart);
            }
            // showCounts.get cannot be null here, because a non-repeat start has just stored a
            // value for this id.
            if (!isRepeat && this.showCounts.get(adId).intValue() > 1) {
                event.put(decode(8, 138, '\u2d22').intern(), this.showCounts.get(adId));
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(49, 146, '\0').intern());
        }
        // An auto-display start for a fullscreen ad that was never reported as displayed produces
        // the display event itself, before the start is sent.
        if (event.optBoolean(StringTable.AUTO_DISPLAY) && fullscreen && !this.displayedAds.contains(adId)) {
            onAdDisplayed(copy);
        }
        sendEvent(isRepeat ? decode(11, 127, '\u7f16').intern() : decode(10, 195, '\u8f94').intern(), event);
    }

    public void onAdExpired(JSONObject event) {
        // Removes one field, then sends under the same name checkReloadTimeout uses for re-sent
        // cached entries.
        event.remove(decode(9, 205, '\u541b').intern());
        sendEvent(decode(13, 214, '\u8d38').intern(), event);
    }

    /**
     * Shares the elapsed-time rule of onAdLoadFailed and onAdFinished: only fullscreen types get
     * ELAPSED_TIME, and only when it is absent.
     */
    public void onAdPrepared(JSONObject event) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(event.getInt(StringTable.AD_TYPE));
            boolean fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                    && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL;
            if (!event.has(StringTable.ELAPSED_TIME) && fullscreen) {
                event.put(StringTable.ELAPSED_TIME, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.sessionStart);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(51, 227, '\0').intern());
        }
        sendEvent(decode(12, 278, '\0').intern(), event);
    }

    public void onAdLoadFailed(JSONObject event) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(event.getInt(StringTable.AD_TYPE));
            boolean fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                    && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL;
            if (!event.has(StringTable.ELAPSED_TIME) && fullscreen) {
                event.put(StringTable.ELAPSED_TIME, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.sessionStart);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(50, 290, '\u3629').intern());
        }
        sendEvent(decode(11, 340, '\0').intern(), event);
    }

    public void onAdFinished(JSONObject event) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(event.getInt(StringTable.AD_TYPE));
            boolean fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                    && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL;
            if (!event.has(StringTable.ELAPSED_TIME) && fullscreen) {
                event.put(StringTable.ELAPSED_TIME, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.sessionStart);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(48, 351, '\u4462').intern());
        }
        sendEvent(decode(9, 399, '\u9c69').intern(), event);
    }

    /**
     * Reports adClosed to the listener and clears the id from displayedAds after sending, so a
     * later display of the same id is accepted.
     */
    public void onAdReloaded(JSONObject event) {
        String adId = event.optString(StringTable.AD_ID, "");
        if (event.optBoolean(StringTable.AUTO_DISPLAY) && !this.displayedAds.contains(adId)) {
            // Suppresses the synthetic display within 2000 ms of the previous call. For example, a
            // previous call at 10000 and this one at 11500 gives 1500, so no display is sent.
            if (event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.lastPauseTime > 2000L) {
                onAdDisplayed(JsonHelper.copyWithoutKey(event));
            }
        }
        updateElapsedTime(event);
        fillPackageInfo(event);
        if (this.listener != null) {
            this.listener.adClosed(event.optString(StringTable.NETWORK_NAME), Advertising.AdType.fromInt(event.optInt(StringTable.AD_TYPE)));
        }
        sendEvent(decode(9, 523, '\uc821').intern(), event);
        this.displayedAds.remove(adId);
        this.lastPauseTime = event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Marks the ad as loaded and counts the call. The count field is attached from the second call
     * onward: the first call gives 1 with no field, the second gives 2 and the field holds 2.
     */
    public void onAdMuted(JSONObject event) {
        String adId = event.optString(StringTable.AD_ID, "");
        this.loadedFlags.put(adId, true);
        Integer count = this.loadCounts.get(adId);
        this.loadCounts.put(adId, Integer.valueOf((count != null ? count.intValue() : 0) + 1));
        int loadCount = this.loadCounts.get(adId) != null ? this.loadCounts.get(adId).intValue() : 0;
        if (loadCount > 1) {
            incrementLoadCount(event);
        }
        updateElapsedTime(event);
        sendEvent(decode(13, 532, '\ub7ca').intern(), event);
    }

    /**
     * Only reads the counter, so repeated calls never change it.
     */
    public void onAdUnmuted(JSONObject event) {
        Integer count = this.loadCounts.get(event.optString(StringTable.AD_ID, ""));
        int loadCount = count != null ? count.intValue() : 0;
        if (loadCount > 1) {
            incrementLoadCount(event);
        }
        updateElapsedTime(event);
        sendEvent(decode(13, 545, '\0').intern(), event);
    }

    public void onAdRefreshed(JSONObject event) {
        String adId = event.optString(StringTable.AD_ID, "");
        // Refreshes count only until onAdMuted sets the loaded flag for this id. A fullscreen
        // display resets the flag to false, so counting starts again.
        if (this.loadedFlags.get(adId) == null || !this.loadedFlags.get(adId).booleanValue()) {
            Integer count = this.loadCounts.get(adId);
            this.loadCounts.put(adId, Integer.valueOf((count != null ? count.intValue() : 0) + 1));
        }
        int loadCount = this.loadCounts.get(adId) != null ? this.loadCounts.get(adId).intValue() : 0;
        if (loadCount > 1) {
            incrementLoadCount(event);
        }
        updateElapsedTime(event);
        fillPackageInfo(event);
        sendEvent(decode(15, 558, '\uc5c2').intern(), event);
    }

    public void onAdDismissed(JSONObject event) {
        sendEvent(StringTable.AD_EVENT_DISMISSED, event);
    }

    public void onAdViewed(JSONObject event) {
        sendEvent(StringTable.AD_EVENT_VIEWED, event);
    }

    public void onAdLoadFailedOrSkipped(JSONObject event) {
        sendEvent(decode(13, 573, '\u2569').intern(), event);
    }

    public void onAdCancelled(JSONObject event) {
        resolveAdvertiser(event);
        sendEvent(decode(11, 586, '\0').intern(), event);
    }

    public void onAdTimeout(JSONObject event) {
        sendEvent(decode(10, 597, '\uf386').intern(), event);
    }

    public void onAdError(JSONObject event) {
        sendEvent(decode(11, 607, '\0').intern(), event);
    }

    public void onAdPaused(JSONObject event) {
        sendEvent(decode(11, 618, '\u7098').intern(), event);
    }

    public void onAdResumed(JSONObject event) {
        sendEvent(decode(11, 629, '\0').intern(), event);
    }

    public void onAdMutedAlt(JSONObject event) {
        sendEvent(decode(10, 640, '\uca04').intern(), event);
    }

    public void onAdUnmutedAlt(JSONObject event) {
        sendEvent(decode(11, 650, '\0').intern(), event);
    }

    public void onAdSkippable(JSONObject event) {
        sendEvent(decode(15, 661, '\u387a').intern(), event);
    }

    public void onAdEnded(JSONObject event) {
        sendEvent(decode(13, 676, '\0').intern(), event);
    }

    /**
     * Derives the destination package from the destination URL when it is missing. When there is
     * no package and the advertiser id type is PACKAGE_NAME, it falls back to ADVERTISER_ID. An
     * installed advertiser gets a flag on the event and is not cached. A non-empty one that is not
     * installed is saved with the event's timestamp for later re-sends.
     */
    private void resolveAdvertiser(JSONObject event) {
        if (event.has(StringTable.DESTINATION_URL) && !event.has(StringTable.DESTINATION_PACKAGE)) {
            try {
                event.put(StringTable.DESTINATION_PACKAGE, UrlUtils.extractDomainFromUrl(event.optString(StringTable.DESTINATION_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decode(20, 57, '\0').intern(), decode(35, 408, '\0').intern() + e.getLocalizedMessage());
            }
        }
        String advertiser = event.optString(StringTable.DESTINATION_PACKAGE);
        if (TextUtils.isEmpty(advertiser) && event.optInt(StringTable.ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
            advertiser = event.optString(StringTable.ADVERTISER_ID);
        }
        if (!TextUtils.isEmpty(advertiser)) {
            if (this.store.getPackageInfo().isInstalled(advertiser)) {
                try {
                    event.put(decode(9, 443, '\0').intern(), true);
                    return;
                } catch (JSONException e) {
                    LogUtils.LogError(decode(20, 57, '\0').intern(), decode(38, 452, '\0').intern() + e.getLocalizedMessage());
                    return;
                }
            }
            this.store.saveEntry(advertiser, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()), event);
        }
    }

    /**
     * Leaves an existing ADVERTISER_ID alone. Otherwise it tries, in order, a package name, a
     * matched id and a host taken from the primary URL, or from the secondary URL when the primary
     * is empty. The first non-empty result is stored with its matching type, and if none is found
     * the event is left unchanged.
     */
    private static void fillPackageInfo(JSONObject event) {
        if (event.has(StringTable.ADVERTISER_ID)) {
            return;
        }
        try {
            String url = event.optString(StringTable.PRIMARY_URL);
            if (TextUtils.isEmpty(url)) {
                url = event.optString(StringTable.SECONDARY_URL);
            }
            String packageName = UrlUtils.extractDomainFromUrl(url);
            if (!TextUtils.isEmpty(packageName)) {
                event.put(StringTable.ADVERTISER_ID, packageName);
                event.put(StringTable.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                return;
            }
            String matchedId = UrlUtils.extractMatchedId(url);
            if (!TextUtils.isEmpty(matchedId)) {
                event.put(StringTable.ADVERTISER_ID, matchedId);
                event.put(StringTable.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                return;
            }
            String host = UrlUtils.getHost(url);
            if (TextUtils.isEmpty(host)) {
                return;
            }
            event.put(StringTable.ADVERTISER_ID, host);
            event.put(StringTable.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(33, 490, '\0').intern(), e);
        }
    }

    /**
     * Copies the ad's current loadCounts value, 0 when absent, into the event under a decoded key;
     * the counter itself is changed only by the callers.
     */
    private void incrementLoadCount(JSONObject event) {
        String adId = event.optString(StringTable.AD_ID, "");
        try {
            String key = decode(7, 712, '\0').intern();
            Integer count = this.loadCounts.get(adId);
            int loadCount = count != null ? count.intValue() : 0;
            event.put(key, loadCount);
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(30, 719, '\0').intern() + e.getLocalizedMessage());
        }
    }

    /**
     * For a fullscreen type without ELAPSED_TIME, it stores the timestamp minus sessionStart; for
     * example, with a session start of 1000 and a timestamp of 4500 it stores 3500. A missing
     * AD_TYPE makes getInt throw, which is logged and leaves the event unchanged.
     */
    private void updateElapsedTime(JSONObject event) {
        try {
            if (event.has(StringTable.ELAPSED_TIME)) {
                return;
            }
            Advertising.AdType adType = Advertising.AdType.fromInt(event.getInt(StringTable.AD_TYPE));
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL) {
                event.put(StringTable.ELAPSED_TIME, event.optLong(StringTable.TIMESTAMP, System.currentTimeMillis()) - this.sessionStart);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(20, 57, '\0').intern(), decode(13, 749, '\0').intern() + StringTable.ELAPSED_TIME + decode(10, 762, '\0').intern() + e.getLocalizedMessage());
        }
    }

    public void sendEvent(String eventName, JSONObject event) {
        // Runs before the event is queued, so cached entries flushed here are posted ahead of this
        // event.
        checkReloadTimeout();
        // An empty ad id is removed, not sent, and AUTO_DISPLAY is always stripped because it only
        // steers local display logic.
        if (event.optString(StringTable.AD_ID, "").equals("")) {
            event.remove(StringTable.AD_ID);
        }
        event.optBoolean(StringTable.AUTO_DISPLAY, false);
        event.remove(StringTable.AUTO_DISPLAY);
        // Dispatch runs later on the handler's thread and holds the same event object, so any
        // change made after this post and before the run is visible to dispatchEvent.
        this.handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                AdTracker.this.dispatchEvent(eventName, event);
            }
        });
    }

    /**
     * lastCheckTime is updated before the loop, so the nested sendEvent calls made by the loop see
     * a gap under ten seconds and do not flush again. The cache is read afresh on each flush.
     */
    private void checkReloadTimeout() {
        if (System.currentTimeMillis() - this.lastCheckTime > timeoutMs) {
            this.lastCheckTime = System.currentTimeMillis();
            for (JSONObject entry : this.store.loadEntries().values()) {
                sendEvent(decode(13, 214, '\u8d38').intern(), entry);
            }
        }
    }

    // Decodes a string from the packed character table.
    private static String decode(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output character is the table entry XOR i times seedMix XOR key, cut to its low
            // 16 bits; with key '\0' only the first two terms remain.
            chars[i] = (char) (int) (keyTable[offset + i] ^ i * seedMix ^ key);
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked, so checked throwables pass through
        // undeclared. The RuntimeException return type lets callers write throw sneakyThrow(...)
        // and keep flow analysis satisfied.
        throw (T) thrown;
    }
}
