/*
 * Receives the bridge's reply to the setup call that CallFunctionTask makes for a context that is
 * not ready. onResult parses the reply as JSON and stores two optional string fields as the
 * context's prefix and suffix. It then calls markReady and makes the function call the task was
 * holding. If the reply cannot be parsed, or if onError fires, the task's callback gets an error
 * message built from a decoded string and the raw text, and the function call is not made. Static
 * counters and a decode table are shared across instances, as in CallFunctionTask.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.JsCallback;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class CallbackHandler implements JsCallback {
    private static int stateA = 0;
    private static int stateB = 1;
    private static char[] cipherTable = {};
    private static boolean flagA = true;
    private static boolean flagB = true;
    private static int limit = 294;
    /**
     * This is the only instance state; the context, bridge, callback, script and args all come
     * from this task.
     */
    private CallFunctionTask task;

    CallbackHandler(CallFunctionTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(String s) throws UnsupportedEncodingException {
        try {
            // A reply that is not a JSON object text throws JSONException, which sends control to
            // the error branch below.
            JSONObject json = new JSONObject(s);
            // optString returns an empty string when the key is absent, so a missing field stores
            // an empty prefix or suffix rather than null.
            JsContextImpl.storePrefix(this.task.outer, json.optString(decode("", null, null, 127).intern()));
            JsContextImpl.storeSuffix(this.task.outer, json.optString(decode("", null, null, 127).intern()));
            // Runs only after both values are stored. Whether later calls skip setup depends on
            // the flag that markReady leaves.
            JsContextImpl.markReady(this.task.outer);
        } catch (JSONException e) {
            // The return skips the function call, so the caller sees only this error for a reply
            // that cannot be parsed.
            this.task.callback.onError(new StringBuilder().append(decode("", null, null, 127).intern()).append(s).toString());
            return;
        }

        // Reads the prefix just stored, so the first call already uses the prefix from the setup
        // reply.
        this.task.bridge.callJavascript(this.task.callback, new StringBuilder().append(JsContextImpl.prefixOf(this.task.outer)).append(decode("", null, null, 127).intern()).append(this.task.script).toString(), this.task.args);

        int t = stateA + 109;
        stateB = t % 128;
        if (t % 2 == 0) {
            int crash = 9 / 0;
        }
    }

    @Override
    public final void onError(String s) throws UnsupportedEncodingException {
        // A failed setup call is forwarded with a decoded prefix added to the message; the pending
        // function call is never made.
        this.task.callback.onError(new StringBuilder().append(decode("", null, null, 127).intern()).append(s).toString());

        int t = stateB + 117;
        stateA = t % 128;
        if (t % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Uses the same table scheme as CallFunctionTask.decode, with limit as the amount subtracted
     * from each table entry. The counters are updated along some branches.
     */
    private static String decode(String text, int[] codes, String charText, int offset) throws UnsupportedEncodingException {
        char[] chars;
        if (charText != null) {
            int t = stateB + 115;
            stateA = t % 128;
            chars = charText.toCharArray();
            t = stateA + 73;
            stateB = t % 128;
        } else {
            chars = null;
        }

        byte[] bytes;
        if (text != null) {
            int t = stateA + 43;
            stateB = t % 128;
            bytes = text.getBytes("ISO-8859-1");
            if (t % 2 == 0) {
                ((CallbackHandler) null).baseHashCode();
            }
        } else {
            bytes = null;
        }

        // The table and base are read into locals once, so each loop uses a single snapshot of the
        // static state.
        char[] table = cipherTable;
        int base = limit;

        if (flagA) {
            int length = bytes.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = (char) (table[bytes[length - 1 - index] + offset] - base);
            }
            return new String(result);
        }

        if (flagB) {
            int t = stateA + 11;
            stateB = t % 128;
            int length = chars.length;
            char[] result = new char[length];
            int index = t % 2 == 0 ? 1 : 0;
            for (; index < length; index++) {
                result[index] = (char) (table[chars[length - 1 - index] - offset] - base);
            }
            return new String(result);
        }

        int length = codes.length;
        char[] result = new char[length];
        int index = 0;
        while (index < length) {
            int t = stateA + 31;
            stateB = t % 128;
            if (t % 2 != 0) {
                result[index] = (char) (table[codes[length - 1 - index] - offset] - base);
                index++;
            } else {
                result[index] = (char) (table[codes[length + 1 >>> index] / offset] + base);
                index += 25;
            }
        }
        return new String(result);
    }

    /**
     * Returns Object's identity hash.
     */
    private int baseHashCode() {
        return super.hashCode();
    }
}
