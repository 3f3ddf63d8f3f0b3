/*
 * Handles the save-instance-state event for an ActivityAd. It forwards the event and stores the
 * ad's restore flag in the outgoing bundle. It then marks the session as ended until the next
 * resume.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.SafeRunnable;

final class ActivitySaveStateTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;
    private Bundle bundle;


    ActivitySaveStateTask(ActivityAd activityAd, Activity activity, Bundle bundle) {
        this.activityAd = activityAd;
        this.activity = activity;
        this.bundle = bundle;
    }


    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onActivitySaveInstanceState(activity, bundle);

            // The stored value is read back by ActivityCreatedTask when the activity is recreated;
            // with no bundle there is nothing to write.
            if (bundle != null) {
                bundle.putBoolean(ActivityAd.BUNDLE_ELEMENT_IS_IN_PURES, activityAd.isInPuresBundle);
            }

            // ActivityResumedTask sets this back to false on the next resume.
            activityAd.sessionEnded = true;
        }
    }

}
