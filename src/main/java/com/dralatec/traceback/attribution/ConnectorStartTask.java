/*
 * Runs the first connector load after ConnectorManager.init posts it to the main looper. It takes
 * the configured names as the ones to skip, tries each name in ConnectorNames.ALL, and only then
 * registers a ConfigReceiver for later updates.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.util.Arrays;

final class ConnectorStartTask extends SafeRunnable {
    final ConnectorManager manager;
    final Context context;

    private Runnable callback;

    ConnectorStartTask(ConnectorManager manager, Context context, Runnable callback) {
        this.manager = manager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        manager.connectorNames = manager.config.getConnectorNames();
        manager.loadConnectors(context,
                               manager.connectorNames,
                               Arrays.asList(ConnectorNames.ALL),
                               callback);

        manager.config.addListener(new ConfigReceiver(this), true);
    }
}
