/*
 * Attaches a ready-made touch overlay as a full-size child of a view group, then registers the
 * layout-change listener on that group. addOverlay runs it directly first, and if that throws,
 * MainThreadRunnable runs it again from the main looper.
 */
package com.dralatec.traceback.internal;

final class AddOverlayRunnable implements Runnable {
    private LastTouchTracker tracker;
    private android.view.ViewGroup group;
    private android.widget.RelativeLayout overlay;
    private android.view.View.OnLayoutChangeListener onLayoutChangeListener;

    AddOverlayRunnable(LastTouchTracker lastTouchTracker, android.view.ViewGroup group, android.widget.RelativeLayout overlay, android.view.View.OnLayoutChangeListener onLayoutChangeListener) {
        this.tracker = lastTouchTracker;
        this.group = group;
        this.overlay = overlay;
        this.onLayoutChangeListener = onLayoutChangeListener;
    }

    @Override
    public void run() {
        // MATCH_PARENT in both directions makes the overlay cover the whole group. Adding without
        // an index appends it as the last child, so it sits above the existing children.
        group.addView(
                overlay,
                new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup
                                .LayoutParams
                                .MATCH_PARENT,
                        android.view.ViewGroup
                                .LayoutParams
                                .MATCH_PARENT));

        // Removing before adding keeps the same listener instance from being registered twice when
        // this runnable runs again for the same group.
        group
                .removeOnLayoutChangeListener(
                        onLayoutChangeListener);
        group
                .addOnLayoutChangeListener(
                        onLayoutChangeListener);
    }

}
