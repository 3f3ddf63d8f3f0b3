/*
 * Reports an EventPayload's outcome: onError carries a message, while onDone may throw
 * UnsupportedEncodingException.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

public interface ResultListener {
    void onError(EventPayload eventPayload, String message);

    void onDone(EventPayload eventPayload) throws UnsupportedEncodingException;
}
