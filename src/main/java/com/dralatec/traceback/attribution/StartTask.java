/*
 * Runs startup in three try blocks. Each block logs its exception through TraceLogger, and the
 * first two return, so a failure skips every later stage. Stage one sets debug mode, display
 * metrics, the app key and context, then builds the transport, store, config manager, fetcher and
 * event queue and registers the config callbacks. Stage two adds the completion callback, install
 * tracker, receivers and state controller, and picks the session context. Stage three starts the
 * session, refreshes config, starts trackers, schedules tasks and signals completion.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class StartTask extends SafeRunnable {
    private static int guardCounter = 0;
    private static int guardValue = 1;
    private static long stringKey = 948964372978126556L;
    /**
     * Package-visible so that ConfigCallback, ConfigCallbackWithFlush, EventForwarder and
     * CompletionCallback can reach the owner through task.owner.
     */
    final TracebackImpl owner;
    /**
     * May be null. Null sends the application context to startSession and passes false to
     * EventTracker and startSession as the activity flag.
     */
    private Activity activity;
    private boolean debugMode;
    private String appKey;
    private String sessionTag;
    private Application application;

    StartTask(TracebackImpl tracebackImpl, Application application, boolean debugMode, Activity activity, String appKey, String sessionTag) {
        this.owner = tracebackImpl;
        this.application = application;
        this.debugMode = debugMode;
        this.activity = activity;
        this.appKey = appKey;
        this.sessionTag = sessionTag;
    }

    @Override
    public final void safeRun() {
        Context applicationContext;
        ConfigManager config;
        try {
            LogUtils.LogDebug(decode("").intern(), decode("").intern());
            LocalBroadcaster.getInstance(this.application.getApplicationContext()).start();
            // Debug mode goes onto the owner before any component below is built. In debug mode an
            // extra error-level log line is also written.
            this.owner.setDebugMode(this.debugMode);
            if (this.debugMode) {
                LogUtils.ExtLogError(decode("").intern(), decode("").intern());
            }
            try {
                Class.forName(decode("").intern());
            } catch (Throwable ignored) {
                // Probe only; a missing class is fine.
            }
            DeviceInfo.updateDisplayMetrics(this.activity);
            this.owner.appKeyHolder.setLabel(this.appKey);
            // Every component built below receives the application context rather than the
            // activity.
            applicationContext = this.application.getApplicationContext();
            this.owner.attachContext(applicationContext);
            this.owner.transport = new TraceSender(applicationContext);
            this.owner.keyValueStore = new KeyValueStore(applicationContext, this.owner.deviceIds.getFirst(), new String(new char[]{}));
            // The chained assignment stores the ConfigManager on the owner and keeps a local
            // reference. The callbacks below and StateController in stage two use that reference.
            config = this.owner.configManager = new ConfigManager(applicationContext, this.owner.transport, this.owner.deviceIds, this.owner.appKeyHolder, this.owner.environment);
            this.owner.remoteValueFetcher = new RemoteValueFetcher(applicationContext, config, this.owner.transport, this.owner.deviceIds.getSecond());
            // The remote value fetcher is built on the line above because fetchAndNotify needs it.
            // ConfigCallback then applies whatever configuration comes back.
            config.fetchAndNotify(this.owner.remoteValueFetcher, new ConfigCallback(this));
            config.addListener(new ConfigCallbackWithFlush(this), true);
            // Pushes settings built from the config as it stands now, separately from the two
            // callbacks.
            WebViewHelper.setConfig(this.owner.configManager.buildSettings());
            this.owner.initStorage(applicationContext);
            // The queue is created after the config manager because the next line configures it
            // with the endpoint the config manager resolves.
            this.owner.eventQueue = new EventTracker(applicationContext, this.owner.appKeyHolder, this.owner.deviceIds, this.activity != null);
            this.owner.eventQueue.configure(this.owner.configManager.resolveEndpoint(this.owner.environment));
            if (this.owner.forwardLocalEvents) {
                this.owner.eventQueue.setEventListener(new EventForwarder(this));
                int i = guardCounter + 41;
                guardValue = i % 128;
            }
        } catch (Exception e) {
            TraceLogger.logError(decode("").intern(), decode("").intern(), e, true);
            return;
        }
        Context context;
        try {
            // Gives the queue a route back to the owner's onQueueDrained.
            this.owner.eventQueue.setCompletionCallback(new CompletionCallback(this));
            new AnalyticsLoaderFactory();
            // The install tracker takes the event queue from stage one. ReportTask reads this
            // field later.
            this.owner.installTracker = AnalyticsLoaderFactory.create(applicationContext, this.owner.eventQueue);
            this.owner.registerReceivers(applicationContext);
            // StateController shares the config manager, remote fetcher and event queue built in
            // stage one.
            this.owner.stateController = new StateController(applicationContext, config, this.owner.remoteValueFetcher, this.owner.eventQueue);
            LogUtils.LogDebug(decode("").intern(), new StringBuilder().append(decode("").intern()).append(this.owner.deviceIds.getThird()).toString());
            if (this.activity != null) {
                // Counter guard: an unexpected parity faults on purpose.
                int i = guardValue + 101;
                guardCounter = i % 128;
                context = this.activity;
                if (i % 2 != 0) {
                    int fault = 45 / 0;
                }
            } else {
                // With no activity, the session falls back to the application context.
                context = applicationContext;
            }
        } catch (Exception e) {
            TraceLogger.logError(decode("").intern(), decode("").intern(), e, true);
            return;
        }
        try {
            // Runs in this order: start the session, refresh config, start the trackers, schedule
            // tasks, and tell the owner that startup finished.
            this.owner.startSession(context, this.sessionTag, this.activity != null);
            this.owner.configManager.refresh();
            this.owner.installTracker.startTrackers(applicationContext);
            this.owner.scheduleTasks(applicationContext);
            this.owner.onStartCompleted();
        } catch (Exception e) {
            TraceLogger.logError(decode("").intern(), decode("").intern(), e, true);
        }
    }

    /**
     * Same seed-and-XOR scheme as ReportTask.decode, but it uses this class's stringKey.
     */
    private static String decode(String str) {
        int i = guardCounter + 63;
        guardValue = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        Object source;
        if (str == null) {
            source = str;
        } else {
            int i1 = guardCounter + 15;
            guardValue = i1 % 128;
            char[] chars = str.toCharArray();
            int i2 = guardCounter + 83;
            guardValue = i2 % 128;
            source = chars;
        }
        char[] cArr = (char[]) source;
        char c = cArr[0];
        char[] cArr2 = new char[cArr.length - 1];
        for (int index = 1; index < cArr.length; index++) {
            cArr2[index - 1] = (char) (int) (cArr[index] ^ index * c ^ stringKey);
        }
        return new String(cArr2);
    }
}
