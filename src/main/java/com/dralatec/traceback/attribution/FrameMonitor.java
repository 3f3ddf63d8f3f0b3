package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashSet;
import java.util.Set;

/**
 * The FrameMonitor class facilitates watching for frame updates on the UI thread. Frames are only scheduled while
 * there are listeners to notify, and scheduling is suspended while the application is in the background.
 */
public final class FrameMonitor {
    /**
     * Singleton instance.
     */
    private static FrameMonitor instance;
    /**
     * Set of listeners that will be notified on frame update.
     */
    Set<FrameListener> listeners = new HashSet<FrameListener>();
    /**
     * Pending frame callback (on supported platforms)
     */
    Choreographer.FrameCallback frameCallback;
    /**
     * Handler for posting to the UI thread.
     */
    Handler handler;
    /**
     * Whether a frame callback has been scheduled for future execution.
     */
    boolean frameScheduled;
    /**
     * Listens for the application moving to the background or foreground and handles it accordingly.
     */
    private ActivityCallbacks appStateListener;

    /**
     * Private constructor
     */
    private FrameMonitor() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get singleton instance
     */
    public static synchronized FrameMonitor getInstance() {
        if (instance == null) {
            instance = new FrameMonitor();
        }
        return instance;
    }

    /**
     * Start tracking frame updates. Continues to listen for background/foreground events to ensure that frame updates are only scheduled
     * when the application is active.
     */
    public final synchronized void start() {
        if (this.appStateListener == null) {
            this.appStateListener = new ActivityCallbacks() {
                @Override
                public final void onAppSentToBackground(Activity activity) {
                    FrameMonitor.this.cancelFrame();
                }

                @Override
                public final void onAppReturnedToForeground(Activity activity) {
                    FrameMonitor.this.scheduleFrame();
                }
            };

            ActivityTracker.getInstance().addListener(this.appStateListener);

            // Kick off monitoring by scheduling a frame
            FrameMonitor.this.scheduleFrame();
        }
    }

    /**
     * Adds a listener to be notified on frame update.
     *
     * @param listener The listener to add.
     */
    public final void addListener(final FrameListener listener) {
        this.handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                synchronized (FrameMonitor.this) {
                    FrameMonitor.this.listeners.add(listener);
                    FrameMonitor.this.scheduleFrame();
                }
            }
        });
    }

    /**
     * Removes a previously added listener to stop receiving frame updates.
     *
     * @param listener The listener to remove.
     */
    public final void removeListener(final FrameListener listener) {
        this.handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                synchronized (FrameMonitor.this) {
                    FrameMonitor.this.listeners.remove(listener);
                }
            }
        });
    }

    private synchronized void scheduleFrame() {
        // Abort if already scheduled
        if (this.frameScheduled) {
            return;
        }

        // Or if no listeners to be notified
        if (this.listeners.isEmpty()) {
            return;
        }

        // Otherwise schedule
        this.frameScheduled = true;
        this.handler.post(new FrameDispatchTask(this));
    }

    private synchronized void cancelFrame() {
        this.frameScheduled = false;
    }

}
