/*
 * Answers two boolean feature switches by looking up keys in the JSON config held by JsonHolder;
 * the key names are built at call time by decode from a static character table. Each getter bumps
 * the static step counters and chooses between two lookups by the parity of the step, falling back
 * to false or to the field set in the constructor. setConfig must run before either getter,
 * because getConfig's result is dereferenced directly.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

/**
 * Reads feature flags from the JSON config.
 */

public final class FlagReader extends JsonHolder {

  // rolling state that picks branches below
  private static int seed = 0;
  private static int state = 1;
  private static char[] alphabet = {};
  private static boolean useBytes = true;
  private static boolean useChars = true;
  private static int charShift = 59;

  private final boolean traceEnabled;
  private final boolean reportEnabled;

  public FlagReader(RemoteConfig context) {
    traceEnabled = true;
    reportEnabled = true;
    setContext(context);
  }

  public final boolean isTraceEnabled() throws UnsupportedEncodingException {
    // With seed still at its initial 0, step is 71, which is odd, so the final lookup runs with
    // traceEnabled as its default.
    int step = seed + 71;
    state = step % 128;
    if (step % 2 == 0) {
      return getConfig().optBoolean(decode(null, "", null, 14).intern(), false);
    }
    return getConfig().optBoolean(decode(null, "", null, 127).intern(), traceEnabled);
  }

  public final boolean isReportEnabled() throws UnsupportedEncodingException {
    // With seed at 0, step is 13, which is odd, so the lookup on the last line runs.
    int step = seed + 13;
    state = step % 128;
    if (step % 2 == 0) {
      return getConfig().optBoolean(decode(null, "", null, 99).intern(), reportEnabled);
    }
    return getConfig().optBoolean(decode(null, "", null, 127).intern(), reportEnabled);
  }

  /**
   * Walks the input from its last element to its first, maps each value through alphabet at an
   * index moved by shift, then subtracts charShift, so output position 0 comes from the last input
   * element.
   */
  private static String decode(String text, String bytesText, int[] codes, int shift) throws UnsupportedEncodingException {
    byte[] bytes;
    if (bytesText != null) {
      int step = seed + 95;
      state = step % 128;
      bytes = bytesText.getBytes("");
    } else {
      bytes = null;
    }
    char[] chars = text != null ? text.toCharArray() : null;
    char[] table = alphabet;
    int base = charShift;
    if (!useBytes) {
      if (useChars) {
        int length = chars.length;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
          int step = seed + 97;
          state = step % 128;
          out[i] = (char) (table[chars[length - 1 - i] - shift] - base);
        }
        return new String(out);
      }
      int length = codes.length;
      char[] out = new char[length];
      for (int i = 0; i < length; i++) {
        out[i] = (char) (table[codes[length - 1 - i] - shift] - base);
      }
      return new String(out);
    }
    int length = bytes.length;
    char[] out = new char[length];
    int step = seed + 97;
    state = step % 128;
    for (int i = 0; i < length; i++) {
      out[i] = (char) (table[bytes[length - 1 - i] + shift] - base);
    }
    return new String(out);
  }
}
