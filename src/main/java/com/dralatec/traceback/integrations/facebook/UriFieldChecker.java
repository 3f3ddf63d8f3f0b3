/*
 * Picks out, during the reflective field search, the field that holds an ad's destination. A field
 * is accepted only if it is declared as Uri, its value is non-null, and its text begins with a
 * prefix rebuilt by unscramble. Every other field is rejected.
 */
package com.dralatec.traceback.integrations.facebook;

import android.net.Uri;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.io.UnsupportedEncodingException;

final class UriFieldChecker implements ObjectFieldChecker {
    private static char[] encodedChars = {};
    private FacebookNativeAdEvents outerEvents;

    UriFieldChecker(FacebookNativeAdEvents events) {
        this.outerEvents = events;
    }

    @Override
    public final boolean check(ObjectField field) throws UnsupportedEncodingException {
        // The declared type must equal Uri exactly, so fields typed as a supertype are rejected
        // even if they hold a Uri.
        if (field.getField().getType().equals(Uri.class)) {
            Uri uri = (Uri) field.getValue();
            if (uri == null) {
                return false;
            }

            if (uri.toString().startsWith(unscramble(new int[]{}, true, "").intern())) {
                return true;
            }
        }

        return false;
    }

    // Rebuilds an obfuscated string from the encoded table
    private static String unscramble(int[] params, boolean reverse, String flags) throws UnsupportedEncodingException {
        // params must have at least four entries: offset, length, shift and rotation. flags, when
        // given, needs at least length bytes.
        byte[] flagBytes = flags != null ? flags.getBytes("ISO-8859-1") : null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];

        char[] chars = new char[length];
        System.arraycopy(encodedChars, offset, chars, 0, length);

        // Each char becomes twice itself plus its flag bit, minus the previous decoded char. For
        // example, 3 with flag 1 after 2 gives 3*2+1-2=5.
        if (flagBytes != null) {
            char[] decoded = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (flagBytes[i] == 1) {
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
            chars = decoded;
        }

        // This rotates left by rotation places, so "abcd" with rotation 1 becomes "bcda".
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }

        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = chars[length - i - 1];
            }
        } else {
            result = chars;
        }

        // Subtracts shift from every char after the optional reversal.
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                result[i] -= params[2];
            }
        }

        return new String(result);
    }
}
