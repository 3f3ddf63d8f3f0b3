package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Configuration object that will be supplied to all of the connectors.
 */
public final class ConnectorConfig  {

    // Encoded character table used by decode()
    private static final char[] ENCODED_CHARS = {'9', '<'};

	private String sessionId;

	/**
	 * Constructor
	 */
	public ConnectorConfig() throws UnsupportedEncodingException {
		this.sessionId = decode(new int[]{}, false, "").intern() +
                UUID.randomUUID().toString().replace(decode(new int[]{}, false, "").intern(), "");
	}

	/**
	 * Getter for the current session ID.
	 * @return current session ID
	 */
	public final String getSessionId() {
        return this.sessionId;
    }

	/**
	 * Setter for the current session ID.
	 * @param sessionId new current session ID
	 * @return this configuration object with an updated session ID
	 */
	public final ConnectorConfig setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    // params: offset into the table, length, shift, rotation
    private static String decode(int[] params, boolean reverse, String flags) throws UnsupportedEncodingException {
        byte[] flagBytes = flags != null ? flags.getBytes("ISO-8859-1") : null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(ENCODED_CHARS, offset, chars, 0, length);
        if (flagBytes != null) {
            char[] unpacked = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (flagBytes[i] == 1) {
                    unpacked[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    unpacked[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = unpacked[i];
            }
            chars = unpacked;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = chars[length - i - 1];
            }
        } else {
            result = chars;
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                result[i] -= shift;
            }
        }
        return new String(result);
    }
}
