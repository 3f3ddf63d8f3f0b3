/*
 * Finds the Activity that hosts a given WebView and returns it as the tracker's data, or null when
 * the WebView is null or no Activity is found.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.webkit.WebView;

final class WebViewActivityResolver extends BaseWebViewAdTracker {

    @Override
    final Object provideData(WebView newWebView) {
        Activity result = null;

        if (newWebView == null) {
            return result;
        }

        // climb to the content view, then unwrap its context until an Activity is found
        View root = newWebView;
        // Climbs parents until it reaches the android.R.id.content view or a parent that is not a
        // View, whichever comes first.
        while (root.getId() != android.R.id.content &&
                root.getParent() instanceof View) {
            root = (View) root.getParent();
        }
        Context context = root.getContext();
        // Unwraps each ContextWrapper through getBaseContext until an Activity appears; a context
        // that is not a wrapper ends the loop with a null result.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                result = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return result;
    }

}
