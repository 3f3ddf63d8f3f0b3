/*
 * Runs one JavaScript function call for a JsContextImpl through its JsBridge. If the context is
 * not ready, it posts a JsCallRunnable on the main thread carrying the context name and a
 * CallbackHandler, and that handler finishes setup and then makes the call. Otherwise it calls the
 * bridge at once with one expression built from the context prefix, a decoded string and the
 * script, and passes args separately. The static counters and the decode table are shared by every
 * instance and are rewritten as each run and decode proceeds.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class CallFunctionTask extends SafeRunnable {
    /**
     * Each run adds a constant to one counter and stores the sum modulo 128 in the other, so the
     * two counters cycle through 0..127.
     */
    private static int stateA = 0;
    private static int stateB = 1;
    /**
     * In decode, each output char is an entry of this table minus key.
     */
    private static char[] cipherTable = {'\u0086'};
    private static boolean flagA = true;
    private static boolean flagB = true;
    private static int key = 88;
    /**
     * CallbackHandler reads these fields directly through its task reference, so they are
     * package-visible and are set once in the constructor.
     */
    final JsContextImpl outer;
    final JsBridge bridge;
    final JsCallback callback;
    final String script;
    final Object[] args;

    CallFunctionTask(JsContextImpl context, JsBridge bridge, JsCallback callback, String script, Object[] args) {
        super();
        this.outer = context;
        this.bridge = bridge;
        this.callback = callback;
        this.script = script;
        this.args = args;
    }

    @Override
    public final void safeRun() throws UnsupportedEncodingException {
        int i = stateA + 71;
        stateB = i % 128;
        boolean ready;
        if (i % 2 == 0) {
            ready = JsContextImpl.isReady(this.outer);
            int crash = 79 / 0;
        } else {
            ready = JsContextImpl.isReady(this.outer);
        }

        // Setup path: the call to the function happens later, from CallbackHandler.onResult, only
        // after the bridge returns a result.
        if (!ready) {
            JsBridge target = this.bridge;
            String name = JsContextImpl.nameOf(this.outer);
            CallbackHandler handler = new CallbackHandler(this);
            target.runOnMainThread(new JsCallRunnable(target, name, handler));
            return;
        }

        // CallbackHandler.onResult builds the same prefix + decoded text + script expression, so
        // both paths send identical code to the bridge.
        this.bridge.callJavascript(this.callback, new StringBuilder().append(JsContextImpl.prefixOf(this.outer)).append(decode("", null, null, 127).intern()).append(this.script).toString(), this.args);

        int t = stateA + 49;
        stateB = t % 128;
    }

    /**
     * Picks one of three sources in order: bytes of text if flagA is set, else chars of charText
     * if flagB is set, else codes. It reads the source back to front, so for a length of 3,
     * result[0] comes from the last element. Byte values get offset added; char and int values get
     * offset subtracted.
     */
    private static String decode(String text, int[] codes, String charText, int offset) throws UnsupportedEncodingException {
        char[] chars = charText != null ? charText.toCharArray() : null;
        // Java bytes are signed, so characters above U+007F give negative values before offset is
        // added.
        byte[] bytes = text != null ? text.getBytes("ISO-8859-1") : null;
        char[] table = cipherTable;
        int base = key;

        if (flagA) {
            int length = bytes.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                int t = stateB + 103;
                stateA = t % 128;
                result[index] = (char) (table[bytes[length - 1 - index] + offset] - base);
            }
            return new String(result);
        }

        if (flagB) {
            int length = chars.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = (char) (table[chars[length - 1 - index] - offset] - base);
            }
            return new String(result);
        }

        int length = codes.length;
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            int t = stateA + 49;
            stateB = t % 128;
            result[index] = (char) (table[codes[length - 1 - index] - offset] - base);
        }
        return new String(result);
    }
}
