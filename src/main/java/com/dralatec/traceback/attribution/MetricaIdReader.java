/*
 * Passes the AppMetrica device id to the callback under SYSTEM_METRICA, both as a one-entry map
 * keyed by KEY_METRICA_DEVICE_ID and as the raw id.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.Collections;

/**
 * Reads the device id from the AppMetrica SDK.
 */
final class MetricaIdReader implements DataDispatcher {
    static final String SYSTEM_METRICA = "SYSTEM_METRICA";
    static final String KEY_METRICA_DEVICE_ID = "KEY_METRICA_DEVICE_ID";

    @Override
    public final void dispatch(Context context, AttributionCallback callback) {
        String deviceId = YandexMetrica.getDeviceId();
        // When AppMetrica returns a null id, the callback is not invoked at all for this dispatch.
        if (deviceId != null) {
            callback.onResult(SYSTEM_METRICA, Collections.singletonMap(KEY_METRICA_DEVICE_ID, deviceId), deviceId);
        }
    }
}
