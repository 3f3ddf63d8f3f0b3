/*
 * Produces connector settings that carry a session id: the id stored in the JSON config when
 * present, otherwise one made at construction from a decoded prefix and a random UUID. Key names
 * and the prefix come from decode, which shifts, optionally rotates and optionally reverses
 * characters. It also updates the static seed and state counters that build later reads.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Builds a {@link ConnectorConfig} whose session id comes from the config or is generated.
 */

public final class SessionIdBuilder extends JsonHolder {

  // rolling state that picks branches below
  private static int seed = 0;
  private static int state = 1;
  private static int charOffset = 113;

  private final String sessionId;

  public SessionIdBuilder(RemoteConfig context) {
    // The UUID text has every occurrence of a decoded one-character string stripped out before it
    // is appended, so the generated id is fixed once per instance.
    this.sessionId = decode("", 1, false, 228, 1).intern() + UUID.randomUUID().toString().replace(decode("", 1, false, 158, 1).intern(), "");
    setContext(context);
  }

  public final ConnectorConfig build() throws UnsupportedEncodingException {
    ConnectorConfig connectorConfig = new ConnectorConfig()
        .setSessionId(getConfig().optString(decode("", 3, false, 220, 3).intern(), sessionId));
    // seed here is whatever decode last left in it, namely (state + 47) % 128.
    int step = seed + 85;
    state = step % 128;
    if (step % 2 == 0) {
      // throws a NullPointerException on even steps
      int trap = ((Object[]) null).length;
    }
    return connectorConfig;
  }

  /**
   * Each char is moved by shift minus charOffset, for example 228 − 113 adds 115 to every code. On
   * odd steps, a positive rotation shifts the chars left, so "abcd" with rotation 1 becomes
   * "bcda". If reverse is set, the order is then flipped.
   */
  private static String decode(String source, int length, boolean reverse, int shift, int rotation) {
    char[] chars;
    if (source != null) {
      int step = state + 47;
      seed = step % 128;
      chars = source.toCharArray();
      if (step % 2 != 0) {
        int trap = ((Object[]) null).length;
      }
    } else {
      chars = null;
    }
    char[] shifted = new char[length];
    for (int i = 0; i < length; i++) {
      shifted[i] = (char) (chars[i] + shift);
      shifted[i] -= charOffset;
    }
    if (rotation > 0) {
      int step = seed + 53;
      state = step % 128;
      char[] copy = new char[length];
      if (step % 2 == 0) {
        System.arraycopy(shifted, 1, copy, 1, length);
        System.arraycopy(copy, 1, shifted, length << rotation, rotation);
        System.arraycopy(copy, rotation, shifted, 1, length / rotation);
      } else {
        System.arraycopy(shifted, 0, copy, 0, length);
        System.arraycopy(copy, 0, shifted, length - rotation, rotation);
        System.arraycopy(copy, rotation, shifted, 0, length - rotation);
      }
    }
    char[] result;
    if (reverse) {
      int step = seed + 21;
      state = step % 128;
      result = new char[length];
      for (int i = 0; i < length; i++) {
        int innerStep = seed + 79;
        state = innerStep % 128;
        result[i] = shifted[length - i - 1];
      }
    } else {
      result = shifted;
    }
    return new String(result);
  }

}
