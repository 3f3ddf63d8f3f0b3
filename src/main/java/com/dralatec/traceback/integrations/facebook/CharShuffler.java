package com.dralatec.traceback.integrations.facebook;

/**
 * Lightweight scrambler that reorders characters based on the bits of a seed.
 */
public final class CharShuffler {
    public static char[] shuffleChars(long seed, char[] input) {
        char[] result = new char[input.length];
        int left = 0;
        int right = 4;

        for (int i = 0; i < input.length; i++) {
            boolean lowBit = ((seed >>> i) & 1) == 1;
            if (lowBit && left < 4 || right >= result.length) {
                result[left++] = input[i];
            } else {
                result[right++] = input[i];
            }
        }

        return result;
    }
}
