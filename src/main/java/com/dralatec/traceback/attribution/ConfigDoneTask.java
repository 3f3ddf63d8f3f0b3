/*
 * Completion callback that ConfigReceiver hands to loadConnectors, which runs it after reloading;
 * its safeRun does nothing.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class ConfigDoneTask extends SafeRunnable {

    private ConfigReceiver outer;

    ConfigDoneTask(ConfigReceiver outer) {
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        // Nothing to do here.
    }
}
