/*
 * Accepts a field during an object scan for a NativeAd only when its declared type is exactly
 * NativeAd, so a field declared as a subclass or supertype is skipped.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

final class NativeAdFieldChecker implements ObjectFieldChecker {

    private NativeAdIntegration owner;

    NativeAdFieldChecker(NativeAdIntegration owner) {
        this.owner = owner;
    }

    @Override
    public boolean check(ObjectField of) {
        return of.getField().getType().equals(NativeAd.class);
    }
}
