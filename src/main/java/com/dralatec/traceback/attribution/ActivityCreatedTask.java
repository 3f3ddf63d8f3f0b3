/*
 * Handles the activity-created event for an ActivityAd. It runs only when the ad accepts callbacks
 * for this activity. It forwards the event to the ad's callbacks and bumps its activity counter.
 * It then resets the overlay and restore flags from the bundle that ActivitySaveStateTask filled
 * earlier.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.SafeRunnable;

final class ActivityCreatedTask extends SafeRunnable {
    private ActivityAd activityAd;
    private Activity activity;
    private Bundle bundle;


    ActivityCreatedTask(ActivityAd activityAd, Activity activity, Bundle bundle) {
        this.activityAd = activityAd;
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public final void safeRun() {
        if (activityAd.canProcessCallback(activity)) {
            activityAd.getCallbacks().onActivityCreated(activity, bundle);
            activityAd.incrementActivityCounter();

            // Cleared first, so it ends up true only when a restored bundle carries a true flag.
            activityAd.canAlwaysOverlay = false;

            // A non-null bundle means Android is recreating the activity from saved state, so the
            // flag is read back and the ad is marked as coming from a restore.
            if (bundle != null) {
                activityAd.isInPuresBundle = bundle.getBoolean(ActivityAd.BUNDLE_ELEMENT_IS_IN_PURES);
                if (activityAd.isInPuresBundle) {
                    activityAd.canAlwaysOverlay = true;
                }
                activityAd.isAfterOnCreate = true;
            } else {
                activityAd.isInPuresBundle = false;
            }
        }
    }

}
