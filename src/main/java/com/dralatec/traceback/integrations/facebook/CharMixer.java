package com.dralatec.traceback.integrations.facebook;

/**
 * Mixes a four-char block with a four-char buffer.
 */
public final class CharMixer {
    /**
     * Applies one mixing round to the supplied block.
     */
    public static void mixBlock(char[] data, char[] buffer, int stride) {
        char primary = (char) ((data[stride % 4] * 32718 + buffer[(stride + 2) % 4]) % 0xFFFF);
        buffer[(stride + 3) % 4] = (char) ((data[(stride + 3) % 4] * 32718 + buffer[(stride + 2) % 4]) / 0xFFFF);
        data[(stride + 3) % 4] = primary;
    }
}
