/*
 * Registers a receiver with the local broadcaster and sends an event through BroadcastHelper. The
 * test then checks that delivery is held until start(), and that the event then carries its JSON
 * as a string extra.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's local events: one broadcast before the SDK starts waits, and reaches its receiver with its data
 * once the start has run.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBroadcasterTest {

    @Test
    public void eventsSentBeforeTheStartArriveAfterIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        LocalBroadcaster.getInstance(context).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The payload arrives as the JSON's string form under EXTRA_JSON_KEY.
                received.add(intent.getStringExtra(StringTable.EXTRA_JSON_KEY));
            }
        }, new IntentFilter("ad_event"));

        BroadcastHelper.broadcastEvent(context, "ad_event", new JSONObject().put("n", 1));
        // Robolectric's main looper runs posted work only when idled. Idling here gives an early
        // delivery its chance, so the empty list shows the event was held.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.size());

        // start() releases what was sent before it, and the idle that follows lets the delivery
        // run.
        LocalBroadcaster.getInstance(context).start();
        shadowOf(Looper.getMainLooper()).idle();
        // The held event arrives exactly once, with its JSONObject serialized compactly.
        assertEquals(List.of("{\"n\":1}"), received);
    }
}
