/*
 * Passes the Tenjin SDK's analytics id to the callback under SYSTEM_TENJIN, both as a one-entry
 * map keyed by KEY_TENJIN_ANALYTICS_ID and as the raw id.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.tenjin.android.TenjinSDK;

import java.util.Collections;

/**
 * Reads the analytics id from the Tenjin SDK.
 */
final class TenjinTracker implements DataDispatcher {
    static final String SYSTEM_TENJIN = "SYSTEM_TENJIN";
    static final String KEY_TENJIN_ANALYTICS_ID = "KEY_TENJIN_ANALYTICS_ID";

    @Override
    public final void dispatch(Context context, AttributionCallback callback) {
        String analyticsId = TenjinSDK.getInstance().getAnalyticsId();
        // A null analytics id means no callback for this dispatch.
        if (analyticsId != null) {
            callback.onResult(SYSTEM_TENJIN, Collections.singletonMap(KEY_TENJIN_ANALYTICS_ID, analyticsId), analyticsId);
        }
    }
}
