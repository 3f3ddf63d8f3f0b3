/*
 * Runs one attribution fetch for the owner and, once it returns, posts a RetryInitRunnable to the
 * main looper with a five-second delay, so a fetch that did not reach the callback gets further
 * tries.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class InitRunnable extends SafeRunnable {
    private AttributionCallback callback;
    private SingularAttribution owner;

    InitRunnable(SingularAttribution owner, AttributionCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void safeRun() throws UnsupportedEncodingException {
        SingularAttribution.fetchAttributionData(this.owner, this.callback);
        new Handler(Looper.getMainLooper()).postDelayed(new RetryInitRunnable(this.owner, this.callback), 5000L);
    }
}
