package com.dralatec.traceback.attribution;

import java.util.Map;

/**
 * A callback interface to implement when receiving
 * attribution data from the configured
 * <code>DataDispatcher</code> instance.
 */
public interface AttributionCallback {

	/**
	 * The callback for a result of a {@code DataDispatcher.fetchAttribution} call
	 * from the configured {@code DataDispatcher} instance
	 *
	 * @param attProvider the provider of the attribution data
	 * @param attribution the fetched attribution fields as key-value pairs
     * @param adid The Advertising ID (ADID) reported by the provider,
     *             or {@code null} if it could not be read
	 */
	void onResult(String attProvider, Map<String, String> attribution, String adid);
}
