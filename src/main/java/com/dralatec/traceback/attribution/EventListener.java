package com.dralatec.traceback.attribution;

import org.json.JSONObject;

/**
 * Receives each event that {@link EventTracker} queues.
 */
interface EventListener {
    void onEventReceived(JSONObject event);
}
