package com.dralatec.traceback.attribution;

import android.view.View;

/**
 * Told by {@link ViewTracker} when a window's view is shown or gone.
 */
public interface ViewListener {
    void onViewAdded(View view);

    void onViewRemoved(View view);
}
