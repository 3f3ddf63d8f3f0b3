/*
 * Re-checks the overlay each time the watched group is laid out again. This way an overlay that
 * was dropped, or a group whose children changed, goes through addOverlay's checks once more. Each
 * instance is bound to one tracker and one group. It passes itself to addOverlay, so the same
 * listener is removed and re-added rather than a new one piling up.
 */
package com.dralatec.traceback.internal;

import android.view.View;
import android.view.ViewGroup;

import com.dralatec.traceback.attribution.Scrambler;
import com.dralatec.traceback.attribution.TraceLogger;

final class OverlayLayoutChangeListener implements View.OnLayoutChangeListener {
    private static char decodeKey = '\u8ac2';
    private LastTouchTracker tracker;
    private ViewGroup group;

    OverlayLayoutChangeListener(LastTouchTracker lastTouchTracker, ViewGroup viewGroup) {
        this.tracker = lastTouchTracker;
        this.group = viewGroup;
    }

    @Override
    public void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        try {
            // addOverlay does nothing while the marker id is present, so most layout passes add
            // nothing. Any throwable is logged here instead of escaping into the layout pass.
            LastTouchTracker.addOverlay(tracker, group, this);
        } catch (Throwable e) {
            TraceLogger.logError(decodeString("", 123535956, "\0\0\0\0", "", '\0').intern(), decodeString("", 1226578571, "\0\0\0\0", "", '\0').intern(), e, false);
        }
    }

    /**
     * Works on clones, so the inputs are left unchanged. The first character of string is XORed
     * with extra, and key's low 16 bits are added to work slot 2. For each output position,
     * Scrambler mixes the two arrays, then that character of lastenc is XORed with copy[(i + 3) %
     * 4] and decodeKey. The result has lastenc's length.
     */
    private static String decodeString(String string, int key, final String encoded, final String lastenc, final char extra) {
        char[] chars = string == null ? null : string.toCharArray();
        final char[] encodedChars = encoded == null ? null : encoded.toCharArray();
        final char[] lastchars = lastenc == null ? null : lastenc.toCharArray();
        char[] copy = chars.clone();
        final char[] workArray = encodedChars.clone();
        copy[0] = (char) (copy[0] ^ extra);
        workArray[2] = (char) (workArray[2] + ((char) key));
        char[] decoded = new char[lastchars.length];

        for (int i = 0; i < decoded.length; i++) {
            Scrambler.mixBlock(copy, workArray, i);
            char value = lastchars[i];
            decoded[i] = (char) (value ^ copy[(i + 3) % 4] ^ decodeKey);
        }

        return new String(decoded);
    }

}
