package com.dralatec.traceback;

import java.io.UnsupportedEncodingException;

/**
 * Receives the result of a JavaScript function call.
 */
public interface JsCallback {

    void onResult(String result) throws UnsupportedEncodingException;

    void onError(String error) throws UnsupportedEncodingException;
}
