package com.dralatec.traceback;

import com.dralatec.traceback.attribution.ConnectorConfig;
import com.dralatec.traceback.attribution.ConnectorListenerBase;

/**
 * Base class of a connector's ad listeners.
 */
public abstract class ConnectorAdListener extends ConnectorListenerBase {

    protected ConnectorAdListener(DralatecConnector connector) {
        super(connector);
    }

    /**
     * Refreshes the ad handlers with the connector's new configuration.
     */
    public void setConfig(ConnectorConfig config) {
        registerAdEvent(config);
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void register() {
    }

    @Override
    public void destroy() {
    }
}
