// Stand-in for the Yandex AppMetrica SDK (an ad service): holds the device id that a test or the host
// example gives it.
package com.yandex.metrica;

public final class YandexMetrica {
    private static String deviceId;

    private YandexMetrica() {
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static synchronized void setDeviceId(String id) {
        deviceId = id;
    }
}
