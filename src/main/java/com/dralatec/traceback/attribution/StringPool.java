/*
 * Holds three per-instance strings and one shared static string, each set up by passing a literal
 * through transformChars. transformChars decrypts the chars two at a time with
 * StringCipher.decrypt and four static key chars, then reads the first decrypted char as the
 * length of the result. The getters and setters read or assign those fields, and concatFirst joins
 * the first string, a separator decrypted on each call and a caller's suffix. Every method also
 * updates the two static counters, which all methods share with no synchronisation.
 */
package com.dralatec.traceback.attribution;

/**
 * Holds three strings and a shared static value.
 */
public final class StringPool {
    /**
     * Shared by every method; each write stores a sum taken modulo 128, so both stay in 0 to 127.
     */
    private static int stateCounter = 0;
    private static int stateIndex = 1;
    /**
     * Key chars for StringCipher.decrypt; transformChars passes them in the order keyChar2,
     * keyChar1, keyChar3, keyChar4, so swapping these fields changes every decrypted string.
     */
    private static char keyChar1 = '\u91d6';
    private static char keyChar2 = '\u44cf';
    private static char keyChar3 = '\u4ec1';
    private static char keyChar4 = '\u423b';

    /**
     * Static initialisers run in textual order, so the key chars above are already set when this
     * runs during class initialisation.
     */
    private static String blankValue = transformChars("").intern();

    /**
     * Decrypted anew for every instance; intern() makes equal results share one String object.
     */
    private String first = transformChars("").intern();
    private String second = transformChars("").intern();
    private String third = transformChars("").intern();

    static {
        int i = stateCounter + 105;
        stateIndex = i % 128;
    }

    /**
     * Returns the shared static string value.
     *
     * @return the configured string
     */
    public static String getBlankValue() {
        int i = stateIndex + 1;
        stateCounter = i % 128;
        String ret = blankValue;
        // The counter parity decides whether a deliberate fault is raised.
        if (i % 2 != 0) {
            int trap = 70 / 0;
        }
        int j = stateCounter + 17;
        stateIndex = j % 128;
        if (j % 2 == 0) {
            int trap = 83 / 0;
        }
        return ret;
    }

    /**
     * Concatenates {@link #first}, a decoded separator and the supplied suffix.
     *
     * @param suffix nullable string appended at the end; {@code null} values are treated as empty
     * @return the concatenated result
     */
    public final String concatFirst(String suffix) {
        // Yields first + separator + suffix, with a null first or suffix replaced by an empty
        // string; for example first "ab" and suffix null give "ab" followed by the separator.
        StringBuilder builder = new StringBuilder();
        String prefix;
        if (first == null) {
            prefix = "";
            int i = stateIndex + 7;
            stateCounter = i % 128;
        } else {
            int i = stateCounter + 29;
            stateIndex = i % 128;
            prefix = first;
        }
        // The separator is decrypted on every call rather than kept in a field.
        StringBuilder result = builder.append(prefix).append(transformChars("").intern());
        if (suffix == null) {
            suffix = "";
        }
        return result.append(suffix).toString();
    }

    public final String getFirst() {
        int i = stateCounter + 9;
        stateIndex = i % 128;
        String value = this.first;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int j = stateCounter + 43;
        stateIndex = j % 128;
        return value;
    }

    public final String getSecond() {
        int i = stateCounter + 55;
        stateIndex = i % 128;
        String value = this.second;
        if (i % 2 == 0) {
            int trap = 23 / 0;
        }
        int j = stateCounter + 83;
        stateIndex = j % 128;
        if (j % 2 == 0) {
            ((StringPool) null).superHashCode();
        }
        return value;
    }

    /**
     * Stores the value as given, including null; concatFirst later treats a null first as empty.
     */
    public final void setFirst(String value) {
        int i = stateIndex + 109;
        stateCounter = i % 128;
        this.first = value;
        int j = stateIndex + 11;
        stateCounter = j % 128;
        if (j % 2 != 0) {
            ((StringPool) null).superHashCode();
        }
    }

    public final void setSecond(String value) {
        int i = stateCounter + 35;
        stateIndex = i % 128;
        second = value;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int j = stateIndex + 57;
        stateCounter = j % 128;
        if (j % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    public final String getThird() {
        int i = stateIndex + 59;
        stateCounter = i % 128;
        String v = third;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return v;
    }

    /**
     * Decodes an obfuscated string in pairs of chars; the first decoded char holds the length.
     */
    private static String transformChars(String input) {
        int i = stateIndex + 97;
        stateCounter = i % 128;
        if (i % 2 != 0) {
            int trap = 50 / 0;
        }

        char[] chars;
        if (input == null) {
            chars = null;
        } else {
            int j = stateIndex + 125;
            stateCounter = j % 128;
            chars = input.toCharArray();
            if (j % 2 != 0) {
                int trap = 9 / 0;
            }
        }

        // The output buffer has the input's length; one decrypt call fills each pair of positions
        // pos and pos + 1.
        char[] clone = new char[chars.length];
        char[] pair = new char[2];
        int pos = 0;
        while (pos < chars.length) {
            int k = stateCounter + 83;
            stateIndex = k % 128;
            if (k % 2 == 0) {
                pair[1] = chars[pos];
                pair[0] = chars[pos << 0];
                StringCipher.decrypt(pair, keyChar2, keyChar1, keyChar3, keyChar4);
                clone[pos] = pair[1];
                clone[pos - 1] = pair[1];
                pos += 29;
                continue;
            }
            // Main path: decrypt chars pos and pos + 1 in place inside pair and copy them back to
            // the same positions, so the input needs an even length or chars[pos + 1] runs past
            // the end.
            pair[0] = chars[pos];
            pair[1] = chars[pos + 1];
            StringCipher.decrypt(pair, keyChar2, keyChar1, keyChar3, keyChar4);
            clone[pos] = pair[0];
            clone[pos + 1] = pair[1];
            pos += 2;
        }

        // The first decrypted char gives the length of the text after it; a decrypted buffer {3,
        // 'x', 'y', 'z'} yields "xyz", and a length char above clone.length - 1 makes the String
        // constructor throw.
        return new String(clone, 1, clone[0]);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
