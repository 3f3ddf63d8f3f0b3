/*
 * Reads the device's unique id on whichever thread runs this task, then posts a UidReadyTask to
 * the main looper, so the caller's callback gets the id on the main thread. The callback field is
 * package-visible so UidReadyTask can read it.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;

final class UidTask extends SafeRunnable {
    final UidReadyCallback callback;
    private TracebackImpl owner;
    private Context context;

    UidTask(TracebackImpl tracebackImpl, Context context, UidReadyCallback uidReadyCallback) {
        this.owner = tracebackImpl;
        this.context = context;
        this.callback = uidReadyCallback;
    }

    @Override
    public final void safeRun() {
        // A new main-looper Handler is created on every run. The callback fires only after the
        // main thread reaches the posted task.
        new Handler(Looper.getMainLooper()).post(new UidReadyTask(this, DeviceInfo.getUniqueId(this.context)));
    }
}
