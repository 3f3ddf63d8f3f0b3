/*
 * Pairs a raw JSON string with an event code and label. The string is parsed again on every
 * getJsonObject call, so each call returns a fresh object.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventPayload {
    public final static class EventMeta {

        private int code;
        private String label;

        public EventMeta(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Get event ID
         *
         * @return int event ID
         */
        public int getCode() {
            return code;
        }

        /**
         * Get event's String Label
         *
         * @return String event Label
         */
        public String getLabel() {
            return label;
        }
        }

    private String json;
    private EventMeta meta;

    /**
     * Builds the meta object at construction; the payload and its meta have no setters.
     */
    public EventPayload(String json, int eventId, String eventLabel) {
        this.json = json;
        this.meta = new EventMeta(eventId, eventLabel);
    }

    public final String getJson() { return json; }

    public final JSONObject getJsonObject() throws JSONException {
        // A null or empty string yields an empty object rather than a JSONException; malformed
        // text still throws.
        return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
    }

    public final EventMeta getMeta() {
        return meta;
    }
}
