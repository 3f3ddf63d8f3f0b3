/*
 * Forwards the activity-paused event to the ActivityAd's callbacks, but only when the ad accepts
 * callbacks for this activity; no ad state changes here.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityPausedTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;


    ActivityPausedTask(ActivityAd activityAd, Activity activity) {
        this.activityAd = activityAd;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onActivityPaused(activity);
        }
    }

}
