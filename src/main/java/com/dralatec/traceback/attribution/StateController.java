package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the SDK in step with the app: when the app goes to the background the event queue is sent; when it
 * returns, the remote values are fetched again and the queue is sent with the refreshed configuration.
 */
final class StateController extends ActivityCallbacks {
    private final ConfigManager config;
    private final RemoteValueFetcher fetcher;
    private final EventTracker eventQueue;

    StateController(Context context, ConfigManager config, RemoteValueFetcher fetcher, EventTracker eventQueue) {
        this.config = config;
        this.fetcher = fetcher;
        this.eventQueue = eventQueue;
        ActivityTracker.getInstance().addListener(this);
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
        eventQueue.flush();
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
        config.fetchAndNotify(fetcher, new ConfigReadyCallback() {
            @Override
            public void accept(ConfigManager manager) {
                eventQueue.flush();
            }
        });
    }
}
