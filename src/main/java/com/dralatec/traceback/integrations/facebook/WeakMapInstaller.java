/*
 * Replaces the static WeakHashMap found by findWeakMapField with a TrackingWeakMap holding the
 * same entries, so later puts into it start NativeAd listener wrapping. It runs through
 * runOnMainThread from the integration's constructor. The field is static, so it is read and
 * written with a null receiver. Any exception is reported to the agent as an integration error
 * with three decoded strings.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class WeakMapInstaller extends SafeRunnable {

    /**
     * Offsets that decodeBytes adds to its arguments to get the table index, the string length and
     * the first character.
     */
    private static int indexOffset = 1764360334;
    private static int lengthOffset = 12;
    private static byte[] encodedBytes = {};
    private static int charOffset = -1935314022;

    final NativeAdIntegration integration;

    WeakMapInstaller(NativeAdIntegration integration) {
        this.integration = integration;
    }

    /**
     * Replaces the static WeakHashMap with a TrackingWeakMap holding the same entries.
     */
    @Override
    public void safeRun() {
        try {
            Field weakMapField = integration.findWeakMapField();
            if (weakMapField != null) {
                weakMapField.setAccessible(true);
                WeakHashMap weakHashMap = (WeakHashMap) weakMapField.get(null);
                weakMapField.set(null, new TrackingWeakMap(this, weakHashMap));
            }
        } catch (Exception e) {
            integration.getAgent().sendErrorForIntegration(
                    decodeBytes((byte) 0, (short) 0, -13, 1935314105, -1764360334).intern(),
                    decodeBytes((byte) 0, (short) 0, -13, 1935314091, -1764360302).intern(),
                    decodeBytes((byte) 0, (short) 0, -13, 1935314092, -1764360275).intern(), e);
        }
    }

    private static String decodeBytes(byte mask, short shift, int lengthDelta, int charDelta, int indexDelta) {
        StringBuilder builder = new StringBuilder();
        // With the arguments used here, -13 plus 12 gives -1, which selects a length read from the
        // table at indexOffset plus indexDelta.
        int length = lengthDelta + lengthOffset;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (encodedBytes != null) {
                length = (byte) (encodedBytes[indexOffset + indexDelta] + lengthOffset);
            } else {
                length = (short) (((short[]) null)[indexOffset + indexDelta] + lengthOffset);
            }
        }
        if (length > 0) {
            // The first character needs no byte, so length minus 1 bytes are read backwards down
            // to the entry's start; a table length shifts that range one past the length byte.
            int index = (lengthFromTable ? 1 : 0) + (indexDelta + length - 2 + indexOffset);
            char current = (char) (charOffset + charDelta);
            builder.append(current);
            for (int count = 1; count < length; count++) {
                if (encodedBytes != null) {
                    // Each character is the previous one plus the table byte after adding shift
                    // and XORing with mask.
                    current = (char) (((byte) (encodedBytes[index] + shift) ^ mask) + current);
                } else {
                    current = (char) (((short) (((short[]) null)[index] + shift) ^ mask) + current);
                }
                index--;
                builder.append(current);
            }
        }

        return builder.toString();
    }
}
