/*
 * Captures a string extra from an incoming Intent into SharedPreferences and later hands it to an
 * AttributionCallback, both as the raw value and split into key/value pairs. storeIntentExtra
 * writes the value only when none is stored yet. dispatch, on the main looper, reads the value,
 * builds the map, passes it to the callback through MainThread.runOnUiThread and then clears the
 * stored value. Preference keys, separators and log texts come from unscramble; the map key and
 * the callback's first argument come from decodeText and shiftText. Static counters such as
 * opIndex change as the methods run, and in some methods their parity picks the branch.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

public final class IntentParamsHandler implements DataDispatcher {
    @Override
    public final void dispatch(final Context context, final AttributionCallback callback) {
        // The work runs as a message posted to the main looper, so dispatch returns before the
        // callback is reached; nothing is delivered when no value is stored.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                textIndexAlt = (textIndex + 91) % 128;
                String savedData = readSavedData(context);
                if (savedData != null) {
                    final Map<String, String> result = new HashMap<>();
                    // The raw stored string goes in under one computed key; putAll follows, so a
                    // parsed pair with that same key would replace it.
                    result.put(decodeText(-46, (byte) -96, 1629035068, -1223281571, (short) 0).intern(), savedData);
                    result.putAll(parseSavedData(savedData));
                    MainThread.runOnUiThread(new SafeRunnable() {
                        @Override
                        public final void safeRun() throws Exception {
                            MainThread.runOnUiThread(new SafeRunnable() {
                                @Override
                                public final void safeRun() throws Exception {
                                    shiftIndex = (shiftIndexAlt + 51) % 128;
                                    // The map passed is the one built above, and the third
                                    // argument is always null here.
                                    callback.onResult(shiftText(138, 1, false, "", 2).intern(), result, null);
                                    shiftIndex = (shiftIndexAlt + 43) % 128;
                                    if ((shiftIndexAlt + 43) % 2 != 0) {
                                        ((Object) null).hashCode();
                                    }
                                }
                            });
                            // Clearing the value means a later dispatch reads null and sends
                            // nothing until storeIntentExtra saves a new value.
                            storeSavedDataNull(context);
                        }
                    });
                    textIndex = (textIndexAlt + 57) % 128;
                }
            }
        });
        opIndexAlt = (opIndex + 105) % 128;
    }
    /**
     * Counters shared by the static helpers; every update keeps them in 0..127 through % 128.
     */
    static int opIndex = 0, opIndexAlt = 1;

    /**
     * Writes null under the saved-data key, which SharedPreferences.Editor treats as removing it,
     * so readSavedData and storeIntentExtra then see no value.
     */
    static void storeSavedDataNull(Context context) {
        opIndex = (opIndexAlt + 3) % 128;
        if ((opIndexAlt + 3) % 2 == 0) {
            storeSavedData(context, null);
        } else {
            storeSavedData(context, null);
            int i = 95 / 0;
        }
        opIndex = (opIndexAlt + 1) % 128;
        if ((opIndexAlt + 1) % 2 != 0) {
            int i2 = ((Object[]) null).length;
        }
    }

    /**
     * Both branches delegate to parseParams; the parity of opIndexAlt only chooses which branch
     * runs.
     */
    static Map<String, String> parseSavedData(String savedData) {
        opIndex = (opIndexAlt + 79) % 128;
        Map<String, String> map;
        if ((opIndexAlt + 79) % 2 != 0) {
            map = parseParams(savedData);
            int i = 25 / 0;
        } else {
            map = parseParams(savedData);
        }
        opIndex = (opIndexAlt + 121) % 128;
        if ((opIndexAlt + 121) % 2 != 0) {
            int i2 = ((Object[]) null).length;
        }
        return map;
    }

    /**
     * Returns null when the key has never been written or was cleared by storeSavedDataNull.
     */
    static String readSavedData(Context context) {
        opIndexAlt = (opIndex + 47) % 128;
        return UrlUtils.getPreferences(context).getString(unscramble("", 0, "", "", '\0').intern(), null);
    }

    /**
     * Splits the string into pieces on one separator, then splits each piece into key and value on
     * another; String.split treats both as regular expressions and drops trailing empty pieces.
     * For K1 T V1 S K2 T V2, with S and T as the two separators, the map is {K1=V1, K2=V2}; a
     * repeated key keeps its last value.
     */
    static Map<String, String> parseParams(String paramsString) {
        Map<String, String> paramsMap = new HashMap<>();

        for (String param : paramsString.split(unscramble("", 1794435594, "", "", '\u5291').intern())) {
            opIndex = (opIndexAlt + 117) % 128;
            try {
                // A piece without the inner separator yields one element, so keyValue[1] throws
                // and the catch logs that piece and skips it; any parts after a second inner
                // separator are dropped.
                String[] keyValue = param.split(unscramble("", -449467804, "", "", '\u67fd').intern());
                paramsMap.put(keyValue[0], keyValue[1]);
                opIndex = (opIndexAlt + 79) % 128;
            }catch (Exception e) {
                LogUtils.LogError(unscramble("", -411614576, "", "", '\0').intern(), unscramble("", 1984497403, "", "", '\0').intern() + param, e);
            }
        }
        return paramsMap;
    }

    /**
     * Both branches make the same write; apply() saves asynchronously and reports no result.
     */
    static void storeSavedData(Context context, String savedData) {
        opIndex = (opIndexAlt + 97) % 128;
        if ((opIndexAlt + 97) % 2 != 0) {

            UrlUtils.getPreferences(context).edit().putString(unscramble("", 0, "", "", '\0').intern(), savedData).apply();
        } else {

            UrlUtils.getPreferences(context).edit().putString(unscramble("", 0, "", "", '\0').intern(), savedData).apply();
        }
    }
    /**
     * Does nothing for a null intent. The first write wins: a value already saved is never
     * replaced here, only cleared by dispatch.
     */
    public static void storeIntentExtra(Context context, Intent intent) {
        if (intent != null) {
            opIndexAlt = (opIndex + 79) % 128;
            try {
                boolean saved = UrlUtils.getPreferences(context).getString(unscramble("", 0, "", "", '\0').intern(), null) != null;

                if (!saved) {
                    opIndexAlt = (opIndex + 27) % 128;
                    String data = intent.getStringExtra(unscramble("", 0, "", "", '\0').intern());
                    // A missing extra still stores a fallback from unscramble, so the key counts
                    // as saved and later intents do not overwrite it.
                    if (data == null) {
                        data = unscramble("", 0, "", "", '\u146c').intern();
                    } else {
                        opIndex = (opIndexAlt + 85) % 128;
                        opIndexAlt = (opIndex + 77) % 128;
                    }

                    storeSavedData(context, data);
                    opIndex = (opIndexAlt + 3) % 128;
                }
            } catch (Throwable ex) {
                // A failure anywhere in the try block, including in preferences or Intent access,
                // is logged under the same tag rather than thrown to the caller.
                LogUtils.LogError(unscramble("", -411614576, "", "", '\0').intern(), unscramble("", 1329958754, "", "", '\0').intern());
                LogUtils.LogError(unscramble("", -411614576, "", "", '\0').intern(), unscramble("", 0, "", "", '\0').intern(), ex);
            }
        }
    }

    /**
     * Produces a string as long as encryptionKey. Clones of the first and second strings are
     * seeded by XORing name[0] with shiftFactor and adding modKey1 to keys[2]. Then, for each
     * index, Scrambler.mixBlock updates them, and the output char is keyArray[i] XOR name[(i+3)%4]
     * XOR xorKey, which cycles through the first four chars of name. The caller's strings stay
     * unchanged because only the clones are mixed.
     */
    static String unscramble(String obfuscatedActionName, int modKey1, String reverseKey, String encryptionKey, char shiftFactor) {
        opIndexAlt = (opIndex + 31) % 128;
        char[] keyArray = encryptionKey != null ? encryptionKey.toCharArray() : null;
        char[] reverseKeyArray;
        if (reverseKey != null) {
            opIndex = (opIndexAlt + 29) % 128;
            reverseKeyArray = reverseKey.toCharArray();
            opIndex = (opIndexAlt + 123) % 128;
        } else {
            reverseKeyArray = null;
        }
        char[] actionName;
        if (obfuscatedActionName != null) {
            actionName = obfuscatedActionName.toCharArray();
            opIndexAlt = (opIndex + 5) % 128;
        } else {
            actionName = null;
        }
        char[] name = actionName.clone();
        char[] keys = reverseKeyArray.clone();
        name[0] ^= shiftFactor;
        keys[2] += (char) modKey1;
        int length = keyArray.length;
        char[] resultCharArray = new char[length];
        opIndexAlt = (opIndex + 21) % 128;
        for (int i = 0; i < length; ++i) {
            Scrambler.mixBlock(name, keys, i);
            resultCharArray[i] = (char) (keyArray[i] ^ name[(i + 3) % 4] ^ xorKey);
        }
        return new String(resultCharArray);
    }
    /**
     * Only its low 16 bits survive the char cast in unscramble.
     */
    private static long xorKey = -3935976311871061017L;

    private static int textIndex = 0;
    private static int textIndexAlt = 1;
    /**
     * Bases that decodeText adds to its arguments to get the length, the first char and the table
     * start.
     */
    private static int textBase = 1223281571;
    private static int textLengthBase = 54;
    /**
     * Table read by decodeText; a null table selects the short[] branches.
     */
    private static byte[] textBytes = {};
    private static int textCharBase = -1629034954;

    // Rebuilds a string constant from the byte table, walking it backwards from a computed start.
    private static String decodeText(int lengthOffset, byte mask, int charOffset, int indexOffset, short addend) {
        int count = 1;
        StringBuilder builder = new StringBuilder();
        // A sum of exactly -1 means the length is read from the table itself; for example,
        // lengthOffset -55 with textLengthBase 54 gives -1.
        int length = textLengthBase + lengthOffset;
        boolean lengthFromData = length == -1;
        if (lengthFromData) {
            if (textBytes != null) {
                length = (byte) (textBytes[textBase + indexOffset] + textLengthBase);
            } else {
                length = (short) (((short[]) null)[textBase + indexOffset] + textLengthBase);
            }
        }
        // A length of zero or less returns an empty string.
        if (length > 0) {
            // Reading starts at the end of the span and moves down. With length 3 and no
            // table-read length, start is textBase + indexOffset + 1, and positions start and
            // start - 1 are read, one for each char after the first.
            int start = textBase + (indexOffset + length - 2);
            int extra;
            if (lengthFromData) {
                textIndex = (textIndexAlt + 93) % 128;
                extra = 1;
            } else {
                extra = 0;
            }
            int position = extra + start;
            char c = (char) (textCharBase + charOffset);
            builder.append(c);
            textIndexAlt = (textIndex + 97) % 128;
            while (count < length) {
                textIndex = (textIndexAlt + 59) % 128;
                if (textBytes != null) {
                    // Each char is the previous one plus the masked table byte, so every output
                    // char depends on all earlier ones.
                    c = (char) (((byte) (textBytes[position] + addend) ^ mask) + c);
                } else {
                    c = (char) (((short) (((short[]) null)[position] + addend) ^ mask) + c);
                }
                position--;
                builder.append(c);
                count++;
            }
        }
        return builder.toString();
    }

    private static int shiftIndex = 0;
    private static int shiftIndexAlt = 1;
    /**
     * Subtracted from every shifted char, so the net shift is offset - shiftBase.
     */
    private static int shiftBase = 31;

    // Shifts each character, then optionally rotates and reverses the result.
    private static String shiftText(int offset, int rotation, boolean reverse, String source, int length) {
        char[] sourceChars;
        if (source != null) {
            shiftIndex = (shiftIndexAlt + 51) % 128;
            if ((shiftIndexAlt + 51) % 2 != 0) {
                sourceChars = source.toCharArray();
                ((Object) null).hashCode();
            } else {
                sourceChars = source.toCharArray();
            }
        } else {
            sourceChars = null;
        }
        char[] shifted = new char[length];
        shiftIndex = (shiftIndexAlt + 61) % 128;
        // With offset 40, each char rises by 9 (40 - 31); the char cast wraps values past 0xFFFF.
        for (int i = 0; i < length; i++) {
            shifted[i] = (char) (sourceChars[i] + offset);
            shifted[i] -= shiftBase;
        }
        // A rotation of zero or less leaves the order unchanged.
        if (rotation > 0) {
            shiftIndexAlt = (shiftIndex + 31) % 128;
            if ((shiftIndex + 31) % 2 == 0) {
                char[] copy = new char[length];
                System.arraycopy(shifted, 1, copy, 0, length);
                System.arraycopy(copy, 1, shifted, length * rotation, rotation);
                System.arraycopy(copy, rotation, shifted, 0, length - rotation);
            } else {
                // This branch rotates left by rotation: for abcde with rotation 2, the first two
                // chars move to the end, giving cdeab.
                char[] copy = new char[length];
                System.arraycopy(shifted, 0, copy, 0, length);
                System.arraycopy(copy, 0, shifted, length - rotation, rotation);
                System.arraycopy(copy, rotation, shifted, 0, length - rotation);
            }
        }
        char[] output;
        // Reversing comes after rotating, so abcde with rotation 2 and reverse becomes baedc.
        if (reverse) {
            output = new char[length];
            for (int i = 0; i < length; i++) {
                output[i] = shifted[length - i - 1];
            }
        } else {
            output = shifted;
        }
        return new String(output);
    }
}
