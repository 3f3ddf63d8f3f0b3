package com.dralatec.traceback;

import android.webkit.WebChromeClient;

/**
 * A web chrome client that wraps the app's own.
 */
public interface WebChromeClientWrapper {

    WebChromeClient getWrappedWebChromeClient();
}
