package com.dralatec.traceback;

import android.content.Context;

import com.dralatec.traceback.attribution.BroadcastHelper;

import org.json.JSONObject;

/**
 * Posts local events to the receivers registered for them.
 */
public final class LocalEventManager {

    private LocalEventManager() {
    }

    public static void post(Context context, String eventName, JSONObject json, Object... args) {
        BroadcastHelper.broadcastEvent(context, eventName, json, args);
    }
}
