package com.dralatec.traceback.attribution;

import android.content.Context;

/**
 * Factory class for creating the analytics loader.
 *
 */
public final class AnalyticsLoaderFactory {

    /**
     * Create a new loader matching the current mode.
     *
     * @param context context
     * @param events event tracker
     */
    public static AnalyticsLoader create(
            Context context, EventTracker events) {

        if (Prode.isPlainMode()) {
            return new AnalyticsLoader.PlainSdkLoader(context, events);
        } else {
            return new AnalyticsLoader.DecodingSdkLoader(context, events);
        }
    }
}
