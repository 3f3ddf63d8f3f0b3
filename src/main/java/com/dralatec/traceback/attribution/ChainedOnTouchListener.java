/*
 * Lets an injected touch handler observe each touch before the existing listener decides whether
 * to consume it. The injected handler's return value is ignored, and when no existing listener is
 * set, the touch is reported as not handled. decodeString builds the log strings from four
 * arguments and the static decodeKey, calling Scrambler.mixBlock to advance a key state for each
 * output character.
 */
package com.dralatec.traceback.attribution;

import android.view.MotionEvent;
import android.view.View;

/**
 * OnTouchListener decorator that runs a primary tracking handler, then the existing listener,
 * whose result is returned. Errors raised by the primary are logged via {@code TraceLogger}
 * so that the existing handler still runs.
 */
public final class ChainedOnTouchListener implements View.OnTouchListener {
    private View.OnTouchListener fallbackListener;
    private View.OnTouchListener primaryListener;

    public ChainedOnTouchListener(View.OnTouchListener existing, View.OnTouchListener injected) {
        this.fallbackListener = existing;
        this.primaryListener = injected;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        int counter = stateSeed + 29;
        stateIndex = counter % 128;
        try {
            // The primary's boolean result is discarded, so the primary cannot consume the event.
            this.primaryListener.onTouch(v, e);
        } catch (Exception failure) {
            // Only Exception is caught, so an Error escapes before the fallback runs.
            TraceLogger.logError(decodeString("", -845954707, "", "", '\uba4f').intern(),
                    decodeString("", 0, "", "", '\u0c41').intern(), failure, false);
        }

        // Returning false tells the view system the touch was not consumed.
        if (this.fallbackListener == null) {
            return false;
        }
        int next = stateSeed + 89;
        stateIndex = next % 128;
        boolean handled = this.fallbackListener.onTouch(v, e);
        if (next % 2 != 0) {
            // deliberately throws NullPointerException
            int length = ((Object[]) null).length;
        }
        return handled;
    }

    private static long decodeKey = -5614506371656030206L;
    private static int stateIndex = 0;
    private static int stateSeed = 1;

    /**
     * Requires section1, section2 and section3 to be non-null, with section1 at least four chars
     * and section2 at least three. It works on copies of the first two, then produces one output
     * char for each char of section3.
     */
    private static String decodeString(String section1, int keyShift, String section2, String section3, char keyMask) {
        int counter = stateIndex + 53;
        stateSeed = counter % 128;
        final char[] encoded = section3 != null ? section3.toCharArray() : null;
        char[] keyChars;
        if (section2 != null) {
            int next = stateIndex + 43;
            stateSeed = next % 128;
            keyChars = section2.toCharArray();
        } else {
            keyChars = null;
        }
        char[] sourceChars = section1 != null ? section1.toCharArray() : null;
        final char[] inputChars = sourceChars.clone();
        char[] dataChars = keyChars.clone();

        inputChars[0] = (char) (inputChars[0] ^ keyMask);
        dataChars[2] = (char) (dataChars[2] + keyShift);
        int length = encoded.length;
        char[] valueChars = new char[length];
        int loopStart = stateIndex + 3;
        stateSeed = loopStart % 128;
        int block = 0;
        while (block < length) {
            int step = stateIndex + 41;
            stateSeed = step % 128;
            if (step % 2 == 0) {
                Scrambler.mixBlock(inputChars, dataChars, block);
                valueChars[block] = (char) (int) ((encoded[block] | inputChars[(block << 3) - 4]) & decodeKey);
                block += 16;
                continue;
            }
            Scrambler.mixBlock(inputChars, dataChars, block);
            // Each output char is the encoded char XOR the key char at (block + 3) mod 4 XOR
            // decodeKey, truncated to 16 bits. For example, block 0 reads inputChars[3].
            valueChars[block] = (char) (int) (encoded[block] ^ inputChars[(block + 3) % 4] ^ decodeKey);
            block += 1;
        }

        return new String(valueChars);
    }
}
