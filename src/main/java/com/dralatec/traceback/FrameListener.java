package com.dralatec.traceback;

/**
 * Called when a frame is drawn.
 */
public interface FrameListener {

    void onFrameChanged();
}
