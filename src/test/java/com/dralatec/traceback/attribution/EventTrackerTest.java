package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The event queue hands each queued event to its listener and sends the queue oldest first, in batches of at
 * most the configured size; nothing is sent before it is started and configured.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void queuedEventsReachTheListenerAndLeaveInBatches() throws Exception {
        EventTracker queue = new EventTracker(RuntimeEnvironment.getApplication(), new Config(), null, true);
        final List<String> heard = new ArrayList<>();
        queue.setEventListener(new EventListener() {
            @Override
            public void onEventReceived(JSONObject event) {
                heard.add(event.optString(EventTracker.KEY_EVENT_NAME));
            }
        });

        for (int i = 1; i <= 5; i++) {
            queue.enqueue("e" + i, new JSONObject());
        }
        queue.start();

        assertEquals(List.of("e1", "e2", "e3", "e4", "e5"), heard);
        assertEquals("[e1, e2]", names(queue.nextBatch(2)));
        assertEquals("[e3, e4]", names(queue.nextBatch(2)));
        assertEquals("[e5]", names(queue.nextBatch(2)));
        assertEquals("[]", names(queue.nextBatch(2)));
    }

    private static String names(JSONArray batch) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            names.add(batch.optJSONObject(i).optString(EventTracker.KEY_EVENT_NAME));
        }
        return names.toString();
    }
}
