/*
 * Keeps a JSON configuration for the tracing and reporting component, first loaded from a locally
 * cached copy and later replaced by responses fetched through the HTTP sender. Each new JSON
 * object goes through setConfig to the base holder and to three sub-readers, which build the
 * settings, endpoint and snapshot objects handed to callers. A call to refresh clears the ready
 * flag and requests new config. A successful reply is cached and applied, and then flushPending
 * marks the manager ready and notifies listeners. Listener lists are read and changed only inside
 * runnables posted to the main-looper handler.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager extends JsonHolder {

    private static long cipherKey = -8683307207212618880L;
    private static char[] encodedChars = {};
    private static long resultCipherKey = 7007379664856835433L;
    private static char[] resultEncodedChars = {};

    private FlagReader flags;
    private TraceConfig traceConfig;
    private SessionIdBuilder sessionIdBuilder;
    /**
     * Set false by refresh and true only by the runnable that flushPending posts, so a listener
     * added between those two points is queued instead of called.
     */
    private boolean ready;
    private boolean enabled;
    private TraceSender httpClient;
    private StringPool serverKeys;
    /**
     * Listeners in this list are called at most once, at the next flush, and then dropped.
     */
    private List<ConfigReadyCallback> pendingListeners;
    /**
     * Blocking listeners stay in this list, so they are called again on every flush after a
     * refresh.
     */
    private List<ConfigReadyCallback> deferredListeners;
    private BasePayloadBuilder payloadBuilder;
    Handler handler;
    private final boolean alwaysOn = true;
    /**
     * Built-in defaults used when the config lacks a key: 24 h is 86,400,000 ms, 12 h is
     * 43,200,000 ms and 5 s is 5,000 ms, all well within int range.
     */
    private final int cacheMaxAgeMillis = (int) TimeUnit.HOURS.toMillis(24);
    private final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
    private final int refreshIntervalMillis = (int) TimeUnit.HOURS.toMillis(12);
    private final double defaultSampleRate = 5d;
    private final boolean verbose = false;
    KeyValueStore cache;

    public ConfigManager(Context context, TraceSender httpClient, StringPool serverKeys, Config config, boolean enabled) {
        cache = new KeyValueStore(context, decode(28, 0, '\ud085').intern(), decode(20, 28, '\0').intern());
        this.httpClient = httpClient;
        this.ready = false;
        this.enabled = enabled;
        this.serverKeys = serverKeys;
        this.payloadBuilder = new BasePayloadBuilder(context, config);
        this.handler = new Handler(Looper.getMainLooper());
        // A missing or corrupt cache still gives the manager a non-null config, because
        // loadCachedJson falls back to an empty object.
        initialize(loadCachedJson(), new RemoteConfig());
        pendingListeners = new ArrayList<>();
        deferredListeners = new ArrayList<>();
    }

    /**
     * The three sub-readers must exist before setConfig runs, since setConfig forwards the JSON to
     * each of them.
     */
    private synchronized void initialize(JSONObject cachedData, RemoteConfig storeConfig) {
        this.flags = new FlagReader(storeConfig);
        this.traceConfig = new TraceConfig(storeConfig);
        this.sessionIdBuilder = new SessionIdBuilder(storeConfig);
        setConfig(cachedData);
        setContext(storeConfig);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Copies hosts, retry limit, blocked hosts and batch size from the flag reader's context, plus
     * its two enable flags, into a new holder.
     */
    public final synchronized SettingsHolder buildSettings() throws UnsupportedEncodingException {
        return new SettingsHolder()
                .setHosts(flags.getContext().getHosts())
                .setRetryLimit(flags.getContext().getRetryLimit())
                .setBlockedHosts(flags.getContext().getBlockedHosts())
                .setBatchSize(flags.getContext().getBatchSize())
                .setTraceEnabled(flags.isTraceEnabled())
                .setReportEnabled(flags.isReportEnabled());
    }

    public final synchronized ServerConfig resolveEndpoint(boolean isSecondary) throws UnsupportedEncodingException {
        return traceConfig.build(isSecondary);
    }

    public final synchronized ConnectorConfig getSnapshot() throws UnsupportedEncodingException {
        return this.sessionIdBuilder.build();
    }

    @Override
    public final synchronized void setConfig(JSONObject config) {
        // The base holder stores the object first, so the getters below read the same JSON that
        // the sub-readers receive.
        super.setConfig(config);
        flags.setConfig(config);
        traceConfig.setConfig(config);
        sessionIdBuilder.setConfig(config);
    }

    public final synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public final synchronized boolean isReady() {
        return ready;
    }

    public final void fetchAndNotify(RemoteValueFetcher fetcher, final ConfigReadyCallback listener) {
        ConfigManager manager = this;
        // Calls the listener with this manager once the context's loadConfig runs its completion
        // runnable.
        getContext().loadConfig(fetcher, new SafeRunnable() {
            @Override
            public final void safeRun() throws UnsupportedEncodingException {
                listener.accept(manager);
            }
        });
    }

    /**
     * Returns the cached JSON, or an empty object when nothing is stored or the stored text fails
     * to parse.
     */
    private JSONObject loadCachedJson() {
        JSONObject localConfig;
        String cachedValue;
        cachedValue = cache.get(decode(13, 48, '\0').intern());
        if (cachedValue != null) {
            try {
                localConfig = new JSONObject(cachedValue);
                return localConfig;
            }
            catch (JSONException e) {
            }
        }
        localConfig = new JSONObject();
        return localConfig;
    }

    /**
     * Each outcome reschedules itself: success and exceptions wait the refresh interval, while
     * error codes other than 403 wait the timeout.
     */
    public final void refresh() {
        this.setReady(false);
        this.httpClient.sendMessage(this.serverKeys.concatFirst(decode(6, 61, '\0').intern()), new ResultListener() {
            @Override
            public final void onDone(EventPayload payload) {
                String jsonRaw;
                JSONObject payloadJson;
                int code;
                try {
                    code = payload.getMeta().getCode();
                    jsonRaw = payload.getMeta().getLabel();
                    // The bounds are inclusive, so 204 counts as success and is cached, while 304
                    // goes to onError.
                    if (code >= 200 && code <= 299) {
                        payloadJson = payload.getJsonObject();
                        LogUtils.LogDebug(decodeResult(19, 0, '\u018b').intern(), decodeResult(29, 19, '\u07b5').intern(), payloadJson);
                        cache.putWithTimestamp(decodeResult(13, 48, '\0').intern(), payloadJson.toString());
                        setConfig(payloadJson);
                    } else {
                        // On this path the ready flag stays false and pending listeners are not
                        // flushed.
                        onError(payload, jsonRaw);
                        return;
                    }
                }
                catch (Exception exception) {
                    TraceLogger.logError(decodeResult(19, 0, '\u018b').intern(), decodeResult(32, 61, '\0').intern(), exception, false);
                    // Even after a parse or apply failure, listeners are flushed so they run
                    // against whatever config is already held.
                    flushPending();
                    scheduleRetry(getRefreshIntervalMillis());
                    return;
                }
                flushPending();
                scheduleRetry(getRefreshIntervalMillis());
            }

            @Override
            public final void onError(EventPayload payload, String body) {
                // A null payload is reported as -1 and is retried like any other non-403 failure.
                int statusCode = payload != null ? payload.getMeta().getCode() : -1;
                LogUtils.LogError(decodeResult(19, 0, '\u018b').intern(), decodeResult(34, 93, '\u53d9').intern() + statusCode);
                // A 403 stops the retry chain entirely. Any other failure retries after
                // getTimeoutMillis, which is 5,000 ms by default.
                if (statusCode != HttpURLConnection.HTTP_FORBIDDEN) {
                    scheduleRetry(getTimeoutMillis());
                }
            }

            private void scheduleRetry(int delayMillis) {
                // Locks the outer instance, matching the synchronized methods that share handler.
                synchronized (ConfigManager.this) {
                    if (ConfigManager.this.handler != null) {
                        ConfigManager.this.handler.postDelayed(new SafeRunnable() {
                            @Override
                            public final void safeRun() {
                                ConfigManager.this.refresh();
                            }
                        }, delayMillis);
                    }
                }
            }
        });
    }

    final synchronized void flushPending() {
        if (this.handler != null) {
            final ConfigManager manager = this;
            this.handler.post(new SafeRunnable() {
                @Override
                public final void safeRun() throws UnsupportedEncodingException {
                    // Setting ready before the callbacks run means isReady is already true inside
                    // them, and later addListener calls fire at once.
                    manager.setReady(true);
                    Iterator<ConfigReadyCallback> iterator = manager.pendingListeners.iterator();
                    while (iterator.hasNext()) {
                        ConfigReadyCallback listener = iterator.next();
                        listener.accept(manager);
                    }
                    manager.pendingListeners.clear();
                    for (Iterator<ConfigReadyCallback> listenerIterator = manager.deferredListeners.iterator();
                         listenerIterator.hasNext(); ) {
                        ConfigReadyCallback listener = listenerIterator.next();
                        listener.accept(manager);
                    }
                }
            });
        }
    }

    /**
     * With isBlocking true, the listener is stored for every future flush and also called now if
     * the manager is ready. With false, it is called now if ready, or else queued for the next
     * flush only.
     */
    public final synchronized void addListener(final ConfigReadyCallback listener, final boolean isBlocking) {
        if (this.handler != null) {
            final ConfigManager manager = this;
            this.handler.post(new SafeRunnable() {
                @Override
                public final void safeRun() throws UnsupportedEncodingException {
                    if (isBlocking) {
                        deferredListeners.add(listener);
                    }
                    if (manager.isReady()) {
                        listener.accept(manager);
                        return;
                    } else if (!isBlocking) {
                        pendingListeners.add(listener);
                    }
                }
            });
        }
    }

    /**
     * Only this flag and the reporting flag return booleans. Tracing defaults to off and reporting
     * defaults to on.
     */
    public final boolean isTracebackEnabled() {
        return getConfig().optBoolean(decode(3, 67, '\0').intern(), false);
    }

    public final double getSampleRate() {
        return getConfig().optDouble(decode(3, 70, '\u4538').intern(), defaultSampleRate);
    }

    public final boolean isReportingEnabled() {
        return getConfig().optBoolean(decode(3, 73, '\0').intern(), true);
    }

    public final int getCacheMaxAgeMillis() {
        return getConfig().optInt(decode(3, 76, '\uf285').intern(), cacheMaxAgeMillis);
    }

    public final int getTimeoutMillis() {
        return getConfig().optInt(decode(3, 79, '\uabda').intern(), timeoutMillis);
    }

    /**
     * Also used as the delay between a finished refresh and the next one.
     */
    public final int getRefreshIntervalMillis() {
        return getConfig().optInt(decode(3, 82, '\u28e2').intern(), refreshIntervalMillis);
    }

    /**
     * Returns an empty list when the key is missing or its value is not an array. Otherwise each
     * element is converted with optString.
     */
    public final List<String> getConnectorNames() {
        List<String> list = new ArrayList<>();
        JSONArray array = getConfig().optJSONArray(decode(3, 85, '\u8c6c').intern());
        if (array != null) {
            for (int i = 0; i < array.length(); ) {
                list.add(array.optString(i));
                ++i;
            }
        }
        return list;
    }

    // Decodes an obfuscated string from this class's encoded character table.
    private static String decode(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Output character i combines the table entry at offset + i, the product i × cipherKey
            // and the key character, and the cast keeps the low 16 bits. The range offset through
            // offset + length - 1 must lie inside the table.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * cipherKey ^ key);
        }
        return new String(chars);
    }

    // Decodes an obfuscated string used by the settings response listener.
    private static String decodeResult(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Uses the same formula as decode, but with its own table and multiplier.
            chars[i] = (char) (int) (resultEncodedChars[offset + i] ^ i * resultCipherKey ^ key);
        }
        return new String(chars);
    }

}
