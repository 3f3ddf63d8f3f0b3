package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

public interface ResultListener {
    void onItem(EventPayload eventPayload, String s);

    void onDone(EventPayload eventPayload) throws UnsupportedEncodingException;
}
