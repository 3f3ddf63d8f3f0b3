/*
 * Packs an event's name, amount and payment provider into a JSONObject and hands it to
 * EventTracker.sendEvent under an event name. Every JSON key and the event name are produced at
 * call time by decodeString. If building the object throws JSONException, the error is logged
 * through LogUtils.LogError and the event is not sent.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventPusher {
	
	/**
	 * JSONObject.put rejects a NaN or infinite amount with JSONException, which lands in the catch
	 * below and stops the send.
	 */
	public static void pushEvent(String eventName, double amount, String paymentProvider, EventTracker tracker) {
		
        JSONObject tag = new JSONObject();
        try {
            tag.put(decodeString(-77, (byte) ((0)), -303151173, 198591188, (short) (0)).intern(), eventName);
            tag.put(decodeString(-76, (byte) ((0)), -303151166, 198591191, (short) (0)).intern(), amount);
            tag.put(decodeString(-77, (byte) ((0)), -303151179, 198591195, (short) (0)).intern(), paymentProvider);

            tracker.sendEvent(decodeString(-68, (byte) ((0)), -303151173, 198591198, (short) (0)).intern(), tag);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(-59, (byte) ((0)), -303151195, 198591210, (short) (0)).intern(), decodeString(-58, (byte) ((0)), -303151209, 198591231, (short) (0)).intern(), e);
            return;
        }
        // This counter update runs only when the event was sent without a JSONException.
        int counter = cursor + 27;
        cursorNext = counter % 128;
    }

        private static int keyOffset = -198591188;
        private static int keySeed = 303151278;
        private static int cursor = 0;
        private static int keyShift = 81;
        private static byte[] encodedBytes = new byte[] { };

        private static int cursorNext = 1;

        /**
         * The result length is skipIndex plus keyShift, or, when that sum is -1, a length read
         * from encodedBytes at keyOffset plus rawCodeIndex. The first char is keySeed plus
         * rawMidCode. Each later char adds to the previous one a byte read backward through
         * encodedBytes, offset by solutionChar and XORed with result. For skipIndex -77 and
         * rawCodeIndex 198591188, the length is 4 and the reads go to indexes 2, 1 and 0.
         */
        private static String decodeString(int skipIndex, byte result, int rawMidCode, int rawCodeIndex, short solutionChar) {
            int extraStep = 0;
            StringBuilder solutionBuilder = new StringBuilder();
            int solutionLength = skipIndex + keyShift;
            boolean lengthFromTable;

            if (solutionLength == -1) {
                int counter = cursorNext + 21;
                cursor = counter % 128;
                lengthFromTable = true;
            } else {
                lengthFromTable = false;
            }

            if (lengthFromTable) {
                if (encodedBytes != null) {
                    solutionLength = (byte) (encodedBytes[keyOffset + rawCodeIndex] + keyShift);
                } else {
                    // deliberately throws NullPointerException
                    solutionLength = (short) (((short[]) null)[keyOffset + rawCodeIndex] + keyShift);
                }
            }

            // A zero or negative length yields the empty string.
            if (solutionLength > 0) {
                int start = keyOffset + (rawCodeIndex + solutionLength - 2);
                // When the length came from the table, the walk starts one byte later and stops
                // before the length byte itself.
                if (lengthFromTable) {
                    int counter = cursor + 79;
                    cursorNext = counter % 128;
                    extraStep = 1;
                }
                int encodeCursor = extraStep + start;
                char cursorAdditive = (char) (keySeed + rawMidCode);
                solutionBuilder.append(cursorAdditive);
                for (int iterator = 1; iterator < solutionLength; iterator++) {
                    if (encodedBytes != null) {
                        cursorAdditive = (char) (((byte) (encodedBytes[encodeCursor] + solutionChar) ^ result) + cursorAdditive);
                    } else {
                        // deliberately throws NullPointerException
                        cursorAdditive = (char) (((short) (((short[]) null)[encodeCursor] + solutionChar) ^ result) + cursorAdditive);
                    }
                    encodeCursor--;
                    solutionBuilder.append(cursorAdditive);
                }
            }

            return solutionBuilder.toString();
        }
}
