// Stand-in for the Kochava attribution SDK (an ad service): holds the device id that a test or the host
// example gives it.
package com.kochava.base;

public final class Tracker {
    private static String deviceId;

    private Tracker() {
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static synchronized void setDeviceId(String id) {
        deviceId = id;
    }
}
