/*
 * Delivers a successful request's payload to the listener's onDone. RequestTask posts it to the UI
 * thread once the supplier returns a non-null payload.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class SuccessCallbackRunnable extends SafeRunnable {
    private ResultListener callback;
    private EventPayload response;
    private RequestTask owner;

    SuccessCallbackRunnable(RequestTask owner, ResultListener callback, EventPayload response) {
        this.owner = owner;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void safeRun() throws Exception {
        this.callback.onDone(this.response);
    }
}
