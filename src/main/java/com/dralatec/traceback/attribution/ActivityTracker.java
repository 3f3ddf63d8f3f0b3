/*
 * Tracks which Android activity is in front and whether the app is in the foreground or
 * background, and forwards activity lifecycle events to registered listeners. getInstance lazily
 * builds one shared tracker: on API 14 and above it builds one that registers for the
 * Application's lifecycle callbacks, and below that it builds one that only keeps the application
 * context and reports no current activity. After init has registered the callbacks, each callback
 * updates the weakly held current activity and display metrics, counts started activities and
 * passes the event to a copy of the listener set. Foreground and background events come from the
 * count of started activities moving between zero and one, with configuration changes skipped.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ActivityTracker {

    /**
     * Built on the first getInstance call and then shared by every caller; guarded by the class
     * lock that getInstance holds.
     */
    private static ActivityTracker instance;

    /**
     * Guarded by this tracker's lock through the synchronized add, remove and copy methods; being
     * a set, adding the same listener twice keeps one entry.
     */
    private Set<ActivityListener> listeners = new HashSet<ActivityListener>();
    /**
     * Mixed into each character by decode, multiplied by the character's index.
     */
    private static long seed = 6404565156311325358L;
    private static char[] table = new char[0];

    /**
     * Written in onActivityStopped from the stopping activity and read in the next
     * onActivityStarted. During a rotation the stop sets it to true, so the count dropping to zero
     * and rising back to one reports neither background nor foreground.
     */
    boolean changingConfigurations = false;

    /**
     * The class-level lock keeps two threads from each building a tracker on first use. The choice
     * depends only on the running SDK level: lifecycle callbacks need ICE_CREAM_SANDWICH (API 14)
     * or newer.
     */
    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new LifecycleCallbacksTracker();
            } else {
                instance = new LegacyActivityTracker();
                // Written only when the fallback tracker is chosen.
                LogUtils.LogDebug(decode(37, '\ucf69', 0).intern(), decode(41, '\0', 37).intern());
            }
        }
        return instance;
    }

    public abstract void init(Application application, Activity activity);

    public abstract Activity getCurrentActivity();


    public final synchronized void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    public final synchronized void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a copy taken under the lock, so callers can loop over it while listeners add or
     * remove themselves without a ConcurrentModificationException.
     */
    protected final synchronized List<ActivityListener> getListeners() {
        return new ArrayList<ActivityListener>(listeners);
    }

    /**
     * Private, so only the trackers nested in this class can extend it.
     */
    private ActivityTracker() { }

    // Decodes an obfuscated string stored in the table.
    private static String decode(int length, char key, int offset) {
        // Builds length characters from table starting at offset: each is the table character XOR
        // index times seed XOR key, narrowed to its low 16 bits by the char cast. At index 0 the
        // product is zero, so the first character is just the table character XOR key.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (table[offset + index] ^ index * seed ^ key);
        }
        return new String(chars);
    }


    static final class LegacyActivityTracker extends ActivityTracker {
        /**
         * Kept from whichever of the two arguments is non-null, with the application preferred.
         */
        private Context appContext;

        @Override
        public final synchronized void init(Application application, Activity activity) {
            if (application != null) {
                this.appContext = application.getApplicationContext();
            } else if (activity != null) {
                this.appContext = activity.getApplicationContext();
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            // Without lifecycle callbacks this tracker has no way to know the front activity, so
            // callers always get null here.
            return null;
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class LifecycleCallbacksTracker extends ActivityTracker
            implements Application.ActivityLifecycleCallbacks {

        private static long messageSeed = 2031664031656846939L;
        private static char[] messageTable = new char[0];

        /**
         * Held weakly; being non-null marks that init already ran, so later init calls neither
         * replace it nor register the callbacks a second time.
         */
        private WeakReference<Application> application;

        /**
         * Held weakly, so get() returns null once the activity has been collected.
         */
        private WeakReference<Activity> currentActivity;

        /**
         * Activities that are currently started; when it becomes empty the app
         * has gone to the background.
         **/
        private Map<Activity, Boolean> startedActivities = new WeakHashMap<Activity, Boolean>();

        @Override
        public final void init(Application application, Activity currentActivity) {
            synchronized (this) {
                // Lets a caller pass only an activity; the application is then taken from it.
                if (application == null && currentActivity != null) {
                    application = currentActivity.getApplication();
                }
                if (this.application == null) {
                    this.application = new WeakReference<Application>(application);
                    if (currentActivity != null) {
                        this.currentActivity = new WeakReference<Activity>(currentActivity);
                        // The passed activity is treated as already started, so the first
                        // onActivityStarted of a later activity sees a count above one and does
                        // not report a false return to the foreground.
                        DeviceInfo.updateDisplayMetrics(currentActivity);
                        synchronized (this) {
                            this.startedActivities.put(currentActivity, true);
                        }
                    }
                    // From here on the system calls this tracker's lifecycle methods for every
                    // activity of the application.
                    application.registerActivityLifecycleCallbacks(this);
                }
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            // Null if init got no activity and no callback has fired yet, or if the activity was
            // collected.
            return currentActivity != null ? this.currentActivity.get() : null;
        }

        // Lifecycle Callbacks.

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(18, '\0', 123).intern() + activity);
            try {
                // Uses the class monitor so that threads waiting on ActivityTracker.class are
                // woken by notifyAll once a first activity is known.
                synchronized (ActivityTracker.class) {
                    if (this.currentActivity == null) {
                        this.currentActivity = new WeakReference<Activity>(activity);
                        DeviceInfo.updateDisplayMetrics(activity);
                        ActivityTracker.class.notifyAll();
                    }
                }

                // Any exception from a listener is caught below and logged, so it stops the
                // remaining listeners but does not reach the system callback.
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityCreated(activity, savedInstanceState);
                }
            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(26, '\u749b', 141).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(18, '\ucef7', 167).intern() + activity);
            try {
                if (this.currentActivity == null) {
                    this.currentActivity = new WeakReference<Activity>(activity);
                    DeviceInfo.updateDisplayMetrics(activity);
                }
                synchronized (this) {
                    // Added before the check below, so the count includes this activity; the one
                    // class excluded below is still counted.
                    this.startedActivities.put(activity, true);
                }
                for (ActivityListener listener : this.getListeners()) {
                    listener.onActivityStarted(activity);
                }

                // Activities of this one class never raise foreground events themselves.
                if (!activity.getLocalClassName().equals(decodeMessage(43, '\0', 185).intern())) {
                    synchronized (this) {
                        // Example: the app is in the background with no started activities, the
                        // user opens A, the map now holds only A, so size is 1 and the foreground
                        // event fires. Starting B while A is still started gives 2, so nothing
                        // fires.
                        if (startedActivities.size() == 1 && !changingConfigurations) {
                            notifyAppReturnedToForeground(activity);
                            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(17, '\0', 228).intern());
                        } else {
                            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(16, '\0', 245).intern());
                        }
                    }
                }

            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(26, '\uc250', 261).intern(), e, false);
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(18, '\0', 37).intern() + activity);
            try {
                // Unlike create and start, resume always replaces the current activity, so it
                // follows whichever activity came to the front last.
                this.currentActivity = new WeakReference<Activity>(activity);
                DeviceInfo.updateDisplayMetrics(activity);
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityResumed(activity);
                }
            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(26, '\0', 55).intern(), e, false);
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(17, '\ud280', 81).intern() + activity);
            try {
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityPaused(activity);
                }
            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(25, '\0', 98).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {

            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(18, '\0', 287).intern() + activity);
            try {
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityStopped(activity);
                }

                // Read before the count check so a stop caused by rotation is not taken as leaving
                // the app.
                changingConfigurations = activity.isChangingConfigurations();

                // Stays at -1 when the activity was not in the map or belongs to the excluded
                // class; then no foreground or background decision is made.
                int size = -1;
                synchronized (this) {
                    if (startedActivities.remove(activity) != null && !activity.getLocalClassName().equals(decodeMessage(43, '\0', 185).intern())) {
                        size = startedActivities.size();
                    }
                }

                if (size >= 0) {
                    // Example: A and B are started; B stops, leaving 1, which is only logged. A
                    // then stops with no configuration change, leaving 0, so listeners hear the
                    // app went to the background.
                    if (size == 0 && !changingConfigurations) {
                        notifyAppSentToBackground(activity);
                        LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(17, '\0', 305).intern());
                    } else {
                        LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(16, '\0', 245).intern());
                    }
                }

            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(26, '\u8dbd', 322).intern(), e, false);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(28, '\0', 348).intern() + activity);
            try {
                for (ActivityListener listener : this.getListeners()) {
                    listener.onActivitySaveInstanceState(activity, outState);
                }
            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(36, '\u61ec', 376).intern(), e, false);
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            LogUtils.LogDebug(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(20, '\0', 412).intern() + activity);
            try {
                for (ActivityListener listener : this.getListeners()) {
                    listener.onActivityDestroyed(activity);
                }
            } catch (Exception e) {
                TraceLogger.logError(decodeMessage(37, '\u7092', 0).intern(), decodeMessage(28, '\u9945', 432).intern(), e, false);
            }
        }

        /**
         * Uses the same listener copy as the other callbacks, so listeners may unregister while
         * being told.
         */
        private void notifyAppSentToBackground(Activity activity) {
            for (ActivityListener listener : getListeners()) {
                listener.onAppSentToBackground(activity);
            }
        }

        private void notifyAppReturnedToForeground(Activity activity) {
            for (ActivityListener listener : getListeners()) {
                listener.onAppReturnedToForeground(activity);
            }
        }

        // Decodes an obfuscated string stored in this class's table.
        private static String decodeMessage(int length, char key, int offset) {
            char[] chars = new char[length];
            for (int index = 0; index < length; index++) {
                // Same scheme as decode, but with this class's own table and seed.
                chars[index] = (char) (int) (messageTable[offset + index] ^ index * messageSeed ^ key);
            }
            return new String(chars);
        }

    }
}
