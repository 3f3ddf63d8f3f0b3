package com.dralatec.traceback;

/**
 * A connector that holds other connectors.
 */
public interface IDralatecMultiConnector extends IDralatecConnector {

    void addConnector(DralatecConnector connector);
}
