/*
 * Lets subclasses put their work in safeRun while run keeps any Throwable from escaping: failures
 * go to onThrowableCaught, which logs the subclass's class name with the error, and anything that
 * handler throws is dropped. decodeText assembles the log texts from the shared alphabet, and run,
 * onThrowableCaught and decodeText all update the static counters cursor and counter.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.attribution.TraceLogger;

public abstract class SafeRunnable implements Runnable {
    private static char[] alphabet = {};
    private static int cursor = 0;
    private static int counter = 1;

    @Override
    public final void run() {
        // The parity of counter + 63 picks one of two branches, both of which call safeRun.
        int i = counter + 63;
        cursor = i % 128;
        int i1 = i % 2;
        try {
            if (i1 != 0) {
                safeRun();
                int i2 = 44 / 0;
            } else {
                safeRun();
            }
        } catch (Throwable th) {
            // A second catch makes sure a failing handler cannot take down the thread that runs
            // this task.
            try {
                onThrowableCaught(th);
            } catch (Throwable th2) {
                // ignored
            }
        }
    }

    /**
     * Override to handle the error differently; this default sends it to TraceLogger with its
     * stack trace and writes two error lines through LogUtils, the last carrying the Throwable.
     */
    public void onThrowableCaught(Throwable th) {
        TraceLogger.logWithStack(decodeText("", false, new int[]{}).intern(),
                (decodeText("", false, new int[]{}).intern()) + getClass().getName(),
                (decodeText("", false, new int[]{}).intern()) + getClass().getName() +
                        (decodeText("", false, new int[]{}).intern()), th);
        LogUtils.LogError(decodeText("", false, new int[]{}).intern(), (decodeText("", false, new int[]{}).intern()) + getClass().getName());
        LogUtils.LogError(decodeText("", false, new int[]{}).intern(), decodeText(null, true, new int[]{}).intern(), th);
        int i = cursor + 17;
        counter = i % 128;
        if (i % 2 == 0) {
            int i1 = 93 / 0;
        }
    }

    // Decodes an obfuscated string from the shared alphabet.
    private static String decodeText(String mask, boolean reverse, int[] params) {
        // Copies len chars of alphabet from start, then, when mask is given, rebuilds each char as
        // twice its value, plus 1 where the mask byte is 1, minus the previous result char.
        try {
            byte[] bytes;
            if (mask == null) {
                bytes = null;
            } else {
                int i1 = counter + 121;
                cursor = i1 % 128;
                if (i1 % 2 != 0) {
                    bytes = mask.getBytes("");
                    // opaque-predicate trap: throws when reached
                    ((SafeRunnable) null).hashCode();
                } else {
                    bytes = mask.getBytes("");
                }
            }
            int start = params[0];
            int len = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] data = new char[len];
            System.arraycopy(alphabet, start, data, 0, len);
            char[] result;
            if (bytes != null) {
                result = new char[len];
                int i5 = counter + 1;
                cursor = i5 % 128;
                char last = '\0';
                for (int ii = 0; ii < len; ii++) {
                    if (bytes[ii] == 1) {
                        int i7 = cursor + 63;
                        counter = i7 % 128;
                        result[ii] = (char) ((data[ii] << 1) + 1 - last);
                    } else {
                        result[ii] = (char) ((data[ii] << 1) - last);
                    }
                    last = result[ii];
                }
            } else {
                result = data;
            }
            // Rotates left by rotation places: with len 5 and rotation 2, abcde becomes cdeab.
            if (rotation > 0) {
                char[] copy = new char[len];
                System.arraycopy(result, 0, copy, 0, len);
                System.arraycopy(copy, 0, result, len - rotation, rotation);
                System.arraycopy(copy, rotation, result, 0, len - rotation);
            }
            if (reverse) {
                char[] reversed = new char[len];
                int ii = 0;
                while (ii < len) {
                    int i6 = cursor + 53;
                    counter = i6 % 128;
                    if (i6 % 2 == 0) {
                        reversed[ii] = result[(len >> ii) - 1];
                        ii += 31;
                        continue;
                    }
                    reversed[ii] = result[len - ii - 1];
                    ii++;
                }
                result = reversed;
            }
            // Subtracts shift from every char; params[2] is the same value as shift.
            if (shift > 0) {
                int i5 = cursor + 107;
                counter = i5 % 128;
                for (int i = 0; i < len; i++) {
                    int i6 = cursor + 19;
                    counter = i6 % 128;
                    result[i] -= params[2];
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The work to run; it may throw any exception, which run hands to onThrowableCaught.
     */
    public abstract void safeRun() throws Exception;

    /**
     * Rethrows any Throwable, checked ones included, without wrapping; the RuntimeException return
     * type only lets the caller write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
