/*
 * Rebroadcasts each event the queue delivers as a local event, under a fixed StringTable name.
 * StartTask attaches it only when the owner's forwardLocalEvents is set.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

class EventForwarder implements EventListener {
    private StartTask task;

    EventForwarder(StartTask startTask) {
        this.task = startTask;
    }

    @Override
    public void onEventReceived(JSONObject event) {
        LocalEventManager.post(this.task.owner.context, StringTable.localEventName, event);
    }
}
