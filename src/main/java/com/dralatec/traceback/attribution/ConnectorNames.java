package com.dralatec.traceback.attribution;

/**
 * The connectors that {@link ConnectorManager} may load: each name is the package under
 * {@code integrations} (in lower case) and the suffix of its {@code Traceback…} class.
 */
public final class ConnectorNames {
    public static final String[] ALL = {"Facebook"};

    private ConnectorNames() {
    }
}
