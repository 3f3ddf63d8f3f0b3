/*
 * Static JSON helpers: deep copy by re-parsing, shallow merge, reading string lists, recursive
 * in-place string truncation, conversion to a string map, and building a four-field stats object.
 * Keys and suffixes come from the private decode routine, which uses CharPermuter with decodeKey.
 * Merge and truncate change the object passed in, while copy always returns a new object.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {
    /**
     * Used twice in decode: as the permutation mask and as the multiplier in the xor step.
     */
    private static long decodeKey = -3901765956329724267L;

    public static JSONObject copyWithoutKey(JSONObject json) {
        return copyJson(json, true);
    }

    /**
     * The serialize-and-parse round trip means nested objects in the copy are separate from the
     * source. Both a null source and a parse failure give an empty object.
     */
    public static JSONObject copyJson(JSONObject json, boolean withoutKey) {
        JSONObject copy;
        try {
            if (json != null)
                copy = new JSONObject(new String(json.toString()));
            else copy = new JSONObject();
            // The StringTable.async entry is dropped from the copy only, never from the source.
            if (withoutKey) copy.remove(StringTable.async);
        } catch (JSONException e) {
            copy = new JSONObject();
        }
        return copy;
    }

    /**
     * The entries of toMergeJson are written into oldJson, and oldJson itself is returned.
     */
    public static JSONObject mergeJson(JSONObject oldJson, JSONObject toMergeJson) {
        return mergeJsonInto(oldJson, toMergeJson, false);
    }

    /**
     * Entries from targetJson overwrite same-named keys in srcJson. Nested objects and arrays are
     * put by reference, not copied. A key whose put fails is logged and skipped, and the loop goes
     * on.
     */
    public static JSONObject mergeJsonInto(JSONObject srcJson, JSONObject targetJson, boolean withoutKey) {
        if (targetJson != null) {
            Iterator<String> it = targetJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    srcJson.put(key,
                            targetJson.get(key));
                } catch (JSONException e) {
                    LogUtils.LogError(decode("").intern(), decode("").intern(), e);
                }
            }
            // The removal runs after the merge, so the key is gone even when targetJson supplied
            // it.
            if (withoutKey) srcJson.remove(StringTable.async);
        }
        return srcJson;
    }

    /**
     * If the field is missing or is not an array, defaultList itself is returned. Otherwise each
     * element is read through optString, so non-string elements come back as strings.
     */
    public static List<String> getStringList(JSONObject json, String field, List<String> defaultList) {
        JSONArray array = json.optJSONArray(field);
        if (null == array) {
            return defaultList;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Nested objects and arrays are truncated in place by the recursion, and truncateValue returns
     * null for them, so no put runs. A string that comes back empty is put as null, which org.json
     * treats as removing the key. Numbers and booleans stay as they are.
     */
    public static void truncateStrings(JSONObject json, int truncateSize) {
        try {
            /**
             * Iterate each key in the item.
             */
            JSONArray names = json.names();
            if (names == null) {
                return;
            }

            for (int i = 0; i < names.length(); i++) {
                String key = names.optString(i);
                String newVal = truncateValue(json.opt(key), truncateSize);
                if (newVal != null && !newVal.equals("")) {
                    json.put(key, newVal);
                } else if (newVal != null) {
                    json.put(key, null);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode("").intern(), decode("").intern(), e);
        }
    }

    /**
     * Unlike object keys, empty strings in an array are written back and are not removed.
     */
    private static void truncateArray(JSONArray json, int truncateSize) throws JSONException {
        /**
         * Iterate each element in the array.
         */
        for (int i = 0; i < json.length(); i++) {
            String newVal = truncateValue(json.opt(i), truncateSize);
            if (newVal != null) {
                json.put(i, newVal);
            }
        }
    }

    /**
     * truncateSize must not be negative, since substring would throw. For example, with size 3,
     * "abcdef" becomes "abc" plus the decoded suffix, and "ab" is returned unchanged.
     */
    private static String truncateValue(Object val, int truncateSize) throws JSONException {
        if (val instanceof JSONObject) {
            truncateStrings((JSONObject) val, truncateSize);
        } else if (val instanceof JSONArray) {
            truncateArray((JSONArray) val, truncateSize);
        } else if (val instanceof String) {
            String truncateStr = (String) val;
            if (truncateStr.length() > truncateSize) {
                /**
                 * Truncate strings (strings in array handled as well)
                 */
                return truncateStr.substring(0, truncateSize) + decode("").intern();
            } else {
                return truncateStr;
            }
        }
        return null;
    }

    /**
     * Every value is read with getString. A JSONException on any key makes the whole result null,
     * not a partial map.
     */
    public static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> it;
        try {
            it = json.keys();

            while (it.hasNext()) {
                String k = it.next();
                map.put(k, json.getString(k));
            }
        } catch (JSONException e) {
            return null;
        }

        return map;
    }

    /**
     * A time of -1 or less marks missing data. All four fields are then set to -1, and x, y and
     * elapsedRealtime are ignored.
     */
    public static JSONObject buildStats(int x, int y, long time,
                                        long elapsedRealtime) {
        JSONObject stats = new JSONObject();
        if (time <= -1) {
            try {
                stats.put(decode("").intern(), -1);
                stats.put(decode("").intern(), -1);
                stats.put(decode("").intern(), -1);
                stats.put(decode("").intern(), -1);
            } catch (JSONException e) {
                LogUtils.LogError(decode("").intern(), decode("").intern(), e);
            }

            return stats;
        }

        try {
            stats.put(decode("").intern(), x);
            stats.put(decode("").intern(), y);
            stats.put(decode("").intern(), time);
            stats.put(decode("").intern(), elapsedRealtime);
        } catch (JSONException e) {
            LogUtils.LogError(decode("").intern(), decode("").intern(), e);
        }

        return stats;
    }

    /** Decodes an obfuscated string; the first four permuted chars serve as the xor key. */
    private static String decode(String encoded) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        // The permutation gathers the four key chars into slots 0–3, ahead of the payload.
        char[] permuted = CharPermuter.permute(decodeKey, chars);
        for (int i = 4; i < permuted.length; i++) {
            // Each payload char is xored with the key char picked by i % 4 and with
            // (i-4)*decodeKey. The long result is cast to char, which keeps only its low 16 bits.
            permuted[i] = (char) (permuted[i] ^ permuted[i % 4] ^ (i - 4) * decodeKey);
        }
        // The four key slots are left out of the returned string.
        return new String(permuted, 4, permuted.length - 4);
    }
}
