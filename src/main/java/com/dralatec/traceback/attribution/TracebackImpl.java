/*
 * Holds the SDK's state and its own HandlerThread. start, requestUid and scheduleTasks only post
 * tasks, so StartTask, UidTask and ReportTask run one at a time, in posting order, on that thread.
 * The package-private steps depend on one another. startSession writes into sessionData, so
 * initStorage must run first, and it casts the stored context, so attachContext must have stored
 * the Application. onStartCompleted reads configManager, remoteValueFetcher and eventQueue, which
 * must already be set.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;
import com.dralatec.traceback.internal.LastTouchTracker;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's implementation: {@link StartTask}, {@link UidTask} and {@link ReportTask} run on its own thread
 * and fill its parts in.
 */
public final class TracebackImpl {
    static final String KEY_SESSION_ID = "KEY_SESSION_ID";
    static final String KEY_SESSION_TAG = "KEY_SESSION_TAG";
    static final String KEY_SESSION_START = "KEY_SESSION_START";
    static final String KEY_SESSION_FOREGROUND = "KEY_SESSION_FOREGROUND";

    /**
     * Bound to the SDK thread's looper; every post through it runs sequentially there.
     */
    private final Handler handler;

    Context context;
    Config appKeyHolder;
    StringPool deviceIds;
    TraceSender transport;
    /** Whether the events go to the secondary endpoint. */
    boolean environment;
    boolean forwardLocalEvents;
    KeyValueStore keyValueStore;
    ConfigManager configManager;
    RemoteValueFetcher remoteValueFetcher;
    EventTracker eventQueue;
    AnalyticsLoader installTracker;
    StateController stateController;
    ConnectorManager connectorManager;
    JsonHolder configHolder;
    JSONObject sessionData;
    private String sessionTag;

    public TracebackImpl() {
        try {
            // Turning the checked exception into an AssertionError makes construction fail
            // outright, so appKeyHolder is never left null.
            appKeyHolder = new Config();
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is always supported
            throw new AssertionError(e);
        }
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        HandlerThread thread = new HandlerThread(TracebackImpl.class.getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Starts the SDK on its own thread. */
    public void start(Application application, boolean debug, Activity activity, String appKey, String sessionTag) {
        // The caller returns at once; the start work runs later on the SDK thread, queued behind
        // any tasks posted earlier.
        handler.post(new StartTask(this, application, debug, activity, appKey, sessionTag));
    }

    /** Reads the device's id on the SDK's thread; the callback gets it on the main thread. */
    public void requestUid(Context context, UidReadyCallback callback) {
        handler.post(new UidTask(this, context, callback));
    }

    void setDebugMode(boolean debug) {
        // Sets a static flag, so it changes logging for every LogUtils caller in the process, not
        // just this instance.
        LogUtils.logDebug = debug;
    }

    void attachContext(Context context) {
        this.context = context;
        // Each call replaces deviceIds with a new pool, dropping any ids held before.
        this.deviceIds = new StringPool();
    }

    void initStorage(Context context) {
        // Each call starts with empty storage, discarding any session data already written.
        this.configHolder = new JsonHolder();
        this.sessionData = new JSONObject();
    }

    void registerReceivers(Context context) {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it registers.
        context.registerReceiver(new BatteryReceiver(this), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Starts following the app's activities and opens the session. */
    void startSession(Context context, String sessionTag, boolean fromActivity) throws JSONException {
        this.sessionTag = sessionTag;
        // Throws ClassCastException unless this.context is the Application; the passed context is
        // cast to Activity only when fromActivity is true, and null is given otherwise.
        ActivityTracker.getInstance().init((Application) this.context, fromActivity ? (Activity) context : null);
        LastTouchTracker.getInstance().installOverlay();
        // Each call writes a new random UUID, so each session gets a distinct id. The start time
        // is wall-clock milliseconds, and the foreground flag records whether the start came from
        // an activity.
        sessionData.put(KEY_SESSION_ID, UUID.randomUUID().toString());
        sessionData.put(KEY_SESSION_TAG, sessionTag);
        sessionData.put(KEY_SESSION_START, System.currentTimeMillis());
        sessionData.put(KEY_SESSION_FOREGROUND, fromActivity);
    }

    /** Sends the start report, which starts the event queue. */
    void scheduleTasks(Context context) {
        // The task receives the tag that startSession saved; without an earlier startSession it
        // gets null.
        handler.post(new ReportTask(this, sessionTag, true));
    }

    /** Loads the connectors, which get the SDK's agent and its configuration, again on each change. */
    void onStartCompleted() throws UnsupportedEncodingException {
        // Built from configManager, remoteValueFetcher and eventQueue, which must already be set
        // by this point, or the connectors get nulls.
        connectorManager = new ConnectorManager(context, configManager, remoteValueFetcher, eventQueue);
        TraceLogger.setListener(connectorManager.getAdEventSender());
        // The current snapshot is applied now, so the connectors start with the present
        // configuration; the listener below applies each later snapshot.
        connectorManager.setConfig(configManager.getSnapshot());
        configManager.addListener(new ConfigReadyCallback() {
            @Override
            public void accept(ConfigManager details) throws UnsupportedEncodingException {
                connectorManager.setConfig(details.getSnapshot());
            }
        }, true);
        // The completion callback only logs, so nothing else waits for the connectors to finish
        // loading.
        connectorManager.init(context, new SafeRunnable() {
            @Override
            public void safeRun() {
                LogUtils.LogDebug(TracebackImpl.class.getSimpleName(), "connectors loaded");
            }
        });
    }

    /**
     * Logs only; nothing else happens when the queue has been sent.
     */
    void onQueueDrained() {
        LogUtils.LogDebug(TracebackImpl.class.getSimpleName(), "event queue sent");
    }
}
