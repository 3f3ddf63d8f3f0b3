/*
 * Passes the payload that SendRunnable built to SendRunnable's listener; SendRunnable posts it
 * through MainThread.runOnUiThread, so the listener's onEvent runs on the UI thread.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class CallbackRunnable extends SafeRunnable {
    private SendRunnable owner;
    private JSONObject result;

    CallbackRunnable(SendRunnable owner, JSONObject result) {
        super();
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void safeRun() {
        this.owner.listener.onEvent(this.result);
    }

}
