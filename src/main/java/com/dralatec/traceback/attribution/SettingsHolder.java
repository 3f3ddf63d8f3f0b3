/*
 * Holds one instance's attribution settings: a host list, a blocked-host list, a retry limit, a
 * batch size and two on/off flags. Each getter returns a field and each setter stores a value and
 * returns the same instance, so calls can be chained. Every accessor also steps two static
 * counters shared by all instances and by the string builder, by adding a constant modulo 128 and
 * branching on the parity of the sum. The host defaults come from the private string builder,
 * which slices a static character table and reshapes the slice before returning it.
 */
package com.dralatec.traceback.attribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SettingsHolder {
    /**
     * Shared by every instance and every accessor with no locking, so concurrent calls can
     * interleave their updates; values stay in 0 to 127.
     */
    private static int stateA = 0;
    private static int stateB = 1;
    /**
     * Source characters for the string builder; each call copies a slice out of it and never
     * writes back.
     */
    private static char[] charTable = {};
    /**
     * Arrays.asList makes a fixed-size list of three entries: set or replace it through setHosts
     * rather than adding or removing entries.
     */
    private List<String> hosts = Arrays.asList(decodeString("", false, new int[] {}).intern(), decodeString("", true, new int[] {}).intern(), "");
    private int retryLimit = 7;
    /**
     * Starts as an empty, growable list, unlike the fixed-size host list.
     */
    private List<String> blockedHosts = new ArrayList<>();
    private int batchSize = 2;
    private boolean traceEnabled = true;
    private boolean reportEnabled = true;

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in these settings.
     */
    public final List<String> getHosts() {
        // The parity test below has an empty body; only the counter update has an effect.
        stateB = (stateA + 99) % 128;
        if ((stateA + 99) % 128 % 2 == 0) {
        }

        List<String> result = this.hosts;
        stateA = (stateB + 7) % 128;
        if ((stateB + 7) % 128 % 2 != 0) {
        }

        return result;
    }

    /**
     * Keeps the caller's list reference as is, with no copy or null check, and returns this for
     * chaining.
     */
    public final SettingsHolder setHosts(List<String> hosts) {
        stateA = (stateB + 117) % 128;
        if ((stateB + 117) % 128 % 2 != 0) {
        }

        this.hosts = hosts;
        stateB = (stateA + 91) % 128;
        if ((stateA + 91) % 128 % 2 == 0) {
        }

        return this;
    }

    /**
     * Defaults to 7, as set in the field initializer.
     */
    public final int getRetryLimit() {
        stateA = (stateB + 25) % 128;
        if ((stateB + 25) % 128 % 2 != 0) {
        }

        int result = this.retryLimit;
        stateB = (stateA + 97) % 128;
        if ((stateA + 97) % 128 % 2 == 0) {
        }

        return result;
    }

    /**
     * Both switch branches make the same assignment, so the stored value does not depend on the
     * counter's parity.
     */
    public final SettingsHolder setRetryLimit(int retryLimit) {
        stateA = (stateB + 5) % 128;
        switch ((stateB + 5) % 128 % 2 == 0 ? '2' : 'Z') {
            case '2':
                this.retryLimit = retryLimit;
                break;
            default:
                this.retryLimit = retryLimit;
                ((SettingsHolder) null).hashCode();
        }

        return this;
    }

    public final List<String> getBlockedHosts() {
        stateB = (stateA + 125) % 128;
        List<String> result;
        switch ((stateA + 125) % 128 % 2 == 0 ? '2' : '\t') {
            case '2':
                result = this.blockedHosts;
                int trap = 63 / 0;
                break;
            default:
                result = this.blockedHosts;
        }

        return result;
    }

    public final SettingsHolder setBlockedHosts(List<String> blockedHosts) {
        stateA = (stateB + 119) % 128;
        switch ((stateB + 119) % 128 % 2 != 0 ? '_' : '0') {
            case '0':
                this.blockedHosts = blockedHosts;
                break;
            default:
                this.blockedHosts = blockedHosts;
                int trap = 16 / 0;
        }

        return this;
    }

    /**
     * Defaults to 2.
     */
    public final int getBatchSize() {
        stateA = (stateB + 27) % 128;
        if ((stateB + 27) % 128 % 2 != 0) {
        }

        int result = this.batchSize;
        stateB = (stateA + 125) % 128;
        switch ((stateA + 125) % 128 % 2 == 0 ? 1 : 0) {
            case 1:
                ((SettingsHolder) null).hashCode();
                break;
            default:
        }

        return result;
    }

    public final SettingsHolder setBatchSize(int batchSize) {
        stateA = (stateB + 23) % 128;
        switch ((stateB + 23) % 128 % 2 != 0 ? '?' : '\u001f') {
            case '\u001f':
                this.batchSize = batchSize;
                break;
            default:
                this.batchSize = batchSize;
                int trap = 26 / 0;
        }

        return this;
    }

    /**
     * Both flags default to true until a setter changes them.
     */
    public final boolean isTraceEnabled() {
        stateA = (stateB + 95) % 128;
        boolean result;
        switch ((stateB + 95) % 128 % 2 == 0 ? 1 : 0) {
            case 1:
                result = this.traceEnabled;
                break;
            default:
                result = this.traceEnabled;
                int trap = 95 / 0;
        }

        return result;
    }

    public final SettingsHolder setTraceEnabled(boolean traceEnabled) {
        stateA = (stateB + 105) % 128;
        switch ((stateB + 105) % 128 % 2 == 0 ? 1 : 0) {
            case 0:
                this.traceEnabled = traceEnabled;
                int length = ((Object[]) null).length;
                break;
            default:
                this.traceEnabled = traceEnabled;
        }

        return this;
    }

    public final boolean isReportEnabled() {
        stateB = (stateA + 73) % 128;
        if ((stateA + 73) % 128 % 2 == 0) {
        }

        boolean result = this.reportEnabled;
        stateB = (stateA + 103) % 128;
        if ((stateA + 103) % 128 % 2 == 0) {
        }

        return result;
    }

    /**
     * The counter updates around the assignment leave the stored flag untouched.
     */
    public final SettingsHolder setReportEnabled(boolean reportEnabled) {
        stateB = (stateA + 29) % 128;
        if ((stateA + 29) % 128 % 2 == 0) {
        }

        this.reportEnabled = reportEnabled;
        stateA = (stateB + 33) % 128;
        if ((stateB + 33) % 128 % 2 != 0) {
        }

        return this;
    }

    // Rebuilds an obfuscated string from a slice of the character table.
    private static String decodeString(String key, boolean reverse, int[] params) {
        // Any throwable raised inside, checked or not, leaves through sneakyThrow undeclared.
        try {
            int counter = stateB + 33;
            stateA = counter % 128;
            Object source;
            // A null key leaves the byte array null, which later skips the per-character
            // transform; otherwise the key is read as ISO-8859-1, one byte per character.
            if (counter % 2 != 0) {
                ((SettingsHolder) null).hashCode();
                if (key == null) {
                    source = key;
                } else {
                    source = key.getBytes("ISO-8859-1");
                }
            } else {
                switch (key != null ? 1 : 0) {
                    case 1:
                        source = key.getBytes("ISO-8859-1");
                        break;
                    default:
                        source = key;
                        break;
                }
            }
            byte[] bytes = (byte[]) source;
            // params must hold at least four entries: start index, length, offset and rotation, in
            // that order.
            int start = params[0];
            int length = params[1];
            int offset = params[2];
            int rotation = params[3];
            char[] table = charTable;
            char[] chars = new char[length];
            // The slice must lie inside the table: start plus length past its end makes arraycopy
            // throw.
            System.arraycopy(table, start, chars, 0, length);
            char[] decoded;
            // Each output character depends on the one decoded before it, so the loop must run in
            // index order.
            if (bytes != null) {
                decoded = new char[length];
                char previous = '\0';
                for (int index = 0; index < length; index++) {
                    int loopCounter = stateB + 43;
                    stateA = loopCounter % 128;
                    if (loopCounter % 2 != 0) {
                    }
                    if (bytes[index] == 1) {
                        int branchCounter = stateA + 83;
                        stateB = branchCounter % 128;
                        if (branchCounter % 2 == 0) {
                            decoded[index] = (char) ((chars[index] << 0 >>> 1) % previous);
                        } else {
                            // With a key byte of 1 on this branch, a source value of 40 after a
                            // previous result of 10 gives 40 times 2 plus 1 minus 10, which is 71.
                            decoded[index] = (char) ((chars[index] << 1) + 1 - previous);
                        }
                    } else {
                        // Any key byte other than 1 doubles the source value and subtracts the
                        // previous result: 40 after 0 gives 80.
                        decoded[index] = (char) ((chars[index] << 1) - previous);
                    }
                    previous = decoded[index];
                }
                int afterCounter = stateB + 53;
                stateA = afterCounter % 128;
                switch (afterCounter % 2 != 0 ? 0 : 1) {
                    default:
                        break;
                }
            } else {
                decoded = chars;
            }
            // A positive rotation moves the first rotation characters to the end: length 5,
            // rotation 2 turns abcde into cdeab.
            switch (rotation > 0 ? 0 : 1) {
                case 0: {
                    char[] buffer = new char[length];
                    System.arraycopy(decoded, 0, buffer, 0, length);
                    // The buffer copy is needed because the two copies below both read the
                    // pre-rotation order while overwriting decoded.
                    System.arraycopy(buffer, 0, decoded, length - rotation, rotation);
                    System.arraycopy(buffer, rotation, decoded, 0, length - rotation);
                    break;
                }
                default:
                    break;
            }
            switch (reverse ? 3 : 79) {
                case 79:
                    break;
                default: {
                    char[] buffer = new char[length];
                    int index = 0;
                    while (index < length) {
                        int loopCounter = stateB + 47;
                        stateA = loopCounter % 128;
                        if (loopCounter % 2 != 0) {
                            buffer[index] = decoded[(length >>> index) * 0];
                            index += 43;
                            continue;
                        }
                        // Fills the buffer back to front so the result is the reversed sequence.
                        buffer[index] = decoded[length - index - 1];
                        index++;
                    }
                    decoded = buffer;
                    break;
                }
            }
            // A positive offset is subtracted from every character after rotation and reversal, so
            // the order of these steps decides the result.
            if (offset > 0) {
                for (int index = 0; index < length; index++) {
                    decoded[index] -= params[2];
                }
            }
            return new String(decoded);
        } catch (Throwable thrown) {
            // Calling through sneakyThrow lets the original exception escape unwrapped; the throw
            // keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so a checked
        // exception is rethrown without a throws clause or a wrapper.
        throw (T) thrown;
    }
}
