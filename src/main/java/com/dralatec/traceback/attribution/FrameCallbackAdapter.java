/*
 * Runs the wrapped FrameDispatchTask each time Choreographer delivers a frame it was posted for.
 */
package com.dralatec.traceback.attribution;

import android.view.Choreographer;

final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    private FrameDispatchTask task;

    FrameCallbackAdapter(FrameDispatchTask task) {
        this.task = task;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.task.run();
    }
}
