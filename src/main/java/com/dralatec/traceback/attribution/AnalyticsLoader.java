/*
 * Detects which attribution SDKs are present in the app, builds one dispatcher per detected SDK
 * plus an intent-parameter handler, and forwards each non-null result map to the event tracker as
 * a JSON event. Subclasses decide how each SDK class is resolved: one returns class literals, the
 * other loads classes by name. A probe whose lookup throws counts that SDK as absent. A per-system
 * hash kept in the key-value store suppresses repeat reports of unchanged data, and the store and
 * event sink set in the constructor are shared by every callback that startTrackers registers.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;
import com.tenjin.android.TenjinSDK;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the six class lookups; each has-check only tests whether its lookup returns
 * without throwing.
 */
public abstract class AnalyticsLoader {

    /**
     * Key and packed char table read by decode; every log tag, message, store key and event field
     * name in this class is built from them at call time.
     */
    private static long stringKey = -7720000601705893857L;
    private static char[] stringData = {};

    private KeyValueStore store;
    private EventTracker eventSink;
    /**
     * Filled by startTrackers and never cleared, so a second call appends a new set of dispatchers
     * and dispatches the earlier ones again too.
     */
    private List<DataDispatcher> trackers = new ArrayList<DataDispatcher>();

    public AnalyticsLoader(Context context, EventTracker tracker) {
        // Both store arguments are built from the table; the store holds the last reported hash
        // for each system.
        store = new KeyValueStore(context, decode(27, '\u9819', 0).intern(), decode(26, '\uf75e', 27).intern());
        eventSink = tracker;
    }

    public final void startTrackers(final Context context) {
        try {
            // Each check logs its outcome and returns false when the lookup throws, so an absent
            // SDK is skipped instead of aborting the method.
            if (hasAppsFlyer()) {
                trackers.add(new AttributionTracker());
            }
            if (hasAdjust()) {
                trackers.add(new AttributionFetcher());
            }
            if (hasKochava()) {
                trackers.add(AttributionHooks.create());
            }
            if (hasSingular()) {
                trackers.add(new SingularAttribution());
            }
            if (hasTenjin()) {
                trackers.add(new TenjinTracker());
            }
            if (hasYandex()) {
                trackers.add(new MetricaIdReader());
            }
            // Added unconditionally after the SDK dispatchers, so it is always dispatched last in
            // the loop.
            trackers.add(new IntentParamsHandler());

            for (DataDispatcher dispatcher : trackers) {
                // Each dispatcher gets its own callback instance, but all of them share the same
                // store and event sink.
                dispatcher.dispatch(context, new AttributionCallback() {
                    @Override
                    public void onResult(String system, Map<String, String> data, String serverId) {
                        // A null map returns before the stored hash is touched, so a later
                        // non-null result for the same system is still reported.
                        if (data == null) {
                            return;
                        }
                        // Only report data whose hash differs from the last one stored for this system
                        String newHash = Integer.toHexString(data.hashCode());
                        // Example: a map hashing to 0x1a2b gives "1a2b"; if the stored value for
                        // this system is also "1a2b" nothing is sent. Maps with equal entries hash
                        // equally regardless of insertion order.
                        String lastHash = store.get(decode(14, '\ue8b8', 119).intern() + system);
                        if (TextUtils.isEmpty(lastHash) || !lastHash.equals(newHash)) {
                            // The new hash is stored before the event is sent, so identical data
                            // arriving later for this system is suppressed.
                            store.put(decode(14, '\ue8b8', 119).intern() + system, newHash);
                            eventSink.sendEvent(decode(9, '\0', 133).intern(), AnalyticsLoader.buildEventJson(system, data, serverId));
                        }
                    }
                });
            }
        } catch (Throwable fault) {
            // Any throwable from detection or dispatch ends the loop, so dispatchers after the
            // failing one are not run; the fault is logged with its exception.
            TraceLogger.logWithData(decode(25, '\0', 53).intern(), decode(30, '\u0c0c', 78).intern(), decode(11, '\0', 108).intern(), fault, null);
        }
    }

    /**
     * Only the first SDK probe is used here; any failure is logged rather than thrown to the
     * caller.
     */
    public final void applyUserInfo(Context context, JSONObject userInformation) {
        try {
            if (hasAppsFlyer()) {
                AttributionTracker.putAppsFlyerUid(context, userInformation);
            }
        } catch (Throwable fault) {
            TraceLogger.logWithData(decode(25, '\0', 53).intern(), decode(26, '\0', 142).intern(), decode(9, '\u2288', 168).intern(), fault, null);
        }
    }

    /**
     * Produces an object with three fields: the system name, the data map as a nested object, and
     * the server id.
     */
    private static JSONObject buildEventJson(String system, Map<String, String> data, String serverId) {
        JSONObject event = new JSONObject();
        try {
            event.put(decode(3, '\u23d4', 177).intern(), system);
            // new JSONObject(Map) copies the map entries into a nested object rather than storing
            // the map itself.
            event.put(decode(3, '\ua85d', 180).intern(), new JSONObject(data));
            event.put(decode(4, '\0', 183).intern(), serverId);
        } catch (JSONException broken) {
            // On JSONException the partly filled object is still returned below, so the event may
            // lack later fields.
            LogUtils.LogError(decode(25, '\0', 53).intern(), decode(30, '\ub20d', 187).intern(), broken);
        }
        return event;
    }

    /**
     * The result is not cached; every call repeats the lookup and the debug log line, as do the
     * five probes below.
     */
    private boolean hasAppsFlyer() {
        try {
            appsFlyerClass();
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(23, '\0', 217).intern());
            return true;
        } catch (Throwable fault) {
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(28, '\uaa6a', 240).intern());
            return false;
        }
    }

    private boolean hasAdjust() {
        try {
            adjustClass();
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(20, '\0', 268).intern());
            return true;
        } catch (Throwable fault) {
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(25, '\0', 288).intern());
            return false;
        }
    }

    private boolean hasKochava() {
        try {
            kochavaClass();
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(21, '\0', 313).intern());
            return true;
        } catch (Throwable fault) {
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(26, '\u6385', 334).intern());
            return false;
        }
    }

    private boolean hasSingular() {
        try {
            singularClass();
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(22, '\0', 360).intern());
            return true;
        } catch (Throwable fault) {
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(27, '\u5e0f', 382).intern());
            return false;
        }
    }

    private boolean hasTenjin() {
        try {
            tenjinClass();
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(20, '\ue334', 409).intern());
            return true;
        } catch (Throwable fault) {
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(25, '\0', 429).intern());
            return false;
        }
    }

    /**
     * Same pattern as the other probes, with its own pair of log messages.
     */
    private boolean hasYandex() {
        try {
            yandexClass();
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(24, '\0', 454).intern());
            return true;
        } catch (Throwable fault) {
            LogUtils.LogDebug(decode(25, '\0', 53).intern(), decode(29, '\0', 478).intern());
            return false;
        }
    }

    // Reads a string of the given length from the packed table at offset, XOR-ing each char
    private static String decode(int length, char key, int offset) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is XORed with the index times the long key, cut to 16 bits by the char
            // cast, and with the per-string key; offset plus length must stay within the table.
            result[i] = (char) (stringData[offset + i] ^ i * stringKey ^ key);
        }
        return new String(result);
    }

    protected abstract Class appsFlyerClass() throws ClassNotFoundException;

    protected abstract Class adjustClass() throws ClassNotFoundException;

    protected abstract Class kochavaClass() throws ClassNotFoundException;

    protected abstract Class singularClass() throws ClassNotFoundException;

    protected abstract Class tenjinClass() throws ClassNotFoundException;

    protected abstract Class yandexClass() throws ClassNotFoundException;

    /**
     * Every lookup is overridden with a class literal, and the overrides are final, so this loader
     * never resolves SDK classes by name.
     */
    static final class PlainSdkLoader extends DecodingSdkLoader {

        public PlainSdkLoader(Context context, EventTracker tracker) {
            super(context, tracker);
        }

        @Override
        protected final Class appsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class adjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class kochavaClass() throws ClassNotFoundException {
            return Tracker.class;
        }

        @Override
        protected final Class singularClass() throws ClassNotFoundException {
            return Singular.class;
        }

        @Override
        protected final Class tenjinClass() throws ClassNotFoundException {
            return TenjinSDK.class;
        }

        @Override
        protected final Class yandexClass() throws ClassNotFoundException {
            return YandexMetrica.class;
        }
    }

    /**
     * Resolves each SDK class by name at runtime; a ClassNotFoundException here makes the matching
     * has-check return false.
     */
    static class DecodingSdkLoader extends AnalyticsLoader {

        /**
         * Long key mixed into every char that decodeName produces.
         */
        private static long nameKey = 561292887440434047L;

        public DecodingSdkLoader(Context context, EventTracker tracker) {
            super(context, tracker);
        }

        @Override
        protected Class appsFlyerClass() throws ClassNotFoundException {
            // Each of these lookups passes its encoded name through decodeName before handing it
            // to Class.forName.
            return Class.forName(decodeName("").intern());
        }

        @Override
        protected Class adjustClass() throws ClassNotFoundException {
            return Class.forName(decodeName("").intern());
        }

        @Override
        protected Class kochavaClass() throws ClassNotFoundException {
            return Class.forName(decodeName("").intern());
        }

        @Override
        protected Class singularClass() throws ClassNotFoundException {
            return Class.forName(decodeName("").intern());
        }

        @Override
        protected Class tenjinClass() throws ClassNotFoundException {
            return Class.forName(decodeName("").intern());
        }

        @Override
        protected Class yandexClass() throws ClassNotFoundException {
            return Class.forName(decodeName("").intern());
        }

        // The first char is the per-string key for the remaining chars
        private static String decodeName(String input) {
            char[] source = input.toCharArray();
            char key = source[0];
            char[] target = new char[source.length - 1];
            for (int i = 1; i < source.length; i++) {
                // Indexing starts at 1, so the key char is skipped and the output is one char
                // shorter than the input.
                target[i - 1] = (char) (source[i] ^ i * key ^ nameKey);
            }
            return new String(target);
        }
    }
}
