package com.dralatec.traceback;

import android.content.Context;

/**
 * A connector with its context, its agent, its ad listeners and its JavaScript.
 */
public interface IDralatecConnector extends IConnector {

    Context getContext();

    IAgent getAgent();

    void addAdListener(ConnectorAdListener listener);

    void loadWebViewJs(String connectorName, String fileName, String version);

    void loadUtilsJs(String baseUrl, String fileName, String version);

    String getFullSdkVersion();
}
