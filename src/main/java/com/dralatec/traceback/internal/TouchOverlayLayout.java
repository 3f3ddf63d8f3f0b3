/*
 * A layer with no content of its own that records touches passing through it.
 * onInterceptTouchEvent builds a ViewFinder from the raw screen coordinates and two clock
 * readings, stores it as the tracker's last touch and notifies the tracker. It then returns the
 * superclass result, so the event goes on through normal dispatch instead of being claimed by the
 * overlay.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.dralatec.traceback.attribution.TraceLogger;
import com.dralatec.traceback.attribution.UrlUtils;
import com.dralatec.traceback.attribution.ViewFinder;

final class TouchOverlayLayout extends RelativeLayout {
    private static char[] decodeChars = {};
    private LastTouchTracker tracker;

    TouchOverlayLayout(LastTouchTracker lastTouchTracker, Context context) {
        super(context);
        this.tracker = lastTouchTracker;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Raw coordinates are screen-relative floats, rounded to whole pixels; for example,
            // 120.6 becomes 121.
            ViewFinder touch =
                    new ViewFinder(
                            Math.round(ev.getRawX()),
                            Math.round(ev.getRawY()),
                            UrlUtils.currentTimeMillis(),
                            UrlUtils.elapsedRealtime());

            // Storing comes before notifying, so anything reading getLastTouch during notification
            // sees this same touch.
            tracker.setLastTouch(touch);
            tracker.notifyTouch(touch);
        } catch (Throwable e) {
            // Failures are logged and swallowed so recording a touch can never break event
            // dispatch.
            TraceLogger.logError(decodeString("", false, new int[]{}).intern(), decodeString("", true, new int[]{}).intern(), e, false);
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * params holds offset, length, shift and rotation in slots 0 to 3. A slice of decodeChars is
     * copied out. If data is given, each output char is twice the input plus data's bit, minus the
     * previous output. The array is then rotated left by rotation, optionally reversed, and each
     * char is lowered by shift. For example, "abcde" with rotation 2 becomes "cdeab". Bad params
     * or bounds throw, and the exception is rethrown unchanged.
     */
    private static String decodeString(String string, boolean reverse, int[] params) {
        try {
            final byte[] data = string == null ? null : string.getBytes("");
            final int offset = params[0];
            final int length = params[1];
            final int shift = params[2];
            final int rotation = params[3];

            char[] chars = new char[length];
            System.arraycopy(decodeChars, offset, chars, 0, length);

            if (data != null) {
                char[] diff = new char[length];
                char carry = 0;

                for (int i = 0; i < length; i++) {
                    if (data[i] == 1) {
                        diff[i] = (char) ((chars[i] << 1) + 1 - carry);
                    } else {
                        diff[i] = (char) ((chars[i] << 1) - carry);
                    }
                    carry = diff[i];
                }

                chars = diff;
            }

            if (rotation > 0) {
                char[] shifted = new char[length];
                System.arraycopy(chars, 0, shifted, 0, length);
                System.arraycopy(shifted, 0, chars, length - rotation, rotation);
                System.arraycopy(shifted, rotation, chars, 0, length - rotation);
            }

            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }

            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= params[2];
                }
            }

            return new String(chars);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
