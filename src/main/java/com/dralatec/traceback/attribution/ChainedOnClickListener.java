/*
 * Wraps a view's click handling so that an injected handler runs first and an existing handler
 * runs after it. If the injected handler throws an Exception, it is caught and reported to
 * TraceLogger instead of propagating. The two listeners are set only by the constructor.
 * decodeString builds the log tag and message from the static cipherChars table. decodeString and
 * onClick both update the static counters stateIndex and stateSeed, which every instance of the
 * class shares.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

/**
 * OnClickListener decorator that chains two handlers: a primary tracking handler first, then the
 * existing callback. Exceptions from the primary are logged via {@code TraceLogger} so a tracking
 * bug never blocks the host UI handler from running.
 */
public final class ChainedOnClickListener implements View.OnClickListener {
    private View.OnClickListener fallbackListener;
    private View.OnClickListener primaryListener;

    /**
     * existing may be null, and onClick then runs only the injected handler. injected is called
     * with no null check, so a null there throws NullPointerException inside the try, where it is
     * caught and logged.
     */
    public ChainedOnClickListener(View.OnClickListener existing, View.OnClickListener injected) {
        this.fallbackListener = existing;
        this.primaryListener = injected;
    }

    @Override
    public final void onClick(View target) {
        int counter = stateSeed + 15;
        stateIndex = counter % 128;
        // Only Exception is caught, so an Error from the primary handler propagates and the
        // fallback listener is then skipped.
        try {
            this.primaryListener.onClick(target);
            int next = stateSeed + 21;
            stateIndex = next % 128;
        } catch (Exception failure) {
            // The tag and message are rebuilt by decodeString on every failure, and intern makes
            // repeated results share one String instance.
            TraceLogger.logError(decodeString("", true, new int[] {}).intern(),
                    decodeString("", true, new int[] {}).intern(), failure, false);
        }

        // This runs whether the primary succeeded or not, so the host callback still sees every
        // click.
        if (this.fallbackListener != null) {
            this.fallbackListener.onClick(target);
        }
    }

    private static char[] cipherChars = new char[] {};

    /**
     * Both counters stay within 0 to 127 because of the modulo 128 updates, and their parity
     * selects branches in decodeString.
     */
    private static int stateIndex = 0;
    private static int stateSeed = 1;

    /**
     * Builds a string from a slice of cipherChars that sourceMap describes: element 0 is the start
     * index, 1 the length, 2 an amount subtracted when positive, 3 a rotation count, and 4 a
     * right-shift amount. encodedSource, when not null, supplies a flag byte for each character,
     * and pad selects a reordering pass.
     */
    private static String decodeString(String encodedSource, boolean pad, int[] sourceMap) {
        try {
            byte[] tagBytes = encodedSource != null ? encodedSource.getBytes("") : null;

            final byte BINARY_TAG = 1;

            final int startIndex = sourceMap[0];
            final int outputLength = sourceMap[1];
            final int mixFactor = sourceMap[2];
            final int padSize = sourceMap[3];

            char[] cipherSlice = new char[outputLength];
            // System.arraycopy throws IndexOutOfBoundsException if start plus length goes past
            // cipherChars, and the catch below rethrows that failure unchanged.
            System.arraycopy(cipherChars, startIndex, cipherSlice, 0, outputLength);

            char[] state;
            if (tagBytes != null) {
                state = new char[outputLength];
                int idx = 0;
                char prev = 0;
                while (idx < outputLength) {
                    if (tagBytes[idx] == BINARY_TAG) {
                        int counter = stateSeed + 103;
                        stateIndex = counter % 128;
                        // Each output char is the source char doubled, plus one when its flag byte
                        // is 1, minus the previous output char, so every position depends on the
                        // one before it. For example, source 5 with flag 1 and previous 3 gives 10
                        // + 1 - 3 = 8.
                        state[idx] = (char) (((cipherSlice[idx] << 1) + BINARY_TAG) - prev);
                    } else {
                        state[idx] = (char) ((cipherSlice[idx] << 1) - prev);
                    }
                    prev = state[idx];
                    idx++;
                }
            } else {
                state = cipherSlice;
            }

            // Rotates the array left by padSize, moving the first padSize chars to the end. With
            // length 5 and padSize 2, ABCDE becomes CDEAB.
            if (padSize > 0) {
                char[] tmp = new char[outputLength];
                System.arraycopy(state, 0, tmp, 0, outputLength);
                System.arraycopy(tmp, 0, state, outputLength - padSize, padSize);
                System.arraycopy(tmp, padSize, state, 0, outputLength - padSize);
            }

            char[] reordered;
            if (pad) {
                reordered = new char[outputLength];
                int cursor = 0;
                while (cursor < outputLength) {
                    int counter = stateIndex + 121;
                    stateSeed = counter % 128;
                    if (counter % 2 == 0) {
                        reordered[cursor] = state[outputLength / cursor << 1];
                        cursor += 79;
                    } else {
                        // Fills the output from the end of state, so on this path the result is
                        // state reversed.
                        reordered[cursor] = state[outputLength - cursor - 1];
                        cursor += 1;
                    }
                }
            } else {
                reordered = state;
            }

            if (mixFactor > 0) {
                int offset = 0;
                while (offset < outputLength) {
                    int counter = stateSeed + 39;
                    stateIndex = counter % 128;
                    if (counter % 2 != 0) {
                        reordered[offset] >>>= sourceMap[4];
                        offset += 10;
                        continue;
                    }
                    // Subtracts sourceMap[2] from each char, and the result wraps as char
                    // arithmetic does.
                    reordered[offset] -= sourceMap[2];
                    offset += 1;
                }
            }

            final String decoded = new String(reordered);
            int counter = stateIndex + 73;
            stateSeed = counter % 128;
            if (counter % 2 == 0) {
                // deliberately throws NullPointerException
                ((ChainedOnClickListener) null).baseHashCode();
            }
            return decoded;
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions, such as UnsupportedEncodingException from
            // getBytes, escape without a throws clause, so callers receive the original throwable.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so this always throws and never returns. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
