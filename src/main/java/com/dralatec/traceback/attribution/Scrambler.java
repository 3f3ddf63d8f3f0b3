package com.dralatec.traceback.attribution;

/**
 * Mixes two four-char blocks in place, one step at a time.
 */
public final class Scrambler {

  public static void mixBlock(char[] dst, char[] key, int i) {
    int value = (dst[i % 4] * 32718 + key[(i + 2) % 4]) % 65535;
    int nextValue = (dst[(i + 3) % 4] * 32718 + key[(i + 2) % 4]) / 65535;
    key[(i + 3) % 4] = (char) nextValue;
    dst[(i + 3) % 4] = (char) value;
  }
}
