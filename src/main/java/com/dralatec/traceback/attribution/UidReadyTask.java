/*
 * Delivers an already computed unique id to the callback held by its UidTask. UidTask posts it to
 * the main looper, so the callback runs on the main thread.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class UidReadyTask extends SafeRunnable {
    private UidTask task;
    private String uid;

    UidReadyTask(UidTask uidTask, String uid) {
        this.task = uidTask;
        this.uid = uid;
    }

    @Override
    public final void safeRun() {
        this.task.callback.onUidReady(this.uid);
    }
}
