package com.dralatec.traceback.attribution;

/**
 * Holds the web-view tracking settings of the remote configuration.
 */
public final class WebViewHelper {
    private static SettingsHolder config = new SettingsHolder();

    private WebViewHelper() {
    }

    public static synchronized void setConfig(SettingsHolder settings) {
        config = settings;
    }
}
