/*
 * Declares what a lifecycle observer receives: seven per-activity lifecycle events, each naming
 * the activity concerned, plus two app-wide transitions, to background and back to foreground.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the activity lifecycle and the app's background/foreground changes from {@link ActivityTracker}.
 */
public interface ActivityListener {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);

    /**
     * Unlike the seven methods above, these two report a change of the whole app's state, though
     * they still pass an activity.
     */
    void onAppSentToBackground(Activity activity);

    void onAppReturnedToForeground(Activity activity);
}
