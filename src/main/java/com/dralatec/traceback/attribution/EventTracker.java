package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's event queue: events are built into payloads by {@link EventPayloadBuilder}, handed to the event
 * listener and queued; once started and configured, the queue is sent to the events server in batches of
 * the configured size. A batch that fails stays queued for the next flush.
 */
public final class EventTracker {
    static final String KEY_CATEGORY = "KEY_CATEGORY";
    static final String KEY_ACTION = "KEY_ACTION";
    static final String KEY_LABEL = "KEY_LABEL";
    static final String KEY_DATA = "KEY_DATA";
    static final String KEY_EVENT_NAME = "KEY_EVENT_NAME";
    static final String KEY_EVENTS = "KEY_EVENTS";
    static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    static final String KEY_FOREGROUND = "KEY_FOREGROUND";

    private final Context context;
    private final Config appKeyHolder;
    private final StringPool deviceIds;
    private final boolean foreground;
    private EventPayloadBuilder builder;
    private Handler sender;
    private final LinkedList<JSONObject> queue = new LinkedList<JSONObject>();
    private ServerConfig server;
    private EventListener eventListener;
    private Callback completionCallback;
    private boolean started;

    EventTracker(Context context, Config appKeyHolder, StringPool deviceIds, boolean foreground) {
        this.context = context;
        this.appKeyHolder = appKeyHolder;
        this.deviceIds = deviceIds;
        this.foreground = foreground;
    }

    /** The payload builder, with its thread, made on the first event. */
    private synchronized EventPayloadBuilder getBuilder() {
        if (builder == null) {
            builder = new EventPayloadBuilder(context, appKeyHolder, (int) (System.currentTimeMillis() / 1000L));
        }
        return builder;
    }

    static JSONObject buildEventJson(String category, String action, String label, JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_CATEGORY, category);
            event.put(KEY_ACTION, action);
            event.put(KEY_LABEL, label);
            if (data != null) {
                event.put(KEY_DATA, data);
            }
        } catch (JSONException e) {
            LogUtils.LogError(EventTracker.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
        return event;
    }

    public final synchronized void configure(ServerConfig config) {
        this.server = config;
    }

    final synchronized void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    final synchronized void setCompletionCallback(Callback callback) {
        this.completionCallback = callback;
    }

    /** Builds the event's payload and queues it. */
    public final void sendEvent(String name, JSONObject data) {
        dispatchEvent(name, data, null);
    }

    final void dispatchEvent(final String name, JSONObject data, JSONObject extraData) {
        getBuilder().send(name, data, extraData, false, new EventPayloadBuilder.PayloadListener() {
            @Override
            public void onEvent(JSONObject payload) {
                enqueue(name, payload);
            }
        });
    }

    /** Queues a ready payload under the event's name and sends the queue when it is started. */
    public final void enqueue(String name, JSONObject payload) {
        EventListener listener;
        try {
            payload.put(KEY_EVENT_NAME, name);
            payload.put(KEY_DEVICE_ID, deviceIds != null ? deviceIds.getThird() : null);
            payload.put(KEY_FOREGROUND, foreground);
        } catch (JSONException e) {
            LogUtils.LogError(EventTracker.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
        synchronized (this) {
            queue.add(payload);
            listener = eventListener;
        }
        if (listener != null) {
            listener.onEventReceived(payload);
        }
        flush();
    }

    public final void start() {
        synchronized (this) {
            started = true;
        }
        flush();
    }

    /** Sends the queued events in batches, on the queue's own thread. */
    public final void flush() {
        synchronized (this) {
            if (sender == null) {
                HandlerThread thread = new HandlerThread(EventTracker.class.getSimpleName());
                thread.start();
                sender = new Handler(thread.getLooper());
            }
        }
        sender.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                sendBatches();
            }
        });
    }

    /** Sends the queued events in batches; stops at the first batch that fails. */
    private void sendBatches() {
        while (true) {
            String url;
            JSONArray batch;
            synchronized (this) {
                if (!started || server == null || server.getUrls().isEmpty()) {
                    return;
                }
                url = server.getUrls().get(0);
                batch = nextBatch(server.getBatchSize());
            }
            if (batch.length() == 0) {
                Callback callback = completionCallback;
                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }
            JSONObject body = new JSONObject();
            EventPayload response = null;
            try {
                body.put(KEY_EVENTS, batch);
                response = HttpTransport.sendJson(body, url);
            } catch (JSONException e) {
                LogUtils.LogError(EventTracker.class.getSimpleName(), e.getLocalizedMessage(), e);
            }
            if (response == null || response.getMeta().getCode() < 200 || response.getMeta().getCode() > 299) {
                synchronized (this) {
                    for (int i = batch.length() - 1; i >= 0; i--) {
                        queue.addFirst(batch.optJSONObject(i));
                    }
                }
                return;
            }
        }
    }

    /** Takes the oldest events off the queue, at most {@code size} of them (at least one when any wait). */
    final synchronized JSONArray nextBatch(int size) {
        List<JSONObject> taken = new ArrayList<JSONObject>();
        while (!queue.isEmpty() && (taken.isEmpty() || taken.size() < size)) {
            taken.add(queue.removeFirst());
        }
        return new JSONArray(taken);
    }
}
