package com.dralatec.traceback;

/**
 * Receives the device's unique id.
 */
public interface UidReadyCallback {

    void onUidReady(String uid);
}
