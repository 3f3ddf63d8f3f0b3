package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BatchSender {
    private static int counter = 0;
    private static int cursor = 1;
    private static int xorKey = -2096609958;

    public static void sendFiltered(List<String> rawKeys, EventTracker tracker) {
        try {
            List<String> filtered = new ArrayList<>();
            for (String key : rawKeys) {
                // keys longer than 50 characters are reported and skipped
                if (key.length() > 50) {
                    LogUtils.ExtLogError(decodeString("", 397618240, "\u0000\u0000\u0000\u0000", "", '\u0000').intern(), (decodeString("", 337172355, "\u0000\u0000\u0000\u0000", "", '\u2623').intern()) + key + (decodeString("", 0, "\u0000\u0000\u0000\u0000", "", '\u0000').intern()));
                    continue;
                }
                filtered.add(key);
            }
            String label = decodeString("", 0, "\u0000\u0000\u0000\u0000", "", '\u0000').intern();
            if (filtered.size() > 0) {
                int i = counter + 15;
                cursor = i % 128;
                if (i % 2 == 0) {
                    tracker.sendEvent(label, toJson(filtered));
                    // opaque-predicate trap: throws when reached
                    ((BatchSender) null).hashCode();
                } else {
                    tracker.sendEvent(label, toJson(filtered));
                }
            }
        } catch (Exception exc) {
            TraceLogger.logError(decodeString("", 397618240, "\u0000\u0000\u0000\u0000", "", '\u0000').intern(), (decodeString("", 0, "\u0000\u0000\u0000\u0000", "", '\u5132').intern()) + rawKeys, exc, true);
            return;
        }
        int i = counter + 53;
        cursor = i % 128;
        if (i % 2 == 0) {
            int i3 = 76 / 0;
        }
    }

    public static void sendNonEmpty(List<String> list, EventTracker tracker) {
        int i = counter + 69;
        cursor = i % 128;
        try {
            String str;
            if (i % 2 != 0) {
                str = decodeString("", 348959967, "\u0000\u0000\u0000\u0000", "", '\u0000').intern();
            } else {
                str = decodeString("", 348959967, "\u0000\u0000\u0000\u0000", "", '\u0000').intern();
                // opaque-predicate trap: throws when reached
                ((BatchSender) null).hashCode();
            }
            if (list == null || list.size() <= 0) {
                return;
            }
            int i2 = cursor + 27;
            counter = i2 % 128;
            tracker.sendEvent(str, toJson(list));
            int i3 = counter + 1;
            cursor = i3 % 128;
        } catch (Exception exc) {
            TraceLogger.logError(decodeString("", 397618240, "\u0000\u0000\u0000\u0000", "", '\u0000').intern(), (decodeString("", 0, "\u0000\u0000\u0000\u0000", "", '\u0000').intern()) + list, exc, true);
        }
    }

    private static JSONObject toJson(List<String> keys) {
        JSONObject out = new JSONObject();
        if (keys != null) {
            int i = counter + 43;
            cursor = i % 128;
            if (keys.size() != 0) {
                JSONArray arr = new JSONArray();
                for (String key : keys) {
                    int i1 = counter + 1;
                    cursor = i1 % 128;
                    if (i1 % 2 == 0) {
                        arr.put(key);
                        // opaque-predicate trap: throws when reached
                        int length = ((Object[]) null).length;
                    } else {
                        arr.put(key);
                    }
                }
                try {
                    out.put(decodeString("", 0, "\u0000\u0000\u0000\u0000", "", '\ue918').intern(), arr);
                } catch (JSONException e) {
                    LogUtils.ExtLogError(decodeString("", 397618240, "\u0000\u0000\u0000\u0000", "", '\u0000').intern(), (decodeString("", -495613572, "\u0000\u0000\u0000\u0000", "", '\u4379').intern()) + e.getLocalizedMessage());
                }
                return out;
            }
        }
        return out;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String cipherText, int peek, String keyText, String mask, char seed) {
        int i2 = counter + 111;
        cursor = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 55 / 0;
        }
        char[] maskChars = mask != null ? mask.toCharArray() : null;
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] textChars;
        if (cipherText != null) {
            int i3 = counter + 123;
            cursor = i3 % 128;
            textChars = cipherText.toCharArray();
        } else {
            textChars = null;
        }
        char[] table = textChars.clone();
        char[] value = keyChars.clone();
        table[0] ^= seed;
        value[2] += (char) peek;
        int len = maskChars.length;
        char[] data = new char[len];
        int i4 = counter + 115;
        cursor = i4 % 128;
        int j = 0;
        while (j < len) {
            int i5 = cursor + 11;
            counter = i5 % 128;
            if (i5 % 2 != 0) {
                Scrambler.mixBlock(table, value, j);
                data[j] = (char) (int) ((long) (maskChars[j] | table[j % 5 * 4]) + xorKey);
                j += 2;
                continue;
            }
            Scrambler.mixBlock(table, value, j);
            data[j] = (char) (int) ((long) (maskChars[j] ^ table[(j + 3) % 4]) ^ xorKey);
            j++;
        }
        return new String(data);
    }
}
