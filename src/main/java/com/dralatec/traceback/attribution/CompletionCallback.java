/*
 * Completion hook handed to the event queue by StartTask; when the queue reports completion it
 * calls onQueueDrained on the start task's owner.
 */
package com.dralatec.traceback.attribution;

final class CompletionCallback implements Callback {
    private StartTask task;

    CompletionCallback(StartTask startTask) {
        this.task = startTask;
    }

    @Override
    public final void onComplete() {
        this.task.owner.onQueueDrained();
    }
}
