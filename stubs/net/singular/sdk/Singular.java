// Stand-in for the Singular attribution SDK (an ad service): initialized with the attribution that a test
// or the host example gives it, which it hands to the handler that asks for it.
package net.singular.sdk;

import org.json.JSONObject;

public final class Singular {
    /** Set once the SDK is initialized. */
    public static boolean initialized;

    private static JSONObject attribution;

    private Singular() {
    }

    public static synchronized void init(JSONObject attributionData) {
        attribution = attributionData;
        initialized = true;
    }

    public static void getAttributionData(AttributionDataHandler handler) {
        JSONObject data;
        synchronized (Singular.class) {
            data = attribution;
        }
        if (data != null) {
            handler.handle(data);
        }
    }
}
