// Stand-in for the Tenjin attribution SDK (an ad service): holds the analytics id that a test or the host
// example gives it.
package com.tenjin.android;

public final class TenjinSDK {
    private static final TenjinSDK instance = new TenjinSDK();

    private String analyticsId;

    private TenjinSDK() {
    }

    public static TenjinSDK getInstance() {
        return instance;
    }

    public synchronized String getAnalyticsId() {
        return analyticsId;
    }

    public synchronized void setAnalyticsId(String id) {
        analyticsId = id;
    }
}
