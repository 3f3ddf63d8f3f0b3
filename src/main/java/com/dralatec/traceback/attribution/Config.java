/*
 * Holds the settings EventPayloadBuilder reads: a label, a secret, an enabled switch and an alias.
 * A new instance starts with an empty label, enabled set and no alias, and its secret comes from
 * decodeValue. Only the secret's getter and setter are synchronized. decodeValue builds text by
 * reading its input in reverse, using each element as an index into charTable, and two static
 * switches pick which input it reads.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

/**
 * Config to be used in {@link EventPayloadBuilder}.
 */
public final class Config {
    private String label;
    private String secret;
    private boolean enabled;
    private String alias;

    public Config() throws UnsupportedEncodingException {
        this.label = "";
        this.secret = decodeValue(null, "", null, 127).intern();
        this.enabled = true;
        this.alias = null;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Both secret accessors lock on this instance, so a read never overlaps a write of the secret;
     * the other fields have no such locking.
     */
    public final synchronized String getSecret() {
        return secret;
    }

    public final synchronized void setSecret(String secret) {
        this.secret = secret;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getAlias() {
        return this.alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Decodes a value by reading the input from its last element to its first, looking each one
     * up in charTable (shifted by keyShift) and subtracting charOffset.
     */
    private static String decodeValue(String keyHexString, String hexXoredString, int[] keyIndices, int keyShift) throws UnsupportedEncodingException {
        // ISO-8859-1 maps each char to a single byte, so the byte array has one element per input
        // char; this encoding name is why the constructor declares UnsupportedEncodingException.
        byte[] xoredChars = hexXoredString != null ? hexXoredString.getBytes("ISO-8859-1") : null;
        char[] keyChars = keyHexString != null ? keyHexString.toCharArray() : null;
        char[] masks = charTable;
        int size = charOffset;

        if (useBytes) {
            int messageCharCount = xoredChars.length;
            char[] resultChars = new char[messageCharCount];
            for (int i = 0; i < messageCharCount; i++) {
                // Output char i comes from input element n-1-i, so the text is reversed; for a
                // byte 5 with keyShift 127 the result is charTable[132] minus 121.
                resultChars[i] = (char) (masks[xoredChars[messageCharCount - 1 - i] + keyShift] - size);
            }
            return new String(resultChars);
        }

        char[] reArranged;
        // The index path runs only when useChars is false; unlike the byte path, this path and the
        // char path subtract keyShift instead of adding it.
        if (!useChars) {
            int len = keyIndices.length;
            reArranged = new char[len];
            for (int i = 0; i < len; i++) {
                reArranged[i] = (char) (masks[keyIndices[len - 1 - i] - keyShift] - size);
            }
        } else {
            int count = keyChars.length;
            reArranged = new char[count];
            for (int i = 0; i < count; i++) {
                reArranged[i] = (char) (masks[keyChars[count - 1 - i] - keyShift] - size);
            }
        }
        return new String(reArranged);
    }

    // lookup table used for decoding
    private static char[] charTable = {};

    // selects the byte input of decodeValue
    private static boolean useBytes = true;
    // selects the char input over the index input of decodeValue
    private static boolean useChars = true;

    private static int charOffset = 121;
}
