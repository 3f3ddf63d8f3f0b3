/*
 * Handles the activity-resumed event for an ActivityAd. It forwards the event, marks the session
 * as live again and lets the ad overlay. It may then show the ad on the resumed activity.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;

final class ActivityResumedTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;


    ActivityResumedTask(ActivityAd ad, Activity activity) {
        this.activityAd = ad;
        this.activity = activity;
    }

    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onActivityResumed(activity);
            activityAd.sessionEnded = false;
            activityAd.canAlwaysOverlay = true;

            // show the ad on this activity unless it is already finishing
            if ((!activityAd.isInPuresBundle || activityAd.isStartedAny) && !activity.isFinishing()) {
                activityAd.showAd(activity, ActivityAd.stateBundleFromActivity(activity));
            }
            // Cleared here, so it stays true only between a restored onCreate and the next resume.
            activityAd.isAfterOnCreate = false;
        }
    }

}
