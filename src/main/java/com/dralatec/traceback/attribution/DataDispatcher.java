/*
 * Contract for sources that deliver attribution data to an AttributionCallback, given a Context.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

public interface DataDispatcher {
    void dispatch(Context context, AttributionCallback callback);
}
