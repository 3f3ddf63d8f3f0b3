/*
 * Hands the JSON payload built by an ArrayRunnable to that runnable's listener; ArrayRunnable
 * posts it through MainThread.runOnUiThread, so onEvent runs on the UI thread.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ArrayCallbackRunnable extends SafeRunnable {
    private ArrayRunnable owner;
    private JSONObject payload;

    ArrayCallbackRunnable(ArrayRunnable owner, JSONObject payload) {
        super();

        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void safeRun() {
        this.owner.listener.onEvent(this.payload);
    }

}
