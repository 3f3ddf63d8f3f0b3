/*
 * Declares what a connector manager needs from a connector: setup through initialize and
 * setConfig, teardown through shutdown, and its names and version strings, including the minimum
 * agent version and the minimum and maximum SDK versions.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.attribution.ConnectorConfig;

import java.io.UnsupportedEncodingException;

/**
 * A connector that the connector manager loads, configures and shuts down.
 */
public interface IConnector {

    /**
     * Callers must handle UnsupportedEncodingException, the one checked exception initialize
     * declares.
     */
    void initialize() throws UnsupportedEncodingException;

    void setConfig(ConnectorConfig config);

    void shutdown();

    String getConnectorName();

    String getConnectorDisplayName();

    String getConnectorVersion();

    String getSdkVersion();

    String getMinAgentVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();
}
