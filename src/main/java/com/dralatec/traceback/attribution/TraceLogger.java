/*
 * Routes error and tagged messages to the local log and, when a listener is registered, to an
 * EventDispatcher. The public methods read the caller's line number from the current thread's
 * stack trace at a fixed depth and build a location string. They then hand everything to dispatch,
 * or send it to the listener directly. The listener is held weakly and set by setListener. Until
 * it is set, or after it is collected, events are only logged locally. Every logging method
 * catches Throwable, so logging failures do not reach the caller.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class TraceLogger {
    /**
     * Held weakly, so this class does not keep the dispatcher alive; once it is collected, get
     * returns null and sending stops.
     */
    private static WeakReference<EventDispatcher> listener;
    private static int flowState = 0;
    private static int flowSeed = 1;
    /**
     * Key material for the block decoder; decode hands CharBlockCipher a clone, never this array
     * itself.
     */
    private static int[] cipherKey = {};

    /**
     * Replaces any earlier listener; only the most recent dispatcher receives events.
     */
    public static void setListener(EventDispatcher eventDispatcher) {
        listener = new WeakReference<>(eventDispatcher);
        int step = flowState + 7;
        flowSeed = step % 128;
        switch (step % 2 == 0 ? 1 : 0) {
            case 1:
                {
                    int length = ((Object[]) null).length;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Delegates to logWithLine, passing sendFlag true or false by counter parity; any Throwable
     * from it is dropped.
     */
    public static void logError(String tag, String message, Throwable error, boolean external) {
        int step = flowState + 91;
        flowSeed = step % 128;
        int branch = step % 2 != 0 ? 1 : 0;
        try {
            switch (branch) {
                case 0:
                    logWithLine(tag, message, error, external, true);
                    break;
                default:
                    logWithLine(tag, message, error, external, false);
                    break;
            }
        } catch (Throwable ignored) {
            return;
        }
        int next = flowState + 87;
        flowSeed = next % 128;
        if (next % 2 == 0) {}
    }

    /**
     * Frame 4 of the stack trace supplies the reported line; the depth assumes a fixed chain of
     * calls above this read, so adding or removing a wrapper method shifts which line is reported.
     */
    public static void logWithLine(String tag, String message, Throwable error, boolean external, boolean sendFlag) {
        int noError = 0;
        int step = flowState + 45;
        flowSeed = step % 128;
        int parity = step % 2;
        int lineNumber;
        logBlock: {
            try {
                lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
                // When external is false, a decoded prefix with the line number and then the
                // message and error go to the local log. When it is true, the message goes to
                // ExtLogError instead.
                switch (external ? 45 : 95) {
                    case 45:
                        break;
                    default:
                        LogUtils.LogError(tag,
                                new StringBuilder()
                                .append(decode(new int[]{}, 19).intern()).append(lineNumber)
                                .toString());
                        LogUtils.LogError(tag, message, error);
                        break logBlock;
                }
            } catch (Throwable ignored) {
                return;
            }
            int next = flowSeed + 77;
            flowState = next % 128;
            int nextParity = next % 2;
            try {
                if (nextParity != 0) {
                    LogUtils.ExtLogError(tag, message);
                    ((TraceLogger) null).baseHashCode();
                    switch (error != null ? 7 : 12) {
                        case 12:
                            break logBlock;
                        default:
                            break;
                    }
                } else {
                    // ExtLogError gets only tag and message; if error is non-null it is logged
                    // locally afterwards with a decoded message.
                    LogUtils.ExtLogError(tag, message);
                    switch (error == null ? 1 : noError) {
                        case 1:
                            break logBlock;
                        default:
                            break;
                    }
                }
                LogUtils.LogError(tag, decode(new int[]{}, 8).intern(), error);
            } catch (Throwable ignored) {
                return;
            }
            int last = flowState + 29;
            flowSeed = last % 128;
            int lastParity = last % 2;
        }
        // Both branches of logBlock end here with logLocally false, so dispatch does not log
        // locally a second time. The location is a decoded prefix followed by the line number.
        try {
            dispatch(tag, message,
                    new StringBuilder()
                    .append(decode(new int[]{}, 10)
                    .intern()).append(lineNumber).toString(), lineNumber, error, null, false, sendFlag);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads frame 5 for the line number and passes logLocally true, so dispatch writes the local
     * log before forwarding data to the listener.
     */
    public static void logWithData(String tag, String message, String location, Throwable error, JSONObject data) {
        int step = flowSeed + 73;
        flowState = step % 128;
        if (step % 2 != 0) {}
        try {
            dispatch(tag, message, location, Thread.currentThread().getStackTrace()[5].getLineNumber(), error, data, true, false);
        } catch (Throwable ignored) {
            return;
        }
        int next = flowState + 91;
        flowSeed = next % 128;
        if (next % 2 == 0) {}
    }

    /**
     * Parity picks frame 4 with sendFlag false or frame 3 with sendFlag true; logLocally is false,
     * so nothing is logged locally.
     */
    public static void logWithStack(String tag, String message, String location, Throwable error) {
        int step = flowSeed + 89;
        flowState = step % 128;
        int branch = step % 2 == 0 ? 0 : 1;
        try {
            switch (branch) {
                case 0:
                    dispatch(tag, message, location, Thread.currentThread().getStackTrace()[4].getLineNumber(), error, null, false, false);
                    break;
                default:
                    dispatch(tag, message, location, Thread.currentThread().getStackTrace()[3].getLineNumber(), error, null, false, true);
                    break;
            }
        } catch (Throwable ignored) {
            return;
        }
        int next = flowState + 23;
        flowSeed = next % 128;
        if (next % 2 == 0) {}
    }

    /**
     * With logLocally, location, a decoded separator and lineNumber are joined and logged before
     * the message; otherwise location is forwarded unchanged.
     */
    private static void dispatch(String tag, String message, String location, int lineNumber, Throwable error,
            JSONObject data, boolean logLocally, boolean sendFlag) {
        dispatchBlock: {
            String fullLocation;
            EventDispatcher eventDispatcher;
            try {
                if (logLocally) {
                    fullLocation = new StringBuilder().append(location).append(decode(new int[]{}, 1).intern())
                            .append(lineNumber).toString();
                    LogUtils.LogError(tag,
                            new StringBuilder()
                            .append(decode(new int[]{},
                            11).intern()).append(fullLocation)
                            .append(decode(new int[]{}, 13).intern()).toString());
                    LogUtils.LogError(tag, message, error);
                } else {
                    fullLocation = location;
                }
                // Before setListener, listener is null and this call throws, which the catch
                // absorbs, so no event is sent.
                eventDispatcher = listener.get();
                // No dispatcher means nothing is sent; control falls to the counter update at the
                // end.
                switch (eventDispatcher != null ? 61 : 21) {
                    case 21:
                        break dispatchBlock;
                    default:
                        break;
                }
            } catch (Throwable ignored) {
                return;
            }
            int step = flowSeed + 73;
            flowState = step % 128;
            int parity = step % 2;
            try {
                // The Throwable is sent as its stack trace text from Log.getStackTraceString,
                // together with data and sendFlag unchanged.
                eventDispatcher.sendEventWithData(tag, message, fullLocation, Log.getStackTraceString(error), data, sendFlag);
            } catch (Throwable ignored) {
                return;
            }
        }
        int step = flowSeed + 63;
        flowState = step % 128;
        if (step % 2 != 0) {}
    }

    /**
     * Logs the location, message and details locally and then passes them to the listener's
     * sendEvent. An empty or null location, as judged by TextUtils.isEmpty, skips both the logging
     * and the event.
     */
    public static void logTagged(String tag, String message, String location, String details) {
        int noListener = 1;
        int step = flowState + 47;
        flowSeed = step % 128;
        int branch = step % 2 == 0 ? 20 : 70;
        logBlock: {
            try {
                int lineNumber;
                switch (branch) {
                    case 20:
                        // Frame depth 3 or 4 is chosen by parity, so the reported line differs
                        // between the two branches.
                        lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
                        if (TextUtils.isEmpty(location)) {
                            break logBlock;
                        }
                        break;
                    default:
                        lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
                        if (TextUtils.isEmpty(location)) {
                            break logBlock;
                        }
                        break;
                }
                String fullLocation = new StringBuilder().append(location).append(decode(new int[]{}, 1).intern())
                        .append(lineNumber).toString();
                LogUtils.LogError(tag,
                        new StringBuilder()
                        .append(decode(new int[]{}, 11)
                        .intern()).append(fullLocation)
                        .append(decode(new int[]{}, 13).intern()).toString());
                // details is appended after a decoded separator only when non-null; the listener
                // still receives message and details separately.
                LogUtils.LogError(tag,
                        new StringBuilder().append(message)
                        .append(details != null
                        ? new StringBuilder().append(decode(new int[]{}, 1).intern()).append(details)
                        .toString() : "").toString());
                EventDispatcher eventDispatcher = listener.get();
                switch (eventDispatcher != null ? 0 : noListener) {
                    case 1:
                        return;
                    default:
                        eventDispatcher.sendEvent(tag, message, fullLocation, details);
                        return;
                }
            } catch (Throwable ignored) {
                return;
            }
        }
        int next = flowState + 41;
        flowSeed = next % 128;
        if (next % 2 == 0) {}
    }

    // Decodes an encoded string in blocks of four characters using the embedded key.
    private static String decode(int[] encoded, int length) {
        int step = flowSeed + 105;
        flowState = step % 128;
        char[] block;
        char[] output;
        int[] key;
        int index;
        switch (step % 2 != 0 ? 9 : 97) {
            case 9:
                block = new char[4];
                // The output size derives from encoded.length, and length later trims the result
                // to the wanted characters.
                output = new char[encoded.length + 0];
                key = cipherKey.clone();
                index = 1;
                break;
            default:
                block = new char[4];
                output = new char[encoded.length << 1];
                key = cipherKey.clone();
                index = 0;
                break;
        }
        while (true) {
            switch (index < encoded.length ? 68 : 81) {
                case 68:
                    {
                        int next = flowSeed + 23;
                        flowState = next % 128;
                        if (next % 2 != 0) {}
                        // Each int carries two chars, high 16 bits first, so two ints fill one
                        // four-char block. The block goes through CharBlockCipher.encryptBlock
                        // with false and is written back at twice the int index.
                        block[0] = (char) (encoded[index] >> 16);
                        block[1] = (char) encoded[index];
                        block[2] = (char) (encoded[index + 1] >> 16);
                        block[3] = (char) encoded[index + 1];
                        CharBlockCipher.encryptBlock(block, key, false);
                        output[index << 1] = block[0];
                        output[(index << 1) + 1] = block[1];
                        output[(index << 1) + 2] = block[2];
                        output[(index << 1) + 3] = block[3];
                        // Advances by two ints per block, so encoded must hold complete pairs from
                        // the starting index.
                        index += 2;
                        continue;
                    }
                default:
                    // Only the first length characters of output form the result, dropping any
                    // padding from the last block.
                    return new String(output, 0, length);
            }
        }
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
