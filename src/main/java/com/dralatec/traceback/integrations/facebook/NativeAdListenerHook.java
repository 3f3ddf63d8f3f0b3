package com.dralatec.traceback.integrations.facebook;

/**
 * The ad listener that the connector adds when the SDK has NativeAdListener. Native ads report through
 * FacebookNativeAdEvents once NativeAdIntegration has wrapped their listener; this one registers nothing more.
 */
final class NativeAdListenerHook extends FacebookNativeAdEvents {

    NativeAdListenerHook(FacebookAdsConnector connector) {
        super(connector);
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void register() {
    }

    @Override
    public final void setupListeners() {
    }
}
