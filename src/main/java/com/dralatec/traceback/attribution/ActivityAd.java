/*
 * Ties one ad to the activity whose class name its data holds: the constructor stores the session
 * id and data, then registers with the ActivityTracker singleton, after which each lifecycle
 * callback builds the matching task with this ad and runs it at once on the calling thread. The
 * package-private flags hold state that any class of the package, the tasks included, can read and
 * set, while showAd and clearActivity forward to the listener if one is set.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.IActivityAdListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad shown in an activity of its own: follows that activity's lifecycle through the Activity…Task
 * classes, hands it to the connector's callbacks and tells the listener when the ad is shown and closed.
 */
public final class ActivityAd implements ActivityListener {
    static final String BUNDLE_ELEMENT_IS_IN_PURES = "BUNDLE_ELEMENT_IS_IN_PURES";
    /** Key of the ad activity's class name, in the ad's data and in the state handed to the listener. */
    static final String KEY_ACTIVITY_CLASS = "KEY_ACTIVITY_CLASS";

    /**
     * Returned by getCallbacks when none are set so callers never get null; the empty anonymous
     * body compiles only because ActivityCallbacks has no abstract method.
     */
    private static final ActivityCallbacks NO_CALLBACKS = new ActivityCallbacks() {
    };

    String sessionId;
    private JSONObject data;
    private IActivityAdListener listener;
    private ActivityCallbacks callbacks;
    private int activityCounter;

    boolean isInPuresBundle;
    boolean isStartedAny;
    boolean sessionEnded;
    boolean canAlwaysOverlay;
    boolean isAfterOnCreate;
    boolean useSharedForegroundCounter;
    boolean sharedForegroundCounter;

    /**
     * data must be stored before addListener, and must not be null, because canProcessCallback
     * reads it without a null check.
     */
    ActivityAd(String sessionId, JSONObject data) {
        update(sessionId, data);
        ActivityTracker.getInstance().addListener(this);
    }

    final void update(String sessionId, JSONObject data) {
        this.sessionId = sessionId;
        this.data = data;
    }

    /**
     * Changes only the session id and keeps the current data.
     */
    final void updateSession(String sessionId) {
        this.sessionId = sessionId;
    }

    final void setListener(IActivityAdListener listener) {
        this.listener = listener;
    }

    final void setCallbacks(ActivityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    final ActivityCallbacks getCallbacks() {
        return callbacks != null ? callbacks : NO_CALLBACKS;
    }

    /** Only the ad's own activity is followed. */
    final boolean canProcessCallback(Activity activity) {
        // Compares the activity's class name with the data's KEY_ACTIVITY_CLASS entry; e.g. data
        // naming AdActivity accepts only that exact class, not subclasses, and a null activity is
        // refused.
        return activity != null && activity.getClass().getName().equals(data.optString(KEY_ACTIVITY_CLASS));
    }

    final void incrementActivityCounter() {
        // The first call leaves isStartedAny false (count 1); the second sets it true (count 2)
        // and it stays true on later calls.
        activityCounter++;
        isStartedAny = activityCounter > 1;
    }

    static JSONObject stateBundleFromActivity(Activity activity) {
        JSONObject state = new JSONObject();
        // The JSONException is ignored, so the state is returned even if the put fails.
        try {
            state.put(KEY_ACTIVITY_CLASS, activity.getClass().getName());
        } catch (JSONException ignored) {
        }
        return state;
    }

    final void showAd(Activity activity, JSONObject state) {
        // No listener means the display is dropped, not queued; the sdk argument is always null
        // here.
        if (listener != null) {
            listener.onAdDisplayed(state, null, activity);
        }
    }

    final void clearActivity(Activity activity) {
        if (listener != null) {
            // Builds fresh state from the activity, holding only its class name, rather than
            // reusing what showAd was given.
            listener.onAdClosed(stateBundleFromActivity(activity), null, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        new ActivityCreatedTask(this, activity, savedInstanceState).run();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        new ActivityStartedTask(this, activity).run();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        new ActivityResumedTask(this, activity).run();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        new ActivityPausedTask(this, activity).run();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        new ActivityStoppedTask(this, activity).run();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        new ActivitySaveStateTask(this, activity, outState).run();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        new ActivityDestroyedTask(this, activity).run();
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
        new AppBackgroundTask(this, activity).run();
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
        new AppForegroundTask(this, activity).run();
    }
}
