package com.dralatec.traceback;

/**
 * A JavaScript context in which functions are called.
 */
public interface JsContext {

    void callFunction(JsCallback callback, String function, Object... args);
}
