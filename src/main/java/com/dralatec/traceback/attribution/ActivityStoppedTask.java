/*
 * Handles the activity-stopped event for an ActivityAd. It forwards the event and, for a finishing
 * activity, may clear it from the ad.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityStoppedTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;

    ActivityStoppedTask(ActivityAd activityAd, Activity activity) {
        this.activityAd = activityAd;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onActivityStopped(activity);

            // Clears only when the shared counter feature is enabled, its flag is currently false
            // and the activity is finishing, not merely going to the background.
            if (activityAd.useSharedForegroundCounter && !activityAd.sharedForegroundCounter && activity.isFinishing()) {
                activityAd.clearActivity(activity);
            }
        }
    }
}
