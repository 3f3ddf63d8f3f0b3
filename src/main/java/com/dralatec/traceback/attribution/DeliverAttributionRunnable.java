/*
 * Hands one map of attribution attributes to a callback on whatever thread runs it, then marks the
 * owning SingularAttribution as started, which stops RetryInitRunnable from fetching again.
 * safeRun passes the callback a short decoded label, the map and a null third argument. The static
 * sIndexA and sIndexB are shared counters that each method steps, while the delivered values come
 * only from the constructor arguments.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.Map;

final class DeliverAttributionRunnable extends SafeRunnable {
    private static int sIndexA = 0;
    private static int sIndexB = 1;
    private static int sOffset = 57;
    private AttributionCallback callback;
    private Map attributes;
    private SingularAttribution owner;

    DeliverAttributionRunnable(SingularAttribution owner, AttributionCallback callback, Map attributes) {
        this.owner = owner;
        this.callback = callback;
        this.attributes = attributes;
    }

    @Override
    public final void safeRun() throws Exception {
        int i = sIndexB + 125;
        sIndexA = i % 128;
        if (i % 2 != 0) {
        }
        // The callback runs before markAttributionStarted, so if onResult throws, the started flag
        // is not set and a pending retry may still fetch again.
        this.callback.onResult(decode(166, 2, false, "", 2).intern(), this.attributes, null);
        SingularAttribution.markAttributionStarted(this.owner);
        int i2 = sIndexB + 105;
        sIndexA = i2 % 128;
        if (i2 % 2 != 0) {
            ((DeliverAttributionRunnable) null).superHashCode();
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(int offset, int rotation, boolean reverse, String data, int length) {
        int i = sIndexA + 125;
        sIndexB = i % 128;
        if (i % 2 == 0) {
        }
        char[] chars;
        if (data != null) {
            int i2 = sIndexA + 55;
            sIndexB = i2 % 128;
            if (i2 % 2 == 0) {
            }
            chars = data.toCharArray();
        } else {
            chars = null;
        }
        char[] result = new char[length];
        int index = 0;
        while (index < length) {
            int i3 = sIndexA + 93;
            sIndexB = i3 % 128;
            if (i3 % 2 == 0) {
                result[index] = (char) (offset >>> chars[index]);
                result[index] %= sOffset;
                index += 39;
                continue;
            }
            // On this path each char is shifted by offset minus sOffset; with offset 166 and
            // sOffset 57 every char rises by 109.
            result[index] = (char) (chars[index] + offset);
            result[index] -= sOffset;
            index++;
        }
        // Rotation moves the first rotation chars to the end: with length 4 and rotation 1, "abcd"
        // becomes "bcda" through the two arraycopy calls from the saved copy.
        if (rotation > 0) {
            int i4 = sIndexB + 17;
            sIndexA = i4 % 128;
            if (i4 % 2 != 0) {
            }
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            System.arraycopy(copy, 0, result, length - rotation, rotation);
            System.arraycopy(copy, rotation, result, 0, length - rotation);
        }
        char[] output;
        // When reverse is set, output[j] takes result[length - j - 1], so "abc" comes out as
        // "cba".
        if (reverse) {
            output = new char[length];
            int j = 0;
            while (j < length) {
                int i5 = sIndexB + 83;
                sIndexA = i5 % 128;
                if (i5 % 2 != 0) {
                }
                output[j] = result[length - j - 1];
                j++;
                int i6 = sIndexA + 65;
                sIndexB = i6 % 128;
                if (i6 % 2 == 0) {
                }
            }
        } else {
            output = result;
        }
        return new String(output);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
