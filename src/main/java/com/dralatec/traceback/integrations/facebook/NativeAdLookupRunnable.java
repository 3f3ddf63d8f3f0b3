/*
 * Runs on the main thread for each put into the tracking map: it resolves the weakly held object,
 * extracts a NativeAd from it, directly or by scanning its fields, and wraps that ad's listener.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

final class NativeAdLookupRunnable extends SafeRunnable {

    private TrackingWeakMap parent;
    private WeakReference reference;

    NativeAdLookupRunnable(TrackingWeakMap parent, WeakReference reference) {
        this.parent = parent;
        this.reference = reference;
    }

    @Override
    public void safeRun() throws UnsupportedEncodingException {
        // Nothing happens when the reference is null, its target was already collected, or no
        // NativeAd is found.
        if (reference != null) {
            Object ref = reference.get();
            if (ref != null) {
                NativeAd nativeAd = parent.installer.integration.extractNativeAd(ref);
                if (nativeAd != null) {
                    parent.installer.integration.wrapNativeAd(nativeAd);
                }
            }
        }
    }
}
