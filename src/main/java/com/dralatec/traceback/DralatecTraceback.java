package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.attribution.TracebackImpl;

/**
 * The SDK's public start: the game starts it with its app key and asks it for the device's id.
 */
public final class DralatecTraceback {

    private static TracebackImpl traceback;

    private DralatecTraceback() {
    }

    private static synchronized TracebackImpl getTraceback() {
        if (traceback == null) {
            traceback = new TracebackImpl();
        }
        return traceback;
    }

    /**
     * Starts the SDK.
     *
     * @param context    the game's activity, or its application.
     * @param appKey     the game's app key.
     * @param debug      whether the SDK logs for debugging.
     * @param sessionTag a tag for the session, or null.
     */
    public static void start(Context context, String appKey, boolean debug, String sessionTag) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        getTraceback().start((Application) context.getApplicationContext(), debug, activity, appKey, sessionTag);
    }

    public static void start(Context context, String appKey) {
        start(context, appKey, false, null);
    }

    /**
     * Asks for the device's unique id; the callback gets it on the main thread.
     */
    public static void getUniqueId(Context context, UidReadyCallback callback) {
        getTraceback().requestUid(context, callback);
    }
}
