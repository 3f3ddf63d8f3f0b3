/*
 * Reports a failed request to a ResultListener when run, calling onError with the response and a
 * message ending in a status code. The code comes from the response's meta, or stays -1 when there
 * is no response.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class FailureCallbackRunnable extends SafeRunnable {
    private static long key = 7455106704110076567L;
    private ResultListener callback;
    private EventPayload response;
    private RequestTask owner;

    FailureCallbackRunnable(RequestTask owner, EventPayload response, ResultListener callback) {
        this.owner = owner;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public final void safeRun() throws Exception {
        int status = -1;
        if (response != null) {
            status = response.getMeta().getCode();
        }
        this.callback.onError(response, decryptString("").intern() + status);
    }

    /**
     * Treats the first char as a multiplier: each later char at index i is XORed with i times that
     * char and with key, so the result is one char shorter than the input.
     */
    private static String decryptString(String s) {
        char[] t = (s != null) ? s.toCharArray() : null;
        char ch = t[0];
        char[] result = new char[t.length - 1];
        for (int index = 1; index < t.length; index++) {
            result[index - 1] = (char) (t[index] ^ (index * ch) ^ key);
        }
        return new String(result);
    }
}
