package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Adds data to an event before it is sent.
 */
public interface ConnectorEventExpander {

    /**
     * @return the data to merge into the event's data, or null.
     */
    JSONObject getDataToExpand(String field, JSONObject data);
}
