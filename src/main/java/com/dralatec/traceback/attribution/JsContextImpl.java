/*
 * Holds per-context state for running JavaScript through a JsBridge: a name, a prefix, a suffix
 * and a ready flag. callFunction wraps each request in a CallFunctionTask posted to the bridge's
 * main thread. That task and its CallbackHandler read and write the fields through the static
 * package-level accessors, which take the context as an argument. The tick counters are static, so
 * every instance shares them, and each accessor advances them.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;

public final class JsContextImpl
  implements JsContext
{
  // branch counters, updated on every call
  static int tickA = 0;
  static int tickB = 1;
  private static char[] cipherTable = {};
  /**
   * prefix and suffix are filled from the setup reply by CallbackHandler; prefix is put before
   * every script sent to the bridge.
   */
  String suffix;
  boolean ready;
  String prefix;
  /**
   * Set only in the constructor; when it is null, callFunction does nothing.
   */
  private JsBridge executor;
  String name;

  /**
   * Returns the stored value so that a caller can use it in the same expression.
   */
  static String storePrefix(JsContextImpl context, String value)
  {
    int i = tickA + 91;
    tickB = i % 128;
    context.prefix = value;
    if (i % 2 == 0)
    {
      int crash = 79 / 0;
    }
    return value;
  }

  /**
   * The stored flag follows the parity of tickB + 97. For example, tickB = 1 gives 98, which is
   * even, so ready becomes true and true is returned; tickB = 0 gives 97, which is odd, so ready
   * becomes false.
   */
  static boolean markReady(JsContextImpl context)
  {
    boolean result = true;
    int i = tickB + 97;
    tickA = i % 128;
    if (i % 2 != 0)
    {
      context.ready = false;
      result = false;
    }
    else
      context.ready = true;
    int k = tickA + 63;
    tickB = k % 128;
    return result;
  }

  /**
   * Supplies the name that CallFunctionTask hands to JsCallRunnable for the setup call.
   */
  static String nameOf(JsContextImpl context)
  {
    int i = tickB + 19;
    tickA = i % 128;
    String value = context.name;
    int k = tickA + 21;
    tickB = k % 128;
    if (k % 2 == 0)
    {
      int length = ((Object[])null).length;
    }
    return value;
  }

  static String storeSuffix(JsContextImpl context, String value)
  {
    int i = tickB + 49;
    tickA = i % 128;
    context.suffix = value;
    if (i % 2 != 0)
    {
      int length = ((Object[])null).length;
    }
    return value;
  }

  /**
   * CallFunctionTask reads this to choose between the setup path and a direct call.
   */
  static boolean isReady(JsContextImpl context)
  {
    int i = tickA + 13;
    tickB = i % 128;
    boolean value = context.ready;
    if (i % 2 == 0)
      ((JsContextImpl)null).baseHashCode();
    int k = tickA + 35;
    tickB = k % 128;
    if (k % 2 == 0)
    {
      int length = ((Object[])null).length;
    }
    return value;
  }

  static String prefixOf(JsContextImpl context)
  {
    int i = tickB + 71;
    tickA = i % 128;
    String value = context.prefix;
    if (i % 2 != 0)
    {
      int crash = 57 / 0;
    }
    return value;
  }

  /**
   * Fields other than executor and name start at their defaults: null prefix and suffix, and ready
   * false, so the first call goes through setup.
   */
  public JsContextImpl(JsBridge bridge, String name)
  {
    this.executor = bridge;
    this.name = name;
  }

  @Override
  public final String toString()
  {
    // StringBuilder appends a null prefix or suffix as the text "null", so this works before setup
    // has run.
    String str = new StringBuilder().append(decode("", true, new int[0]).intern()).append(this.prefix).append(decode("", false, new int[0]).intern()).append(this.suffix).append(decode("", true, new int[0]).intern()).toString();
    int i = tickB + 97;
    tickA = i % 128;
    return str;
  }

  @Override
  public final void callFunction(JsCallback callback, String function, Object... args)
  {
    int i = tickA + 69;
    tickB = i % 128;
    JsBridge bridge = this.executor;
    if (i % 2 == 0)
      ((JsContextImpl)null).baseHashCode();
    // With no bridge the request is dropped, and the callback is never invoked.
    if (bridge != null)
      bridge.runOnMainThread(new CallFunctionTask(this, bridge, callback, function, args));
    int k = tickB + 103;
    tickA = k % 128;
  }

  /**
   * spec gives start, length, shift and rotation. The method copies length chars from the table
   * starting at start, applies the mask step if mask is given, rotates, reverses if asked, and
   * then subtracts shift.
   */
  private static String decode(String mask, boolean reverse, int[] spec)
  {
    try
    {
      int i = tickB + 107;
      tickA = i % 128;
      byte[] bytes;
      if (mask != null)
      {
        int k = tickA + 121;
        tickB = k % 128;
        bytes = mask.getBytes("ISO-8859-1");
      }
      else
        bytes = null;
      int start = spec[0];
      int length = spec[1];
      int shift = spec[2];
      int rotation = spec[3];
      char[] table = cipherTable;
      char[] chars = new char[length];
      System.arraycopy(table, start, chars, 0, length);
      if (bytes != null)
      {
        char[] decoded = new char[length];
        int index = 0;
        int previous = 0;
        while (index < length)
        {
          if (bytes[index] == 1)
          {
            int m = tickA + 43;
            tickB = m % 128;
            // Each char becomes twice its value minus the previous decoded char, plus 1 where the
            // mask byte is 1. For example, chars {3,5} with mask {0,1} give 6 - 0 = 6, then 1 + 10
            // - 6 = 5.
            decoded[index] = (char)(1 + (-previous + (chars[index] << 1)));
          }
          else
          {
            decoded[index] = (char)(-previous + (chars[index] << 1));
            int m = tickB + 41;
            tickA = m % 128;
          }
          // previous holds the decoded output, not the source char, so each result depends on the
          // whole chain before it.
          previous = decoded[index];
          index++;
        }
        chars = decoded;
      }
      if (rotation > 0)
      {
        char[] copy = new char[length];
        System.arraycopy(chars, 0, copy, 0, length);
        // Rotates left by rotation. For example, "abcd" with rotation 1 copies "a" to the end and
        // "bcd" to the front, which gives "bcda".
        System.arraycopy(copy, 0, chars, length - rotation, rotation);
        System.arraycopy(copy, rotation, chars, 0, length - rotation);
      }
      if (reverse)
      {
        char[] reversed = new char[length];
        for (int index = 0; index < length; index++)
          reversed[index] = chars[(-index + (length - 1))];
        chars = reversed;
      }
      if (shift > 0)
      {
        for (int index = 0; index < length; index++)
          chars[index] = ((char)(chars[index] - spec[2]));
      }
      return new String(chars);
    }
    catch (Throwable ex)
    {
      // Sends any failure, including UnsupportedEncodingException from getBytes, out unchanged so
      // decode needs no throws clause.
      throw rethrowAsRuntimeException(ex);
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowAsRuntimeException(Throwable thrown)
    throws T
  {
    // Generics are erased, so the cast is unchecked and the original throwable propagates as it
    // is. The RuntimeException return type lets callers write throw in front of the call.
    throw (T)thrown;
  }

  private int baseHashCode()
  {
    return super.hashCode();
  }
}
