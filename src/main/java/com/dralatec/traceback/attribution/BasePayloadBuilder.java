/*
 * Produces the shared base of every payload: the result of JsonHelper's copy of the given object,
 * stamped with the config's label and, when set, its alias, plus the package name and two
 * true-valued flags when the boolean arguments ask for them.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the common part of the SDK's payloads: the app's key and, on request, the app's package.
 */
public class BasePayloadBuilder {
    static final String KEY_APP_KEY = "KEY_APP_KEY";
    static final String KEY_ALIAS = "KEY_ALIAS";
    static final String KEY_PACKAGE = "KEY_PACKAGE";
    static final String KEY_LARGE_RESPONSE = "KEY_LARGE_RESPONSE";
    static final String KEY_NATIVE_EVENT = "KEY_NATIVE_EVENT";

    private final Context context;
    private final Config config;

    BasePayloadBuilder(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    public JSONObject buildPayload(JSONObject payload, boolean largeResponse, boolean addParams, boolean trackNativeEvent) throws JSONException {
        JSONObject p = JsonHelper.copyJson(payload, false);
        p.put(KEY_APP_KEY, config.getLabel());
        // A null or empty alias adds no key, while the app key is always put, even if the label is
        // null.
        if (!TextUtils.isEmpty(config.getAlias())) {
            p.put(KEY_ALIAS, config.getAlias());
        }
        if (addParams) {
            p.put(KEY_PACKAGE, context.getPackageName());
        }
        // The two flags are only ever written as true; a false argument leaves the key out rather
        // than storing false.
        if (largeResponse) {
            p.put(KEY_LARGE_RESPONSE, true);
        }
        if (trackNativeEvent) {
            p.put(KEY_NATIVE_EVENT, true);
        }
        return p;
    }
}
