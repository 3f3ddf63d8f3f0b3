/*
 * Puts itself in place of a web view's client while keeping the previous client, so it sees URL
 * loads and page events first. A URL whose scheme matches the given one is treated as a command
 * from the page. It is logged when logging is on, passed to every listener with its
 * scheme-specific part, and never loaded. Other URLs, and the page start and finish callbacks, go
 * to the previous client when there is one, and page events then reach the listeners. The previous
 * client receives only these three callbacks through this class.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.WebChromeClientWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches one web view: the page's commands (URLs of the bridge's scheme) and its page loads go to the
 * listeners; everything else goes on to the app's own web view client.
 */
final class WebViewTracker extends WebViewClient {
    private final WebView webView;
    private final String scheme;
    private final boolean logging;
    private final WebViewClient appClient;
    /**
     * Copy-on-write lets listeners be added or removed while a callback loop runs, since each loop
     * walks a snapshot.
     */
    private final List<WebViewTrackerListener> listeners = new CopyOnWriteArrayList<WebViewTrackerListener>();

    private WebViewTracker(WebView webView, String scheme, boolean logging, WebViewClient appClient) {
        this.webView = webView;
        this.scheme = scheme;
        this.logging = logging;
        this.appClient = appClient;
    }

    static WebViewTracker create(WebView webView, String scheme, boolean logging) {
        // The existing client is read before being replaced, so the app's own client is kept.
        // Calling create twice on one view makes the first tracker the second one's appClient, so
        // page events pass through both.
        WebViewTracker tracker = new WebViewTracker(webView, scheme, logging, webView.getWebViewClient());
        webView.setWebViewClient(tracker);
        return tracker;
    }

    final void addListener(WebViewTrackerListener listener) {
        listeners.add(listener);
    }

    final void removeListener(WebViewTrackerListener listener) {
        listeners.remove(listener);
    }

    final WebView getWebView() {
        return webView;
    }

    /** Whether the web view is attached to a window and shown. */
    final boolean isActive() {
        // Both tests are needed: the window token shows the view is attached, and isShown also
        // requires every ancestor to be visible.
        return webView.getWindowToken() != null && webView.isShown();
    }

    /** The web view's chrome client when it is a wrapper of the app's own, else null. */
    final WebChromeClientWrapper getClientWrapper() {
        WebChromeClient client = webView.getWebChromeClient();
        return client instanceof WebChromeClientWrapper ? (WebChromeClientWrapper) client : null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Example: with scheme "bridge", "bridge:ready" matches and the listeners get "ready",
        // while "https:..." does not match. The comparison is case-sensitive, so "BRIDGE:ready" is
        // not a command.
        if (scheme.equals(uri.getScheme())) {
            if (logging) {
                LogUtils.LogDebug(WebViewTracker.class.getSimpleName(), url);
            }
            for (WebViewTrackerListener listener : listeners) {
                listener.handleUrlCommand(view, url, uri.getSchemeSpecificPart());
            }
            // Returning true stops the web view from loading the command URL, and the app's client
            // is not asked about it.
            return true;
        }
        // With no app client this returns false, and the web view loads the URL itself.
        return appClient != null && appClient.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // In both page callbacks the app's client runs before the listeners.
        if (appClient != null) {
            appClient.onPageStarted(view, url, favicon);
        }
        for (WebViewTrackerListener listener : listeners) {
            listener.onPageStarted(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (appClient != null) {
            appClient.onPageFinished(view, url);
        }
        for (WebViewTrackerListener listener : listeners) {
            // isMainFrame is passed as true for every page finish reported here.
            listener.onPageFinished(view, url, true);
        }
    }
}
