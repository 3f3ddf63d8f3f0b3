/*
 * Feeds attribution data from the Singular SDK to an AttributionCallback. dispatch posts an
 * InitRunnable to the main looper, which calls fetchAttributionData and schedules
 * RetryInitRunnable. fetchAttributionData finds a boolean field on Singular through the
 * ReflectionContext tracker and reads it. Only when that value is true does it request attribution
 * data with an AttributionDataListener, whose map returns through deliverAttribution to
 * DeliverAttributionRunnable on the UI thread. The per-instance fields are shared with those
 * runnables through static accessors that take the owner explicitly.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Map;

import net.singular.sdk.Singular;

public final class SingularAttribution implements DataDispatcher {
    static int sCounterA = 0;
    static int sCounterB = 1;
    private static char[] sDecodeChars = new char[0];
    /**
     * Set only through markAttributionStarted after a delivery; once true, RetryInitRunnable stops
     * fetching.
     */
    boolean attributionStarted = false;
    ReflectionContext fieldLocator = new ReflectionContext();
    /**
     * Counts retry attempts; RetryInitRunnable reposts itself only while this is below 20.
     */
    int retryCount = 0;
    /**
     * After a successful field read, fetchAttributionData sets this to true on one parity branch
     * and false on the other, independently of the value read; RetryInitRunnable retries only
     * while it is true.
     */
    boolean singularEnabled = false;

    static int getRetryCount(SingularAttribution owner) {
        int i = sCounterA + 53;
        sCounterB = i % 128;
        int count;
        if (i % 2 != 0) {
            count = owner.retryCount;
        } else {
            count = owner.retryCount;
            int unused = 42 / 0;
        }
        return count;
    }

    /**
     * Post-increment returns the count before the step: with retryCount 3 this returns 3 and
     * leaves 4.
     */
    static int incrementRetryCount(SingularAttribution owner) {
        int i = sCounterB + 77;
        sCounterA = i % 128;
        if (i % 2 != 0) {
        }
        int previous = owner.retryCount++;
        int i2 = sCounterB + 111;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return previous;
    }

    static boolean markAttributionStarted(SingularAttribution owner) {
        int i = sCounterB + 117;
        sCounterA = i % 128;
        if (i % 2 != 0) {
        }
        owner.attributionStarted = true;
        int i2 = sCounterB + 77;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return true;
    }

    static boolean isSingularEnabled(SingularAttribution owner) {
        int i = sCounterA + 25;
        sCounterB = i % 128;
        boolean enabled;
        if (i % 2 == 0) {
            enabled = owner.singularEnabled;
            int unused = 45 / 0;
        } else {
            enabled = owner.singularEnabled;
        }
        int i2 = sCounterB + 97;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
        }
        return enabled;
    }

    static boolean isAttributionStarted(SingularAttribution owner) {
        int i = sCounterB + 119;
        sCounterA = i % 128;
        if (i % 2 != 0) {
        }
        boolean started = owner.attributionStarted;
        int i2 = sCounterB + 27;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            int unused = 25 / 0;
        }
        return started;
    }

    @Override
    public final void dispatch(Context context, AttributionCallback callback) {
        // Posting to the main looper makes the first fetch and the retry scheduling run on the
        // main thread, whichever thread calls dispatch.
        new Handler(Looper.getMainLooper()).post(new InitRunnable(this, callback));
        int i = sCounterB + 63;
        sCounterA = i % 128;
        if (i % 2 != 0) {
            int unused = 8 / 0;
        }
    }

    // Reads Singular's flag field by reflection and requests attribution data when it is set.
    static void fetchAttributionData(SingularAttribution owner, AttributionCallback callback) throws UnsupportedEncodingException {
        int i = sCounterA + 115;
        sCounterB = i % 128;
        try {
            Field singularField;
            boolean flagValue;
            if (i % 2 != 0) {
                // Both branches look up a boolean field on Singular, differing only in the first
                // and last integer arguments to findFieldWithDefinition.
                singularField = owner.fieldLocator.getTracker().findFieldWithDefinition(Singular.class, boolean.class, 0, true, 0, 0, false, 0);
                singularField.setAccessible(true);
                // Field.get ignores its argument when the field is static; the cast unboxes the
                // Boolean, so a null value throws and is caught below.
                flagValue = (Boolean) singularField.get(singularField.getName());
                owner.singularEnabled = true;
            } else {
                singularField = owner.fieldLocator.getTracker().findFieldWithDefinition(Singular.class, boolean.class, 1, true, 0, 0, false, 1);
                singularField.setAccessible(true);
                flagValue = (Boolean) singularField.get(singularField.getName());
                owner.singularEnabled = false;
            }
            // Only a true flag triggers the request; otherwise nothing is delivered and any
            // further attempt depends on singularEnabled and the retry count.
            if (flagValue) {
                Singular.getAttributionData(new AttributionDataListener(owner, callback));
            }
        } catch (Throwable e) {
            // Any Throwable from the lookup, the access or the request is caught here and reported
            // through TraceLogger rather than passed to the caller.
            TraceLogger.logWithData(decodeString("", true, new int[]{}).intern(),
                    decodeString("", false, new int[]{}).intern(),
                    decodeString("", true, new int[]{}).intern(), e, null);
            return;
        }
        int i2 = sCounterB + 11;
        sCounterA = i2 % 128;
        if (i2 % 2 != 0) {
            ((SingularAttribution) null).superHashCode();
        }
    }

    static void deliverAttribution(SingularAttribution owner, Map map, AttributionCallback callback) {
        // Hands the map to the UI thread, so the callback and the attributionStarted write happen
        // there whatever thread Singular calls the listener on.
        MainThread.runOnUiThread(new DeliverAttributionRunnable(owner, callback, map));
        int i = sCounterB + 65;
        sCounterA = i % 128;
        if (i % 2 != 0) {
        }
    }

    // Decodes an obfuscated string constant.
    static String decodeString(String data, boolean reverse, int[] params) throws UnsupportedEncodingException {
        int i1 = sCounterB + 81;
        sCounterA = i1 % 128;
        byte[] bytes;
        if (i1 % 2 != 0) {
            int length = ((Object[]) null).length;
            if (data != null) {
                bytes = data.getBytes("ISO-8859-1");
            } else {
                bytes = null;
            }
        } else {
            if (data == null) {
                bytes = null;
            } else {
                bytes = data.getBytes("ISO-8859-1");
            }
        }
        // params holds four ints in order: start offset into sDecodeChars, char count, a value
        // subtracted from every output char, and a rotation.
        int start = params[0];
        int count = params[1];
        int subtract = params[2];
        int rotation = params[3];
        char[] source = new char[count];
        System.arraycopy(sDecodeChars, start, source, 0, count);
        char[] decoded;
        // With null data, the chars copied from sDecodeChars pass on unchanged.
        if (bytes == null) {
            decoded = source;
        } else {
            decoded = new char[count];
            int i6 = sCounterA + 77;
            sCounterB = i6 % 128;
            if (i6 % 2 == 0) {
            }
            // Each decoded char is twice the source char plus the matching low bit from bytes,
            // minus the previous decoded char: source 10, bit 1 and previous 5 give 20 + 1 - 5 =
            // 16.
            char previous = '\0';
            for (int i = 0; i < count; i++) {
                int i8 = sCounterB + 63;
                sCounterA = i8 % 128;
                if (i8 % 2 != 0) {
                    if (bytes[i] == 1) {
                        decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((source[i] << 1) - previous);
                    }
                } else {
                    if (bytes[i] == 1) {
                        decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((source[i] << 1) - previous);
                    }
                }
                previous = decoded[i];
            }
            int i7 = sCounterB + 11;
            sCounterA = i7 % 128;
            if (i7 % 2 != 0) {
            }
        }
        // Rotation moves the first rotation chars to the end: with count 5 and rotation 2, "abcde"
        // becomes "cdeab".
        if (rotation > 0) {
            int i6 = sCounterB + 29;
            sCounterA = i6 % 128;
            if (i6 % 2 != 0) {
            }
            char[] copy = new char[count];
            System.arraycopy(decoded, 0, copy, 0, count);
            System.arraycopy(copy, 0, decoded, count - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, count - rotation);
        }
        char[] output;
        if (reverse) {
            output = new char[count];
            int j = 0;
            while (j < count) {
                int i7 = sCounterB + 19;
                sCounterA = i7 % 128;
                if (i7 % 2 != 0) {
                    output[j] = decoded[count >>> j >> 0];
                    j += 65;
                } else {
                    // This branch reverses the array, so output[j] takes decoded[count - j - 1].
                    output[j] = decoded[count - j - 1];
                    j++;
                }
            }
        } else {
            output = decoded;
        }
        // A positive subtract lowers every output char by that amount; with 3, 'd' becomes 'a'.
        if (subtract > 0) {
            int i6 = sCounterA + 27;
            sCounterB = i6 % 128;
            if (i6 % 2 == 0) {
            }
            for (int i = 0; i < count; i++) {
                output[i] -= params[2];
            }
        }
        return new String(output);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
