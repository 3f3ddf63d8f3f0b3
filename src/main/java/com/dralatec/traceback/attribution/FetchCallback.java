package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * {@link ConfigListener} registered with the {@link ConfigManager} by
 * {@link RemoteValueFetcher} for a single value request.
 *
 * <p>The first call on a fetcher checks whether the cached entry has to be
 * fetched again; when reporting is enabled and a fetch is needed a
 * {@link FetchTask} is started for the request.
 */
final class FetchCallback implements ConfigListener {

    /** The enclosing fetcher whose state fields and cache are inspected. */
    final RemoteValueFetcher fetcher;

    /** Cache key for this request. */
    private String key;

    /** Full request URL (prefix + endpoint path). */
    private String url;

    /** Listener to receive the value when the fetch completes. */
    private OnValueReceivedListener listener;

    /**
     * Creates a new callback bound to a single fetch request.
     *
     * @param fetcher  the enclosing fetcher whose fields are updated on invoke
     * @param key      cache key
     * @param url      full request URL
     * @param listener callback to deliver the value to
     */
    FetchCallback(RemoteValueFetcher fetcher, String key, String url,
                  OnValueReceivedListener listener) {
        this.fetcher = fetcher;
        this.key = key;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Called by the config manager. Checks the cache expiry once and, when a
     * fetch is needed and reporting is enabled, starts a background fetch.
     *
     * @param config the config manager that invoked this callback
     */
    @Override
    public final void accept(ConfigManager config) {
        synchronized (this) {
            if (!RemoteValueFetcher.isExpiryChecked(fetcher)) {
                RemoteValueFetcher.setFetchNeeded(fetcher,
                        RemoteValueFetcher.getStore(fetcher).isExpired(key, config.getCacheMaxAgeMillis()));
                RemoteValueFetcher.markExpiryChecked(fetcher);
            }
        }

        // Only fetch remotely when reporting is enabled and a fetch is needed
        if (config.isReportingEnabled() && RemoteValueFetcher.isFetchNeeded(fetcher)) {
            UrlUtils.executeTask(new FetchTask(this), url, key, listener);
        }
    }
}
