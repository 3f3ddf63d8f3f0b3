/*
 * Moves work onto the main thread through a single Handler bound to the main looper; runOnUiThread
 * runs the work inline when the caller is already on the main thread, but post and postDelayed
 * always enqueue it.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

public final class MainThread {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return mainHandler;
    }

    public static void runOnUiThread(Runnable runnable) {
        // A thread with no looper gets null here, so its work is posted rather than run inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(SafeRunnable safeRunnable, long delayMillis) {
        mainHandler.postDelayed(safeRunnable, delayMillis);
    }
}
