/*
 * Sends one formatted script to the bridge's WebView on the main thread. It registers the caller's
 * callback under a random ID, wraps the script so the page can return its result through the
 * bridge's interface name with that ID, and loads it. If the view does not exist, it reports the
 * bridge's last creation error instead.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

final class JsCallRunnable extends SafeRunnable {
	private JsBridge bridge;
	private JsCallback callback;
	private String script;

	JsCallRunnable(JsBridge bridge, String script, JsCallback callback) {
		super();
		this.bridge = bridge;
		this.script = script;
		this.callback = callback;
	}

	@Override
	public final void safeRun() throws UnsupportedEncodingException {
		// For an empty script nothing is registered and the callback is never called.
		if (!TextUtils.isEmpty(script)) {
			String callbackID = UUID.randomUUID().toString();
			// Stored before loading so a result arriving through ResultInterface finds it.
			bridge.callbacks.put(callbackID, callback);

			if (bridge.webView != null) {
				bridge.webView.loadUrl(new StringBuilder().append(decodeScript("").intern()).append(wrapScript(callbackID, script)).toString());
			}
			else
			{
				callback.onError(new StringBuilder().append(decodeScript("").intern()).append(bridge.lastError).toString());
			}
		}
	}


	/**
	 * The script gets four replacements, then fills a template that takes the interface name, the
	 * ID and a shared string twice each.
	 */
	private static String wrapScript(String callbackID, String script) {
		String preparedScript = script.replace(JsBridge.decodeString(1, '\0', 31).intern(), JsBridge.decodeString(2, '\0', 32).intern())
				.replace(JsBridge.decodeString(1, '\u17ae', 34).intern(), JsBridge.decodeString(2, '\0', 35).intern())
				.replace(JsBridge.decodeString(2, '\u6202', 37).intern(), JsBridge.decodeString(3, '\0', 39).intern())
				.replace(JsBridge.decodeString(1, '\0', 42).intern(), JsBridge.decodeString(3, '\u03fd', 43).intern());

		return String.format(JsBridge.decodeString(126, '\0', 46).intern(),
				JsBridge.decodeString(13, '\ue788', 7).intern(), callbackID, preparedScript, JsBridge.decodeString(22, '\u293c', 172).intern(),
				JsBridge.decodeString(13, '\ue788', 7).intern(), callbackID, JsBridge.decodeString(22, '\u293c', 172).intern());
	}

	private static char keyFirst = 0x106E, keySecond = 0xD1FB, keyThird = 0xFFA3, keyFourth = 0xFD18;

	// Decrypts the string two chars at a time; the first result char holds the length
	private static String decodeScript(String str) {
		char[] chars = str != null ? str.toCharArray() : null;
		char[] temp = new char[chars.length];

		char[] buffer = new char[2];
		for (int i = 0; i < chars.length; i += 2) {
			buffer[0] = chars[i];
			buffer[1] = chars[i + 1];
			StringCipher.decrypt(buffer, keySecond, keyFirst, keyThird, keyFourth);
			temp[i] = buffer[0];
			temp[i + 1] = buffer[1];
		}
		return new String(temp, 1, temp[0]);
	}
}
