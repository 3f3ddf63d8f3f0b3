/*
 * Stands in for a static WeakHashMap and copies its entries; each put schedules a main-thread
 * NativeAd lookup for the value before storing the entry.
 */
package com.dralatec.traceback.integrations.facebook;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class TrackingWeakMap extends WeakHashMap {

    final WeakMapInstaller installer;

    TrackingWeakMap(WeakMapInstaller installer, Map map) {
        super();
        // Assigned before putAll because put reads installer for each entry it stores.
        this.installer = installer;
        putAll(map);
    }

    @Override
    public Object put(Object key, Object value) {
        // A key that is not a View or a value that is not a WeakReference throws
        // ClassCastException here, before anything is stored.
        View adView = (View) key;
        WeakReference nativeAdRef = (WeakReference) value;

        installer.integration.runOnMainThread(new NativeAdLookupRunnable(this, nativeAdRef));

        return super.put(adView, nativeAdRef);
    }
}
