/*
 * Rewraps the listener of one NativeAd through the owning integration; wrapNativeAd posts it to
 * the main thread after a wrap succeeds, so the wrapper is checked again later.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class NativeAdCheckRunnable extends SafeRunnable {

    private NativeAdIntegration owner;
    private NativeAd ad;

    NativeAdCheckRunnable(NativeAdIntegration owner, NativeAd ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public void safeRun() throws UnsupportedEncodingException {
        owner.wrapAd(ad);
    }
}
