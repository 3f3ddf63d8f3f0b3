package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists event payloads in {@link KeyValueStore} so they survive process death.
 * Each entry is tagged with an expiry time; expired entries are evicted on load.
 */
public final class EventCache {

    /**
     * XOR key used by {@link #decode(int, int, char)}.
     */
    private static final long STRING_KEY = -3463159195559020039L;

    /**
     * Encoded character table read by {@link #decode(int, int, char)}.
     */
    private static final char[] STRING_TABLE = new char[]{};

    /**
     * How long an entry lives before it is treated as expired (7 days).
     */
    private static final long RETENTION_MS = TimeUnit.DAYS.toMillis(7);

    /**
     * Backing key-value store for the cached entries.
     */
    private KeyValueStore prefs;

    /**
     * Resolves package names to install-time timestamps.
     */
    private PackageInfoReader packageInfo;

    EventCache(Context ctx) {
        this.packageInfo = new PackageInfoReader(ctx);
        this.prefs = new KeyValueStore(ctx, decode(30, 0, '\0').intern(), decode(29, 30, '\u67d2').intern());
    }

    public final PackageInfoReader getPackageInfo() {
        return packageInfo;
    }

    /**
     * Tucks away one event payload so it can survive a restart.
     * We stamp an expiry date and the insertion time onto the JSON
     * before writing it into the store.
     *
     * @param installId package name used as storage key
     * @param now       wall-clock used to compute expiry and added fields
     * @param payload   event body to store
     */
    public final void saveEntry(String installId, long now, JSONObject payload) {
        // Copy so we don't stomp on the caller's structure
        JSONObject copy = JsonHelper.copyJson(payload, true);

        Long expiry = now + RETENTION_MS;

        try {
            copy.put(decode(9, 59, '\u6829').intern(), expiry);
            copy.put(decode(3, 68, '\0').intern(), now);
        } catch (JSONException e) {
            LogUtils.LogError(decode(24, 71, '\0').intern(),
                    decode(38, 95, '\u45c5').intern() + e.getLocalizedMessage());
        }

        prefs.put(decode(19, 262, '\0').intern() + installId, copy.toString());
    }

    /**
     * Returns the stored payloads for the packages reported by the reader,
     * removing each of those entries, then removes every entry whose expiry
     * has passed.
     *
     * @return fresh map of installId -> payload (empty if nothing was found)
     */
    public final Map<String, JSONObject> loadEntries() {
        Map<String, JSONObject> fresh = new HashMap<String, JSONObject>();

        String prefKey = decode(1, 133, '\0').intern();

        Map<String, String> fetched = this.prefs.queryMap(decode(19, 262, '\0').intern() + prefKey);

        List<String> refreshed = extractKeys(fetched);

        for (String pkg : packageInfo.filterInstalledPackages(refreshed)) {
            final String cacheKey = decode(19, 262, '\0').intern();
            String json = fetched.get(cacheKey + pkg);

            long installedSince = packageInfo.getFirstInstallTime(pkg);
            if (installedSince <= 0) {
                // No install date available, measure against the current time instead
                try {
                    JSONObject j = new JSONObject(json);
                    j.put(decode(15, 148, '\u718e').intern(),
                            System.currentTimeMillis() - (j.getLong(decode(9, 59, '\u6829').intern()) - RETENTION_MS));
                    fresh.put(pkg, j);
                } catch (JSONException e) {
                    LogUtils.LogError(decode(24, 71, '\0').intern(),
                            decode(49, 163, '\0').intern() + e.getLocalizedMessage());
                }
                // The entry is removed once it has been read
                prefs.remove(cacheKey + pkg);
                continue;
            }
            try {
                JSONObject j = new JSONObject(json);
                j.put(decode(14, 134, '\u92cc').intern(),
                        installedSince - (j.getLong(decode(9, 59, '\u6829').intern()) - RETENTION_MS));
                fresh.put(pkg, j);
            } catch (JSONException e) {
                LogUtils.LogError(decode(24, 71, '\0').intern(),
                        decode(49, 163, '\0').intern() + e.getLocalizedMessage());
            }
            // The entry is removed once it has been read
            prefs.remove(cacheKey + pkg);
        }

        // Flush anything whose expiry has slipped into the past
        for (String raw : findExpiredKeys(fetched)) {
            prefs.remove(raw);
        }

        return fresh;
    }

    // Strips the storage prefix from every key
    private static List<String> extractKeys(Map<String, String> map) {
        List<String> out = new ArrayList<String>();
        String cacheKey = decode(19, 262, '\0').intern();
        for (String key : map.keySet()) {
            out.add(key.substring(cacheKey.length()));
        }
        return out;
    }

    // Finds keys whose expiry field is already in the past
    private static List<String> findExpiredKeys(Map<String, String> snapshot) {
        List<String> stale = new ArrayList<String>();
        for (Map.Entry<String, String> e : snapshot.entrySet()) {
            try {
                JSONObject j = new JSONObject(e.getValue());
                if (System.currentTimeMillis() > j.optLong(decode(9, 59, '\u6829').intern())) {
                    stale.add(e.getKey());
                }
            } catch (JSONException err) {
                LogUtils.LogError(decode(24, 71, '\0').intern(),
                        decode(50, 212, '\uf3d6').intern() + err.getLocalizedMessage());
            }
        }
        return stale;
    }

    /**
     * Builds the prefixed KeyValueStore key from a raw package name.
     */
    public static String withPrefix(String installId) {
        return decode(19, 262, '\0').intern() + installId;
    }

    // Decodes one of the class's obfuscated strings from the character table
    private static String decode(int length, int offset, char mask) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (int) (STRING_TABLE[offset + i] ^ i * STRING_KEY ^ mask);
        }
        return new String(out);
    }

}
