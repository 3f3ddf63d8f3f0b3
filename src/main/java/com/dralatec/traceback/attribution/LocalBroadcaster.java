/*
 * Wraps the support library's LocalBroadcastManager as one instance for the whole process, and
 * holds back intents until start() is called. send() adds an intent to pending under the object
 * lock while not started. start() sets started, then copies and clears pending inside that lock
 * and broadcasts the copies outside it, in the order they were queued. Receivers register and
 * unregister directly with the manager and are never queued.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's in-process broadcasts: intents sent before {@link #start()} wait and are delivered when it runs.
 */
public final class LocalBroadcaster {
    /**
     * Created on the first getInstance call; the Context passed on that call is the only one used,
     * and later arguments are ignored.
     */
    private static LocalBroadcaster instance;

    private final LocalBroadcastManager broadcasts;
    private final List<Intent> pending = new ArrayList<Intent>();
    private boolean started;

    private LocalBroadcaster(Context context) {
        // The application context is taken so that the long-lived singleton does not refer to an
        // activity that was passed in.
        broadcasts = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(context);
        }
        return instance;
    }

    public void start() {
        List<Intent> waiting;
        synchronized (this) {
            started = true;
            // A send() that races with start() either lands in this copy or goes straight out, so
            // no intent is lost. A direct send made just after the lock is released may still
            // reach receivers before the queued ones.
            waiting = new ArrayList<Intent>(pending);
            pending.clear();
        }
        for (Intent intent : waiting) {
            broadcasts.sendBroadcast(intent);
        }
    }

    public void send(Intent intent) {
        synchronized (this) {
            if (!started) {
                pending.add(intent);
                return;
            }
        }
        broadcasts.sendBroadcast(intent);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        broadcasts.registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        broadcasts.unregisterReceiver(receiver);
    }
}
