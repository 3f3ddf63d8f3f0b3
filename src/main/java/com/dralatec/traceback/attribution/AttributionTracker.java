/*
 * Reports the AppsFlyer uid for a context to an AttributionCallback, under the AppsFlyer system
 * name as both a one-entry map and the raw value, and can also write that uid into a
 * user-information object.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the install's id from the AppsFlyer SDK.
 */
final class AttributionTracker implements DataDispatcher {
    static final String SYSTEM_APPSFLYER = "SYSTEM_APPSFLYER";
    static final String KEY_APPSFLYER_UID = "KEY_APPSFLYER_UID";

    @Override
    public final void dispatch(Context context, AttributionCallback callback) {
        String uid = AppsFlyerLib.getInstance().getUid(context);
        // A null uid means no callback at all.
        if (uid != null) {
            callback.onResult(SYSTEM_APPSFLYER, Collections.singletonMap(KEY_APPSFLYER_UID, uid), uid);
        }
    }

    /** Adds the install's id to the user's information. */
    static void putAppsFlyerUid(Context context, JSONObject userInformation) throws JSONException {
        // Here the uid is put even when null; org.json's put with a null value removes the key, so
        // a missing uid leaves no entry.
        userInformation.put(KEY_APPSFLYER_UID, AppsFlyerLib.getInstance().getUid(context));
    }
}
