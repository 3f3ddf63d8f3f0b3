/*
 * Reads one string from private SharedPreferences the first time it is needed and keeps it in a
 * static field. Before the read, it tries once to load a class named by a decoded constant, and
 * stores one of two decoded constants in sharedPrefs based on whether the load worked. The read
 * happens only when that stored outcome equals an expected constant; otherwise null is returned.
 * All names come from decode, which maps codes through charTable.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public final class PrefsReader {

    /**
     * Only a non-null value is kept for later calls. A missing preference stores null, so the read
     * is tried again next time.
     */
    public static String loadStoredValue(Context context) {


        if (storedValue == null) {

            if (sharedPrefs == null) {
                try {
                    // Whether the load works decides which constant sharedPrefs gets. Catching
                    // Throwable also covers linkage errors as well as ClassNotFoundException. The
                    // outcome is static, so the check runs once per process.
                    Class.forName(decode("", null, null, 127).intern());
                    sharedPrefs = decode("", null, null, 127).intern();
                } catch (Throwable e) {
                    sharedPrefs = decode("", null, null, 127).intern();
                }
            }
            // When the check fails, null is returned and no preference is read.
            if (!sharedPrefs.equals(decode("", null, null, 127).intern())) {
                return null;
            }

            storedValue = context.getSharedPreferences(
                    decode("", null, null, 127).intern(),
                    Context.MODE_PRIVATE)
                    .getString(decode("", null, null, 127).intern(), null);
        }

        return storedValue;
    }

    /** Decodes an obfuscated string by reading its codes backwards and mapping them through the table. */
    private static String decode(String encodedBytes, int[] encodedInts, String encodedChars, int offset) {
        try {
            char[] chars = encodedChars != null ? encodedChars.toCharArray() : null;
            byte[] bytes = encodedBytes != null ? encodedBytes.getBytes("") : null;
            char[] table = charTable;
            int delta = charOffset;
            char[] result;
            if (useBytes) {
                int length = bytes.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[bytes[length - 1 - i] + offset] - delta);
                }
            } else if (useChars) {
                int length = chars.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[chars[length - 1 - i] - offset] - delta);
                }
            } else {
                int length = encodedInts.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[encodedInts[length - 1 - i] - offset] - delta);
                }
            }
            return new String(result);
        } catch (UnsupportedEncodingException e) {
            // The checked UnsupportedEncodingException from getBytes propagates unwrapped. The
            // RuntimeException return type only lets the call site be written as a throw.
            throw PrefsReader.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is the one thrown.
        throw (T) thrown;
    }

    private static char[] charTable = new char[]{};
    private static boolean useBytes = true;
    private static boolean useChars = true;

    private static int charOffset = 60;

    private static String storedValue = null;
    private static String sharedPrefs = null;
}
