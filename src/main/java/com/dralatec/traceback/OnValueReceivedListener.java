package com.dralatec.traceback;

/**
 * Receives a value fetched for an action.
 */
public interface OnValueReceivedListener {

    void onValueReceived(String action, String value);
}
