/*
 * JsonRecord equality follows only the request id of its payload. Three records go into a HashSet,
 * and the two that share request-1 collapse into one entry although their JSON differs.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRecordTest {

    @Test
    public void recordsWithOneRequestIdAreOneSetEntry() throws Exception {
        Set<JsonRecord> records = new HashSet<>();
        records.add(new JsonRecord(new RequestPayload(new JSONObject().put("n", 1), false, "request-1")));
        records.add(new JsonRecord(new RequestPayload(new JSONObject().put("n", 2), false, "request-1")));
        records.add(new JsonRecord(new RequestPayload(new JSONObject().put("n", 1), false, "request-2")));

        // The two entries are request-1, kept once despite n=1 and n=2, and request-2, whose JSON
        // matches the first record's.
        assertEquals(2, records.size());
    }
}
