package com.dralatec.traceback;

/**
 * The app's listener for ads shown and closed.
 */
public interface AdListener {

    void adDisplayed(String networkName, Advertising.AdType adType);

    void adClosed(String networkName, Advertising.AdType adType);
}
