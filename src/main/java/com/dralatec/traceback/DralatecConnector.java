package com.dralatec.traceback;

import android.content.Context;

import com.dralatec.traceback.attribution.BaseConnector;

/**
 * Base class of the connectors of the ad SDKs (created by class name with the context and the agent).
 */
public abstract class DralatecConnector extends BaseConnector {

    protected DralatecConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    public String getJsForWebView() {
        return getWebViewScript();
    }

    public void invokeUtilsJsFunction(JsCallback callback, String function, Object... params) {
        callJsFunction(callback, function, params);
    }
}
