/*
 * Retries the attribution fetch only while the owner's singularEnabled flag is true and no result
 * has been delivered, counting each attempt on the owner. When the fetch throws a
 * RuntimeException, it reposts itself after five seconds while the retry count is below 20. Other
 * exceptions end the retries.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

final class RetryInitRunnable extends SafeRunnable {
    private AttributionCallback callback;
    private SingularAttribution owner;

    RetryInitRunnable(SingularAttribution owner, AttributionCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        if (SingularAttribution.isSingularEnabled(this.owner) && !SingularAttribution.isAttributionStarted(this.owner)) {
            try {
                SingularAttribution.incrementRetryCount(this.owner);
                SingularAttribution.fetchAttributionData(this.owner, this.callback);
            } catch (Exception e) {
                if (e instanceof RuntimeException && SingularAttribution.getRetryCount(this.owner) < 20) {
                    // new Handler() binds to the current thread's looper, which is the main looper
                    // when this runnable was posted by InitRunnable.
                    new Handler().postDelayed(this, 5000L);
                }
            }
        }
    }
}
