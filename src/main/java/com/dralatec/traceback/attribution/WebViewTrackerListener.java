package com.dralatec.traceback.attribution;

import android.webkit.WebView;

/**
 * Told by {@link WebViewTracker} what its web view loads and the commands its page sends.
 */
interface WebViewTrackerListener {
    void handleUrlCommand(WebView webView, String url, String schemeSpecificPart);

    void onPageFinished(WebView view, String url, boolean isMainFrame);

    void onPageStarted(WebView view);

    void onChromeEvent(WebView view, String event);
}
