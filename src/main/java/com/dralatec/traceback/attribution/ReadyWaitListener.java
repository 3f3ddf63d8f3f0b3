/*
 * Holds a request while there is no connection. When executed, it unregisters itself from the
 * sender's network receiver and enqueues the same listener and supplier again as a fresh
 * RequestTask.
 */
package com.dralatec.traceback.attribution;

final class ReadyWaitListener implements Task {
    private RequestTask owner;
    private ResultListener callback;
    private TraceSender.ResponseSupplier supplier;

    ReadyWaitListener(RequestTask owner, ResultListener callback, TraceSender.ResponseSupplier supplier) {
        this.owner = owner;
        this.callback = callback;
        this.supplier = supplier;
    }

    @Override
    public final void execute() {
        this.owner.sender.getNetworkReceiver().removeListener(this);
        this.owner.sender.enqueue(this.callback, this.supplier);
    }
}
