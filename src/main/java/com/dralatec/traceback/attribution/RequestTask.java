/*
 * Does the background half of a TraceSender request. When offline, it hands the request to a
 * ReadyWaitListener on the network receiver. When online, it calls the supplier and posts a
 * success or failure runnable to the UI thread, logging the response body on success.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;

import com.dralatec.traceback.LogUtils;

final class RequestTask extends AsyncTask<Object, Object, Object> {
    private static char[] keyChars = {};
    private static boolean decodeBytes = true;
    private static boolean decodeChars = true;
    private static int charShift = 94;
    final TraceSender sender;

    RequestTask(TraceSender sender) {
        this.sender = sender;
    }

    @Override
    protected final Object doInBackground(Object... arguments) {
        // Expects exactly two arguments, in the order TraceSender.enqueue supplies them: listener
        // first, then supplier; any other types throw ClassCastException here.
        final ResultListener callback = (ResultListener) arguments[0];
        TraceSender.ResponseSupplier supplier = (TraceSender.ResponseSupplier) arguments[1];
        if (!this.sender.getNetworkReceiver().isConnected()) {
            this.sender.getNetworkReceiver().addListener(new ReadyWaitListener(this, callback, supplier));
        } else {
            try {
                final EventPayload payload = supplier.get();
                if (payload == null) {
                    // A null payload goes to the failure path, whose message then ends in -1.
                    MainThread.runOnUiThread(new FailureCallbackRunnable(this, payload, callback));
                } else {
                    String responseString = HttpTransport.getBody(payload);
                    LogUtils.LogDebug(TraceSender.logTag,
                            decryptString("", null, null, 127).intern() + responseString);
                    MainThread.runOnUiThread(new SuccessCallbackRunnable(this, callback, payload));
                }
            } catch (final Exception error) {
                // Unlike the other paths, this one reports straight from the background thread,
                // with a null response and the exception's localized message appended.
                callback.onError(null,
                        decryptString("", null, null, 127).intern() + error.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Walks the selected input from its end to its start, using each element shifted by key as an
     * index into keyChars and subtracting charShift. decodeBytes selects the ISO-8859-1 bytes of
     * s; otherwise decodeChars chooses between bytes and the chars of iv.
     */
    private static String decryptString(final String s, final int[] bytes, final String iv, final int key) {
        try {
            char[] iv2 = (iv != null) ? iv.toCharArray() : null;
            byte[] decoded = (s != null) ? s.getBytes("ISO-8859-1") : null;
            char[] table = keyChars;
            char[] result;
            if (decodeBytes) {
                result = new char[decoded.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (char) (table[decoded[decoded.length - 1 - i] + key] - charShift);
                }
            } else if (!decodeChars) {
                result = new char[bytes.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (char) (table[bytes[bytes.length - 1 - i] - key] - charShift);
                }
            } else {
                result = new char[iv2.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (char) (table[iv2[iv2.length - 1 - i] - key] - charShift);
                }
            }
            return new String(result);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
