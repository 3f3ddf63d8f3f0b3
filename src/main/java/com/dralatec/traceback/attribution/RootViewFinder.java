package com.dralatec.traceback.attribution;

import android.view.View;
import android.webkit.WebView;

/** Finds the top-most parent view of a WebView. */
final class RootViewFinder extends BaseWebViewAdTracker {

    /**
     * Walks up the parent chain and returns the top-most view.
     */
    @Override
    final Object provideData(WebView localWebView) {

        View currentView = localWebView;

        while (currentView.getParent() instanceof View) {
            currentView = (View) currentView.getParent();
        }
        return currentView;
    }
}
