/*
 * Shuts down one connector when run. ConfigReceiver posts it to the agent's connector handler
 * after it has already removed that connector from the loaded list.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.SafeRunnable;

final class ConnectorShutdownTask extends SafeRunnable {
    private ConnectorManager manager;
    private IConnector connector;

    ConnectorShutdownTask(ConnectorManager manager, IConnector connector) {
        this.manager = manager;
        this.connector = connector;
    }

    @Override
    public final void safeRun() {
        connector.shutdown();
    }
}
