/*
 * Hands Adjust attribution data to an AttributionCallback when run as a SafeRunnable. safeRun
 * passes three things: a provider name built by the private decode helper, the attribution's
 * fields turned into a map by AttributionFetcher.toFieldMap, and the ADID read through
 * AttributionFetcher.getAdid. The ADID is read when the task runs, not when it is built.
 */
package com.dralatec.traceback.attribution;

import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.SafeRunnable;

/**
 * Delivers Adjust attribution data and the ADID to an {@link AttributionCallback}.
 */
class AttributionCallbackTask extends SafeRunnable {

	private static final int CIPHER_KEY = -260957597;

	/**
	 * The constructor stores both references as given, so the task reads the attribution object as
	 * it stands when safeRun executes.
	 */
	private AttributionCallback callback;
	private AdjustAttribution attribution;

	AttributionCallbackTask(AttributionCallback callback, AdjustAttribution attribution) {
		this.callback = callback;
		this.attribution = attribution;
	}

	@Override
	public final void safeRun() throws Exception {
		this.callback.onResult(decode("", 0, "\0\0\0\0", "", '\u457e').intern(),
                AttributionFetcher.toFieldMap(this.attribution), AttributionFetcher.getAdid());
	}

	/**
	 * Each output char comes from advancing state and counter with Scrambler.mixBlock for index i,
	 * then XORing the data char with a state slot chosen by (i + 3) % 4 and with CIPHER_KEY, so
	 * the result has the same length as data.
	 */
	private static String decode(String key, int offset, String seed, String data, char mask) {
		char[] dataChars = data != null ? data.toCharArray() : null;
		char[] seedChars = seed != null ? seed.toCharArray() : null;
		char[] state = (key != null ? key.toCharArray() : null).clone();
		char[] counter = seedChars.clone();
		state[0] ^= mask;
		counter[2] += (char) offset;
		int length = dataChars.length;
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			Scrambler.mixBlock(state, counter, i);
			result[i] = (char) ((long) (dataChars[i] ^ state[(i + 3) % 4]) ^ CIPHER_KEY);
		}
		return new String(result);
	}
}
