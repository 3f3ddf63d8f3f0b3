/*
 * Facebook ads connector that adds supported SDK and version bounds to FacebookAdsConnector and
 * passes the context and agent straight to it.
 */
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackFacebook extends FacebookAdsConnector {

    // SDK version boundaries
    public static final String SDK_MIN_SUPPORTED_VERSION = "4.22.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "5.0.1";

    // Connector implementation version
    public static final String CONNECTOR_VERSION = "4.0.0";
    public static final String MIN_AGENT_VERSION = "4.0.0";

    public TracebackFacebook(Context context, final IAgent agent) {
        super(context, agent);
    }
}
