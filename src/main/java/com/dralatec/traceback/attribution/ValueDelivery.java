package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

/**
 * Delivers a fetched remote value to the listener.
 *
 * <p>Created after a successful fetch in {@link FetchTask#doInBackground}
 * and posted to the main handler.
 */
final class ValueDelivery extends SafeRunnable {

    /** Back-reference to the owning task. */
    private FetchTask owner;

    /** Listener to deliver the value to. */
    private OnValueReceivedListener listener;

    /** Cache key of the delivered value. */
    private String key;

    /** Fetched value. */
    private String value;

    /**
     * Creates a new delivery runnable.
     *
     * @param owner      the owning {@link FetchTask}
     * @param listener   callback to receive the value
     * @param key        cache key of the given value
     * @param value      fetched value
     */
    ValueDelivery(FetchTask owner, OnValueReceivedListener listener,
                  String key, String value) {
        this.owner = owner;
        this.listener = listener;
        this.key = key;
        this.value = value;
    }

    /**
     * Delivers the value to the listener.
     */
    @Override
    public final void safeRun() {
        listener.onValueReceived(key, value);
    }
}
