/*
 * Handles the activity-destroyed event for an ActivityAd. It forwards the event when the ad
 * accepts callbacks for the activity, and in one case also clears the activity from the ad.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityDestroyedTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;


    ActivityDestroyedTask(ActivityAd activityAd, Activity activity) {
        this.activityAd = activityAd;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onActivityDestroyed(activity);

            // Clears only when the shared counter is in use and the restored flag is set. The
            // activity must also be really finishing, so a destroy caused by a configuration
            // change keeps it.
            if (activityAd.useSharedForegroundCounter && activityAd.isInPuresBundle && activity.isFinishing()) {
                activityAd.clearActivity(activity);
            }
        }

    }

}
