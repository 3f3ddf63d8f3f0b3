/*
 * Builds a DataDispatcher that reads the device id from the Kochava Tracker and reports it under
 * the Kochava system name, as a one-entry map keyed by KEY_KOCHAVA_DEVICE_ID and as the raw id.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.kochava.base.Tracker;

import java.util.Collections;

/**
 * Creates the reader of the device id that the Kochava SDK holds.
 */
final class AttributionHooks {
    static final String SYSTEM_KOCHAVA = "SYSTEM_KOCHAVA";
    static final String KEY_KOCHAVA_DEVICE_ID = "KEY_KOCHAVA_DEVICE_ID";

    private AttributionHooks() {
    }

    static DataDispatcher create() {
        return new DataDispatcher() {
            @Override
            public void dispatch(Context context, AttributionCallback callback) {
                String deviceId = Tracker.getDeviceId();
                // While the SDK has no id, the callback is not called at all.
                if (deviceId != null) {
                    callback.onResult(SYSTEM_KOCHAVA, Collections.singletonMap(KEY_KOCHAVA_DEVICE_ID, deviceId), deviceId);
                }
            }
        };
    }
}
