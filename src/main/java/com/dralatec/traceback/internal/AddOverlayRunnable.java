package com.dralatec.traceback.internal;

final class AddOverlayRunnable implements Runnable {
    private LastTouchTracker tracker;
    private android.view.ViewGroup finalGroup;
    private android.widget.RelativeLayout overlay;
    private android.view.View.OnLayoutChangeListener onLayoutChangeListener;

    AddOverlayRunnable(LastTouchTracker lastTouchTracker, android.view.ViewGroup finalGroup, android.widget.RelativeLayout overlay, android.view.View.OnLayoutChangeListener onLayoutChangeListener) {
        this.tracker = lastTouchTracker;
        this.finalGroup = finalGroup;
        this.overlay = overlay;
        this.onLayoutChangeListener = onLayoutChangeListener;
    }

    @Override
    public void run() {
        finalGroup.addView(
                overlay,
                new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup
                                .LayoutParams
                                .MATCH_PARENT,
                        android.view.ViewGroup
                                .LayoutParams
                                .MATCH_PARENT));

        finalGroup
                .removeOnLayoutChangeListener(
                        onLayoutChangeListener);
        finalGroup
                .addOnLayoutChangeListener(
                        onLayoutChangeListener);
    }

}
