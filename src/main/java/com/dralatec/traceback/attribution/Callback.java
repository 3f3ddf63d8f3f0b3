/*
 * Public interface with a single no-argument method, onComplete, for callers to implement.
 */
package com.dralatec.traceback.attribution;

public interface Callback {
    void onComplete();

}
