package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/** Wraps a RequestPayload and exposes its JSON payload. */
public final class JsonRecord implements Comparable {
    private static int charShift = 19;
    private RequestPayload record;

    public JsonRecord(RequestPayload record) {
        this.record = record;
    }

    /** Gets the payload in JSON form. */
    public final synchronized JSONObject getJson() {
        return record.getContent();
    }

    /** Truncates the JSON payload's strings to the given size, if a payload is present. */
    public final synchronized void truncateStrings(int truncateSize) {
        if (this.record.getContent() == null) {
            return;
        }
        JsonHelper.truncateStrings(this.record.getContent(), truncateSize);
    }

    /** Returns the wrapped payload. */
    public final RequestPayload getRecord() {
        return record;
    }

    @Override
    public final int compareTo(Object obj) {
        JsonRecord other = (JsonRecord) obj;
        long first = getJson().optLong(decodeString(2, 134, "", true, 1).intern());
        long otherFirst = other.getJson().optLong(decodeString(2, 134, "", true, 1).intern());
        if (first < otherFirst) {
            return -1;
        }
        if (first == otherFirst) {
            long second = getJson().optInt(decodeString(2, 124, "", true, 2).intern());
            long otherSecond = other.getJson().optInt(decodeString(2, 124, "", true, 2).intern());
            if (second < otherSecond) {
                return -1;
            }
            return second == otherSecond ? 0 : 1;
        }
        return 1;
    }

    /** Returns a string value from the JSON payload. */
    public final String getTitle() {
        return getJson().optString(decodeString(4, 127, "", true, 1).intern());
    }

    /** Returns the subtitle from the JSON payload, or null if absent. */
    public final String getSubtitle() {
        return getJson().optString(decodeString(3, 126, "", true, 1).intern(), null);
    }

    /** Stores the subtitle in the JSON payload; JSON errors are ignored. */
    public final void setSubtitle(String subtitle) {
        try {
            getJson().put(decodeString(3, 126, "", true, 1).intern(), subtitle);
        } catch (JSONException e) {
            return;
        }
    }

    /** Returns the JSON payload as a string. */
    @Override
    public final String toString() {
        return getJson().toString();
    }

    /** Records are equal when their payloads have equal request ids. */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        JsonRecord other = (JsonRecord) obj;
        return this.record.getRequestId().equals(other.record.getRequestId());
    }

    /** Returns the request id's hashcode, so equal records hash alike. */
    @Override
    public final int hashCode() {
        if (record.getRequestId() != null) {
            return record.getRequestId().hashCode();
        }
        return 0;
    }

    private static String decodeString(int offset, int key, String input, boolean reverse, int shiftAmount) {
        char[] rawChars = (input == null ? null : input.toCharArray());
        char[] decoded = new char[offset];

        // First pass: shift each character by the key and the shift constant
        for (int i = 0; i < offset; i++) {
            decoded[i] = (char) (rawChars[i] + key); // add key
            decoded[i] -= charShift; // subtract shift const
        }

        // Optional: rotate left if shiftAmount > 0
        if (shiftAmount > 0) {
            char[] tmp = new char[offset];
            System.arraycopy(decoded, 0, tmp, 0, offset);
            System.arraycopy(tmp, 0, decoded, offset - shiftAmount, shiftAmount);
            System.arraycopy(tmp, shiftAmount, decoded, 0, offset - shiftAmount);
        }

        // Optional: reverse string
        char[] finalChars = reverse ? new char[offset] : decoded;
        if (reverse) {
            for (int i = 0; i < offset; i++) {
                finalChars[i] = decoded[offset - i - 1];
            }
        }

        return new String(finalChars);
    }

}
