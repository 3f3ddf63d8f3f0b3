package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArrayRunnable extends SafeRunnable {
    private EventPayloadBuilder builder;
    private boolean flag;
    private JSONArray array;
    final EventPayloadBuilder.PayloadListener listener;

    ArrayRunnable(EventPayloadBuilder builder, boolean flag, JSONArray array, EventPayloadBuilder.PayloadListener listener) {
        super();

        this.builder = builder;
        this.flag = flag;
        this.array = array;
        this.listener = listener;
    }

    @Override
    public final void safeRun() throws Exception {
        final JSONObject p = builder.buildPayload(null, this.flag, false, false);
        try {
            p.put(decodeString(0, 6, '\0').intern(), array);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(6, 30, '\u3b1f').intern(), decodeString(36, 24, '\0').intern(), e);
        }

        MainThread.runOnUiThread(new ArrayCallbackRunnable(this, p));
    }

    /**
     * Decodes a message from the stored character table.
     * Each char is xored with its index multiplied by keyMask and then with the supplied key.
     *
     * @param startIndex index from which message decryption begins.
     * @param length     length of string to decrypt.
     * @param key        to decrypt message.
     * @return message decoded string.
     */
    private static String decodeString(int startIndex, int length, char key) {
        char[] charr = new char[length];

        for (int i = 0; i < length; i++) {
            charr[i] = (char) (ArrayRunnable.encodedChars[startIndex + i]
                    ^ ((long) i * ArrayRunnable.keyMask) ^ key);
        }
        String msg = new String(charr);

        return msg;
    }

    private static char[] encodedChars = {};
    private static long keyMask = 6531074776428256636L;
}
