/*
 * Wraps the overlay-attaching runnable so it can be posted to the main looper after a direct
 * attempt fails; safeRun just runs it again.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class MainThreadRunnable extends SafeRunnable {
    private LastTouchTracker tracker;
    private Runnable addRunnable;

    MainThreadRunnable(LastTouchTracker lastTouchTracker, Runnable addRunnable) {
        super();
        this.tracker = lastTouchTracker;
        this.addRunnable = addRunnable;
    }

    @Override
    public void safeRun() {
        addRunnable.run();
    }

}
