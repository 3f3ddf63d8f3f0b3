/*
 * Receives results from page scripts and hands them to the main thread for dispatch.
 */
package com.dralatec.traceback.attribution;

import android.webkit.JavascriptInterface;

final class ResultInterface {

	final JsBridge bridge;

	ResultInterface(JsBridge bridge) {
		this.bridge = bridge;
	}

	/**
	 * WebView calls this off the main thread, so dispatch is posted to where callbacks is touched.
	 */
	@JavascriptInterface
	public final void returnResultToJava(final String key, final String value) {
		bridge.runOnMainThread(new ResultDispatchRunnable(this, key, value));
	}
}
