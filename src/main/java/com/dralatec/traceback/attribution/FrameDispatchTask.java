/*
 * Runs one frame tick for a FrameMonitor. While frameScheduled is set, it notifies each listener
 * and posts itself again for the next frame. Once the flag is cleared, it stops posting and drops
 * the stored callback.
 */
package com.dralatec.traceback.attribution;

import android.os.Build;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

final class FrameDispatchTask extends SafeRunnable {
    private FrameMonitor monitor;

    FrameDispatchTask(FrameMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void safeRun() {
        // Locks the same monitor its synchronized methods use, so the listener set and
        // frameScheduled can't change mid-tick.
        synchronized (this.monitor) {
            if (this.monitor.frameScheduled) {
                // Notify listeners that they should update.
                for (FrameListener listener : this.monitor.listeners) {
                    listener.onFrameChanged();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Jelly Bean introduced the Choreographer for tracking frames.
                    if (this.monitor.frameCallback == null) {
                        // Created once and kept on the monitor, so every later frame reuses the
                        // same adapter.
                        this.monitor.frameCallback = new FrameCallbackAdapter(this);
                    }
                    Choreographer.getInstance().postFrameCallback(this.monitor.frameCallback);
                } else {
                    // Before that, repeat every 50ms.
                    this.monitor.handler.postDelayed(this, 50L);
                }
            } else {
                // Clean up any pending frame callback.
                this.monitor.frameCallback = null;
            }
        }
    }
}
