/*
 * Seeds ANDROID_ID, asks the public entry point for the unique id, and waits for the callback to
 * report both the value and the thread it ran on.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.UidReadyCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device id asked for through the SDK's public start reaches the game's callback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TracebackImplTest {

    @Test
    public void uniqueIdReachesTheCallbackOnTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The uid the callback must deliver is this seeded ANDROID_ID value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // AtomicReferences let the anonymous callback, which may run on another thread, hand its
        // value and thread back to the test.
        final AtomicReference<String> uid = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();

        DralatecTraceback.getUniqueId(context, new UidReadyCallback() {
            @Override
            public void onUidReady(String value) {
                thread.set(Thread.currentThread());
                uid.set(value);
            }
        });
        // Polls up to 500 times at 10 ms, about 5 s, and stops once a uid arrives. Each round
        // idles the main looper, because work posted there runs only when Robolectric idles it.
        for (int i = 0; i < 500 && uid.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("device-7", uid.get());
        // The callback's thread must be the main looper's own thread.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
    }
}
