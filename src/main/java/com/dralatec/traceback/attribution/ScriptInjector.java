package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Runs the bridge script, which defines the page's bridge object, in a web view.
 */
final class ScriptInjector {
    private final String script;
    /** The page object the script defines. */
    private final String bridgeName;

    ScriptInjector(String script, String bridgeName) {
        this.script = script;
        this.bridgeName = bridgeName;
    }

    final void injectScript(WebView webView) {
        if (!TextUtils.isEmpty(script)) {
            webView.evaluateJavascript(script, null);
        }
    }
}
