/*
 * Adds timestamps, a session id and, on request, the last touch's stats to the base payload, and
 * owns a handler thread started in the constructor. send and sendArray only post runnables that
 * receive this builder, so building happens on that thread and the result reaches the given
 * PayloadListener. EventTracker uses such a listener to queue each finished payload.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.AnyThread;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.internal.LastTouchTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds event payloads on a background handler thread and hands the results to listeners.
 */
public final class EventPayloadBuilder extends BasePayloadBuilder {

    /**
     * Fixed at construction; every payload built here carries it.
     */
    private int sessionId;
    private Handler handler;

    int counter;

    EventPayloadBuilder(Context context, Config config, int sessionId) {
        super(context, config);

        this.sessionId = sessionId;
        this.counter = 1;

        // The thread is started before its looper is taken and is not quit anywhere in this class.
        HandlerThread handlerThread = new HandlerThread(decodeString(23, 204, "", false, 17).intern());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Only the post is synchronized; the payload itself is built later on the handler thread.
     */
    public final synchronized void send(final String action, final JSONObject payload, final JSONObject data, final boolean largeResponse, final PayloadListener listener) {
        handler.post(new SendRunnable(this, payload, action, data, largeResponse, listener));
    }

    /**
     * Not synchronized, unlike send, but Handler.post is itself thread-safe.
     */
    public final void sendArray(final JSONArray payloadArr, final boolean largeResponse, final PayloadListener listener) {
        handler.post(new ArrayRunnable(this, largeResponse, payloadArr, listener));
    }

    @Override
    @AnyThread
    public final JSONObject buildPayload(JSONObject payload, boolean largeResponse, boolean addParams, boolean trackNativeEvent) throws JSONException {
        long now;
        long time;
        // Both clocks are read together under the builder's lock.
        synchronized (this) {
            now = UrlUtils.currentTimeMillis();
            time = UrlUtils.elapsedRealtime();
        }

        JSONObject p = super.buildPayload(payload, largeResponse, addParams, trackNativeEvent);
        try {
            // optLong gives 0 when the key is missing or not a number, which counts as no creation
            // time.
            long createdAt = p.optLong(StringTable.encodedText42);

            // A payload that already has a creation time keeps it and gets the current time under
            // a second key; otherwise now becomes the creation time. Example: created 1000, now
            // 1500 keeps 1000 and adds 1500.
            if (createdAt != 0) {
                p.put(decodeString(3, 216, "", false, 2).intern(), now);
            } else {
                createdAt = now;
            }

            p.put(decodeString(3, 207, "", false, 3).intern(), sessionId);
            p.put(StringTable.encodedText42, createdAt);
            p.put(decodeString(2, 217, "", true, 1).intern(), time);

            // Touch stats depend on the same flag that adds the package in the base builder.
            if (addParams) {
                attachDeviceInfo(p);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(30, 196, "", true, 20).intern(), decodeString(24, 199, "", true, 21).intern(), e);
        }

        return p;
    }

    private synchronized void attachDeviceInfo(JSONObject payload) {
        // The last recorded touch supplies its coordinates and both of its clocks to the stats
        // object.
        ViewFinder viewFinder = LastTouchTracker.getInstance().getLastTouch();
        JSONObject stats = JsonHelper.buildStats(
                viewFinder.getX(),
                viewFinder.getY(),
                viewFinder.getTime(),
                viewFinder.getElapsedRealtime());

        try {
            payload.put(decodeString(9, 206, "", true, 4).intern(), stats);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(30, 196, "", true, 20).intern(), decodeString(30, 198, "", false, 21).intern(), e);
        }
    }

    /**
     * Callback type that the posted runnables receive with the built payload.
     */
    public interface PayloadListener {
        void onEvent(JSONObject data);
    }

    /**
     * Decodes a character sequence.
     */
    private static String decodeString(int length, int firstChar, String str, boolean differentShift, int shift) {
        int c = 0;
        char[] chars = str != null ? str.toCharArray() : null;
        char[] decodedChars = new char[length];

        // Each output character is the input character raised by firstChar and then lowered by
        // xorKey.
        for (int i = 0; i < length; i++) {
            decodedChars[i] = (char) (chars[i] + firstChar);
            decodedChars[i] -= xorKey;
        }
        // Rotation left: with length 5 and shift 2, positions abcde become cdeab.
        if (shift > 0) {
            // Rotates the characters left by shift positions
            char[] fixedChars = new char[length];
            System.arraycopy(decodedChars, 0, fixedChars, 0, length);
            System.arraycopy(fixedChars, 0, decodedChars, length - shift, shift);
            System.arraycopy(fixedChars, shift, decodedChars, 0, length - shift);
        }
        // Reversal comes after the rotation, so with both, abcde ends as baedc.
        if (differentShift) {
            // Reverses the character sequence
            char[] reversedChars = new char[length];
            while (c < length) {
                reversedChars[c] = decodedChars[length - c - 1];
                c++;
            }
            return new String(reversedChars);
        }
        return new String(decodedChars);
    }

    /**
     * Set when the class loads, before any decodeString call reads it.
     */
    private static int xorKey = 101;
}
