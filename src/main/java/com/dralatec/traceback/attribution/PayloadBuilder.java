/*
 * Assembles the start report as one JSONObject with four sections: the session data as given, a
 * fresh object that the AnalyticsLoader fills with user info, the holder's configuration, and this
 * app's package details from PackageInfoReader.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the start report: the session, the user's attribution ids, the remote configuration and the app.
 */
final class PayloadBuilder {
    static final String KEY_SESSION = "KEY_SESSION";
    static final String KEY_USER_INFO = "KEY_USER_INFO";
    static final String KEY_CONFIG = "KEY_CONFIG";
    static final String KEY_APP = "KEY_APP";

    private PayloadBuilder() {
    }

    static JSONObject build(JSONObject sessionData, AnalyticsLoader loader, JsonHolder configHolder,
                            PackageInfoReader packageInfo, Context context) {
        JSONObject report = new JSONObject();
        try {
            // Sections are put in a fixed order, and a failure stops at the failing step.
            report.put(KEY_SESSION, sessionData);
            JSONObject userInfo = new JSONObject();
            loader.applyUserInfo(context, userInfo);
            report.put(KEY_USER_INFO, userInfo);
            report.put(KEY_CONFIG, configHolder.getConfig());
            JSONObject app = new JSONObject();
            packageInfo.addAppInfo(app);
            report.put(KEY_APP, app);
        } catch (JSONException e) {
            TraceLogger.logError(PayloadBuilder.class.getSimpleName(), e.getLocalizedMessage(), e, false);
        }
        return report;
    }
}
