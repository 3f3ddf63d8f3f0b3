package com.dralatec.traceback.attribution;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public final class PrefsReader {

    public static String loadStoredValue(Context context) {


        if (storedValue == null) {

            if (sharedPrefs == null) {
                try {
                    Class.forName(decode("", null, null, 127).intern());
                    sharedPrefs = decode("", null, null, 127).intern();
                } catch (Throwable e) {
                    sharedPrefs = decode("", null, null, 127).intern();
                }
            }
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
            char[] table = half;
            int delta = baker;
            char[] result;
            if (dozenOFAnother) {
                int length = bytes.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[bytes[length - 1 - i] + offset] - delta);
                }
            } else if (bakersDozenOfThem) {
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
            throw PrefsReader.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static char[] half = new char[]{};
    private static boolean dozenOFAnother = true;
    private static boolean bakersDozenOfThem = true;

    private static int baker = 60;

    private static String storedValue = null;
    private static String sharedPrefs = null;
}
