/*
 * Builds one event payload and hands it to a listener. safeRun takes the builder's current counter
 * value and fills a params object with the action, that counter, a name and, when extra is given,
 * a type and a field taken from it. It then passes params to buildPayload and posts the result to
 * the UI thread through CallbackRunnable. The keys come either from decodeString at run time or
 * from StringTable.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class SendRunnable extends SafeRunnable {
    private EventPayloadBuilder builder;
    private JSONObject payload;
    private String action;
    private JSONObject extra;
    private boolean flag;
    final EventPayloadBuilder.PayloadListener listener;

    SendRunnable(EventPayloadBuilder builder, JSONObject payload, String action, JSONObject extra, boolean flag, EventPayloadBuilder.PayloadListener listener) {
        super();

        this.builder = builder;
        this.payload = payload;
        this.action = action;
        this.extra = extra;
        this.flag = flag;
        this.listener = listener;
    }

    @Override
    public final void safeRun() throws Exception {
        // The read and the increment are two separate steps: with counter at 3, this event is
        // tagged 3 and the builder is left at 4.
        int key = this.builder.counter;
        this.builder.counter += 1;
        final JSONObject params = JsonHelper.copyWithoutKey(this.payload);
        params.put(decodeString(new int[]{}, 4).intern(), this.action);
        params.put(decodeString(new int[]{}, 2).intern(), key);

        String type = decodeString(new int[]{}, 9).intern();
        // When extra is present, its value replaces the default type, and its field is copied
        // over, or null if extra does not have it.
        if (this.extra != null) {
            type = this.extra.optString(StringTable.encodedText20);
            params.put(StringTable.encodedText24, this.extra.optString(StringTable.encodedText24, null));
        }
        // An empty or null type falls back to the default name.
        String name = TextUtils.isEmpty(type) ? decodeString(new int[]{}, 4).intern() : type;
        params.put(StringTable.encodedText21, name);

        // This key is set only when it is absent, so any value already in the payload is kept.
        if (!params.has(StringTable.encodedText22)) {
            params.put(StringTable.encodedText22, name);
        }

        // The third argument is always true here; the fourth is true only when the action equals
        // the decoded string.
        final JSONObject updPayload = this.builder.buildPayload(params, this.flag, true, this.action.equals(decodeString(new int[]{}, 7).intern()));

        MainThread.runOnUiThread(new CallbackRunnable(this, updPayload));
    }

    /**
     * Decodes an encoded int array block by block.
     *
     * @param codeArray encoded array.
     * @param size      declared size of expected string.
     * @return decoded String object.
     */
    private static String decodeString(int[] codeArray, int size) {
        char[] tmpChar = new char[4];
        // Each int holds two 16-bit chars, so the output has twice as many chars as there are
        // ints; two ints with size 3 give four chars, of which the first three are kept.
        char[] cipherDataChars = new char[codeArray.length << 1];
        // Blocks are processed with a clone, so the static keyTable itself is never passed to
        // encryptBlock.
        int[] tmpArray = SendRunnable.keyTable.clone();

        for (int i = 0; i < codeArray.length; i += 2) {
            // The high half of each int comes first, then the low half, so every pair of ints
            // forms one four-char block.
            tmpChar[0] = (char) (codeArray[i] >> 16);
            tmpChar[1] = (char) codeArray[i];
            tmpChar[2] = (char) (codeArray[i + 1] >> 16);
            tmpChar[3] = (char) codeArray[i + 1];

            CharBlockCipher.encryptBlock(tmpChar, tmpArray, false);

            cipherDataChars[i << 1] = tmpChar[0];
            cipherDataChars[(i << 1) + 1] = tmpChar[1];
            cipherDataChars[(i << 1) + 2] = tmpChar[2];
            cipherDataChars[(i << 1) + 3] = tmpChar[3];
        }

        return new String(cipherDataChars, 0, size);
    }

    private static int[] keyTable = {};
}
