/*
 * Chains two MediaPlayer prepared callbacks and reports exceptions from the injected one to
 * TraceLogger, using a tag and message produced by decodeString. decodeString rebuilds text from
 * pairs of characters, using a key and a lookup table held in static fields. decodeString and
 * onPrepared both update the static counters stateIndex and stateSeed, which every instance of the
 * class shares.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

/**
 * OnPreparedListener decorator that runs a fallback callback, then a primary tracking handler.
 */
public final class ChainedOnPreparedListener implements MediaPlayer.OnPreparedListener {
    private MediaPlayer.OnPreparedListener fallbackListener;
    private MediaPlayer.OnPreparedListener primaryListener;

    /**
     * existing may be null and is then skipped, while injected is always called inside the try.
     */
    public ChainedOnPreparedListener(MediaPlayer.OnPreparedListener existing, MediaPlayer.OnPreparedListener injected) {
        this.fallbackListener = existing;
        this.primaryListener = injected;
    }

    @Override
    public final void onPrepared(MediaPlayer m) {
        int counter = stateSeed + 87;
        stateIndex = counter % 128;
        if (fallbackListener != null) {
            int next = stateIndex + 43;
            stateSeed = next % 128;
            fallbackListener.onPrepared(m);
            if (next % 2 == 0) {
                // deliberately throws ArithmeticException
                int trap = 80 / 0;
            }
        }

        // Only the primary call is guarded. An exception from the fallback therefore propagates to
        // the MediaPlayer caller, and the primary never runs.
        try {
            primaryListener.onPrepared(m);
        } catch (Exception failure) {
            TraceLogger.logError(decodeString((byte) 66, 34, "").intern(),
                    decodeString((byte) 61, 31, "").intern(), failure, false);
            // Returning here skips the counter update that follows.
            return;
        }
        int after = stateIndex + 53;
        stateSeed = after % 128;
        if (after % 2 == 0) {
            // deliberately throws ArithmeticException
            int trap = 89 / 0;
        }
    }

    private static char decodeKey = '\005';
    private static char[] decodeTable = new char[] { };

    private static int stateIndex = 0;
    private static int stateSeed = 1;

    /**
     * Decodes characterData two characters at a time into a buffer of length chars. Equal
     * characters in a pair each have shift subtracted. Different characters are each split by
     * IndexMath into a row and a column relative to decodeKey, then replaced by decodeTable
     * entries picked from those coordinates.
     */
    private static String decodeString(byte shift, int length, String characterData) {
        final char[] charList = characterData != null ? characterData.toCharArray() : null;

        final char[] charTable = decodeTable;

        final char charKey = decodeKey;

        char[] result = new char[length];

        // With length 5, the char at index 4 is decoded alone here and length drops to 4, so the
        // pair loop then covers indexes 0 to 3.
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (charList[length] - shift);
        }

        if (length > 1) {
            for (int idx = 0; idx < length; idx += 2) {
                char c1 = charList[idx];

                char c2 = charList[idx + 1];

                if (c1 != c2) {
                    int row1 = IndexMath.divide(c1, charKey);

                    int col1 = IndexMath.remainder(c1, charKey);

                    int row2 = IndexMath.divide(c2, charKey);

                    int col2 = IndexMath.remainder(c2, charKey);

                    // When both characters share a column, each row goes through
                    // IndexMath.wrapIndex before the table lookup.
                    if (col1 == col2) {
                        int counter = stateIndex + 15;
                        stateSeed = counter % 128;
                        int wrappedRow1 = IndexMath.wrapIndex(row1, charKey);
                        int wrappedRow2 = IndexMath.wrapIndex(row2, charKey);

                        int index1 = IndexMath.multiplyAdd(wrappedRow1, col1, charKey);
                        int index2 = IndexMath.multiplyAdd(wrappedRow2, col2, charKey);

                        result[idx] = charTable[index1];
                        result[idx + 1] = charTable[index2];
                    } else {
                        // When both row and column differ, the two characters swap columns: the
                        // first keeps its row and takes the second's column, and the second does
                        // the reverse.
                        if (row1 != row2) {
                            int index1 = IndexMath.multiplyAdd(row1, col2, charKey);
                            int index2 = IndexMath.multiplyAdd(row2, col1, charKey);

                            result[idx] = charTable[index1];
                            result[idx + 1] = charTable[index2];
                            int counter = stateIndex + 11;
                            stateSeed = counter % 128;
                        } else {
                            int counter = stateSeed + 53;
                            stateIndex = counter % 128;
                            int wrappedCol1 = IndexMath.wrapIndex(col1, charKey);
                            int wrappedCol2 = IndexMath.wrapIndex(col2, charKey);

                            int index1 = IndexMath.multiplyAdd(row1, wrappedCol1, charKey);
                            int index2 = IndexMath.multiplyAdd(row2, wrappedCol2, charKey);

                            result[idx] = charTable[index1];
                            result[idx + 1] = charTable[index2];
                        }
                    }
                } else {
                    // An identical pair has no distinct coordinates, so each char is only shifted
                    // down by shift.
                    result[idx] = (char) (c1 - shift);
                    result[idx + 1] = (char) (c2 - shift);
                }
            }
        }

        String decoded = new String(result);
        int counter = stateIndex + 33;
        stateSeed = counter % 128;
        if (counter % 2 == 0) {
            // deliberately throws NullPointerException
            ((ChainedOnPreparedListener) null).baseHashCode();
        }
        return decoded;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
