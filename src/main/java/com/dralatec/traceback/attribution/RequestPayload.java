/*
 * Holds a JSON body together with a request identifier and emits both as a new JSON object with
 * two keys, whose names come from decodeString.
 */
package com.dralatec.traceback.attribution;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestPayload {

    //region Private members
    private JSONObject content;
    private boolean compressed;
    private String requestId;
    //endregion

    //region Constructors
    RequestPayload(JSONObject content) {
        // Each payload built this way gets a fresh random UUID as its identifier, and compressed
        // starts false.
        this(content, false, UUID.randomUUID().toString());
    }

    RequestPayload(JSONObject content, boolean compressed, String requestId) {
        this.content = content;
        this.compressed = compressed;
        this.requestId = requestId;
    }
    //endregion

    //region Accessors
    //region Public methods
    public final JSONObject toJsonObject() throws JSONException {
        // A new wrapper is built on each call. The content object is placed by reference, so later
        // changes to it show up in the result.
        JSONObject ret = new JSONObject();
        ret.put(decodeString(8, '\u9c38', 0).intern(), this.content);
        ret.put(decodeString(4, '\0', 8).intern(), this.requestId );

        return ret;
    }

    public final JSONObject getContent() {
        return this.content;
    }

    public final String getRequestId() {
        return this.requestId;
    }
    //endregion
    //endregion

    private static long seed = -6838481106971126449L;

    private static char[] table = {};

    // Decodes a string stored in the table at the given offset
    private static String decodeString(int length, char mask, int offset) {
        char[] chars = new char[length];
        int pos = 0;
        for ( ; pos < length ; ){
            // Same char decoding as the transport: the table entry xored with the low 16 bits of
            // pos times this class's seed and with mask.
            chars[pos] = (char) (table[offset + pos] ^ pos * seed ^ mask);
            pos++;
        }
        return new String(chars);
    }
}
