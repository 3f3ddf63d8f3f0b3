/*
 * Forwards the app-returned-to-foreground event for an activity to the ActivityAd's callbacks, but
 * only when the ad accepts callbacks for that activity.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class AppForegroundTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;

    AppForegroundTask(ActivityAd ad, Activity activity) {
        this.activityAd = ad;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onAppReturnedToForeground(activity);
        }
    }
}
