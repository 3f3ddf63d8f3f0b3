package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * {@link Task} queued when the network is not connected for a
 * remote-value fetch.
 *
 * <p>Captures the URL, cache key and listener from the original request so
 * that a fresh {@link FetchCallback} can be registered with the
 * {@link ConfigManager} when the task runs.
 */
final class ReadyRetry implements Task {

    /** Back-reference to the owning task for accessing the fetcher state. */
    private FetchTask taskOwner;

    /** Full request URL from the original fetch attempt. */
    private String url;

    /** Cache key from the original fetch attempt. */
    private String key;

    /** Listener from the original fetch request. */
    private OnValueReceivedListener listener;

    /**
     * Creates a new retry for the given request parameters.
     *
     * @param owner     the owning {@link FetchTask}
     * @param url       full request URL
     * @param key       cache key
     * @param listener  callback to deliver the value
     */
    ReadyRetry(FetchTask owner, String url, String key,
               OnValueReceivedListener listener) {
        taskOwner = owner;
        this.url = url;
        this.key = key;
        this.listener = listener;
    }

    /**
     * Removes this task from the network receiver and registers a fresh
     * {@link FetchCallback} with the {@link ConfigManager}.
     */
    @Override
    public final void execute() {
        RemoteValueFetcher fetcher = taskOwner.callback.fetcher;
        RemoteValueFetcher.getSender(fetcher).getNetworkReceiver().removeListener(this);
        fetcher.configManager.addListener(
                new FetchCallback(fetcher, key, url, listener),
                false);
        RemoteValueFetcher.cursor = (RemoteValueFetcher.slot + 103) % 128;
        boolean even = (RemoteValueFetcher.cursor % 2 == 0);
        switch (even ? 43 : 48) {
            case 43:
                int x = 25 / 0; break;
        }
    }
}
