/*
 * Checks two things about KeyValueStore. Values written under a store name outlive the instance
 * that wrote them. Pattern queries select keys by prefix and honour a row limit.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {
    @Test
    public void putGetRemoveLastAcrossNewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        // The first put goes through a throwaway instance, so the get on the next instance
        // succeeds only if the value was persisted under the store name.
        new KeyValueStore(context, "kv-test", "").put("event:1", "first");

        KeyValueStore store = new KeyValueStore(context, "kv-test", "");
        assertEquals("first", store.get("event:1"));
        store.put("event:1", "second");
        assertEquals("second", store.get("event:1"));
        store.remove("event:1");
        // Read back through yet another instance, so a removal kept only in one instance's memory
        // would not pass.
        assertNull(new KeyValueStore(context, "kv-test", "").get("event:1"));
    }

    @Test
    public void queryMatchesKeysByPatternAndLimit() {
        KeyValueStore store = new KeyValueStore(RuntimeEnvironment.getApplication(), "kv-query", "");
        store.put("event:1", "a");
        store.put("event:2", "b");
        store.put("other:1", "c");

        // event:% matches event:1 and event:2 but not other:1, so the count is 2 and the unlimited
        // map holds the same two keys.
        assertEquals(2, store.count("event:%"));
        assertEquals(2, store.queryMap("event:%").size());
        assertEquals("c", store.queryMap("other:%").get("other:1"));
        // The limit of 1 cuts the two matching keys down to a single entry.
        assertEquals(1, store.queryMapLimited("event:%", 1).size());
    }
}
