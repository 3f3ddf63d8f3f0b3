/*
 * Runs JavaScript in a hidden WebView and routes each script's result back to a Java callback. The
 * constructor posts WebView creation to the main looper, so webView stays null until that runs.
 * callJavascript formats a call, and JsCallRunnable files the callback under a fresh ID in
 * callbacks before loading the script. The page later reports through ResultInterface, and
 * ResultDispatchRunnable removes and invokes the matching callback. All of this runs through
 * runOnMainThread, and destroy tears the view down the same way.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.Charset;
import java.util.HashMap;

public final class JsBridge {

	/**
	 * Keyed by per-call UUID; only touched from runnables passed through runOnMainThread, so
	 * access stays on the main thread.
	 */
	HashMap<String, JsCallback> callbacks = new HashMap<String, JsCallback>();

	private Handler mainHandler;
	WebView webView;
	/**
	 * Set when WebView construction throws; JsCallRunnable appends it to the error it reports
	 * while webView is null.
	 */
	String lastError;

	public JsBridge(final Context context) {
		// Paired with the synchronized getHandler so other threads see the handler this assigns.
		synchronized (this) {
			mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new SafeRunnable() {
				@Override
				public final void safeRun() {
					webView = createWebView(context);
				}
			});
		}
	}

	/**
	 * Returns null on failure; the view is configured before the interface is added and the page
	 * is loaded.
	 */
	private WebView createWebView(Context context) {
		WebView webView;
		try {
			webView = new WebView(context);
		} catch(Exception e) {
			// The message is the exception class name, a separator and the localized message.
			lastError = e.getClass().getName();
			lastError += decodeString(2, '\ue359', 0).intern();
			lastError += e.getLocalizedMessage();
			return null;
		}
		// The view is never attached or drawn; it only hosts script execution.
		webView.setWillNotDraw(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName(decodeString(5, '\u7f2b', 2).intern());

		webView.setWebChromeClient(new WebChromeClient() {

			private char[] consoleChars = {};
			private boolean decodeFromBytes = true;
			private boolean decodeFromChars = true;
			private int charShift = 56;

			// Both console overloads feed logMessage so page console output reaches the debug log.
			@Override
			public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
				logMessage("", sourceID, lineNumber, message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

			@Override
			public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// The level and a separator are prefixed to the message.
				logMessage(new StringBuilder().append(consoleMessage.messageLevel()).append(decodeText("", null, null, 127).intern()).toString(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

			private void logMessage(String level, String sourceID, int lineNumber, String message) {
				LogUtils.LogDebug(decodeText("", null, null, 127).intern(), new StringBuilder().append(level).append(message).append(decodeText("", null, null, 127).intern()).append(lineNumber).append(decodeText("", null, null, 127).intern()).append(sourceID).toString());
			}

			// Decodes an obfuscated string, reading the source from bytes, indices or chars
			private String decodeText(String bytesSource, int[] indices, String charsSource, int offset) {
				char[] sourceChars = charsSource != null ? charsSource.toCharArray() : null;
				byte[] sourceBytes = bytesSource != null ? bytesSource.getBytes(Charset.forName("ISO-8859-1")) : null;
				char[] table = consoleChars;
				int shift = charShift;
				if (decodeFromBytes) {
					int length = sourceBytes.length;
					char[] chars = new char[length];
					for (int i = 0; i < length; i++) {
						chars[i] = (char) (table[sourceBytes[length - 1 - i] + offset] - shift);
					}
					return new String(chars);
				}
				if (!decodeFromChars) {
					int length = indices.length;
					char[] chars = new char[length];
					for (int i = 0; i < length; i++) {
						chars[i] = (char) (table[indices[length - 1 - i] - offset] - shift);
					}
					return new String(chars);
				}
				int length = sourceChars.length;
				char[] chars = new char[length];
				for (int i = 0; i < length; i++) {
					chars[i] = (char) (table[sourceChars[length - 1 - i] - offset] - shift);
				}
				return new String(chars);
			}
		});
		// JsCallRunnable's wrapper names the object with the same decodeString arguments, so
		// wrapped scripts can reach returnResultToJava.
		webView.addJavascriptInterface(new ResultInterface(this), decodeString(13, '\ue788', 7).intern());
		webView.loadUrl(decodeString(11, '\0', 20).intern());

		return webView;
	}

	/**
	 * Runs inline only on the main thread once the view exists; otherwise posts, and FIFO ordering
	 * puts it after the pending creation.
	 */
	final void runOnMainThread(Runnable r) {
		Handler handler = getHandler();
		if (handler != null) {
			// Until the posted web view creation has run, the runnable is posted after it.
			if (webView != null && Thread.currentThread() == Looper.getMainLooper().getThread()) {
				r.run();
			}
			else
			{
				handler.post(r);
			}
		}
	}

	/**
	 * Formatting happens on the caller's thread; only loading the script moves to the main thread.
	 */
	final void callJavascript(JsCallback callback, String scriptName, Object ... args) {
		String script = ScriptFormatter.format(scriptName, args);
		runOnMainThread(new JsCallRunnable(this, script, callback));
	}

	private synchronized Handler getHandler() {
		return mainHandler;
	}

	/**
	 * After this runs webView is null, so later calls take JsCallRunnable's error path.
	 */
	public final void destroy() {
		runOnMainThread(new SafeRunnable() {

			private long charsKey = -2442984292001613127L;
			private char[] charsTable = {};

			@Override
			public final void safeRun() {
				if (webView != null) {
					webView.removeJavascriptInterface(decodeChars(13, '\0', 0).intern());
					webView.loadUrl(decodeChars(11, '\u167d', 13).intern());
					webView.stopLoading();
					// freeMemory is only called below KitKat.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						webView.freeMemory();
					}
					webView.clearHistory();
					webView.removeAllViews();
					webView.destroyDrawingCache();
					webView.destroy();

					webView = null;
				}
			}

			// Each output char is the table char at offset plus i, XORed with i times charsKey and
			// with key.
			private String decodeChars(int length, char key, int offset) {
				char[] chars = new char[length];
				for (int i = 0; i < length; ++i) {
					chars[i] = (char) (charsTable[offset + i] ^ i * charsKey ^ key);
				}
				return new String(chars);
			}
		});
	}

	private static long xorKey = -5545127571459762474L;

	private static char[] encodedChars = {

	};

	/**
	 * Builds length chars from encodedChars starting at key2, each XORed with i times xorKey and
	 * with key1.
	 */
	static String decodeString(int length, char key1, int key2) {
		char[] chars = new char[length];
		for (int i = 0; i < length; ++i) {
			char calc = encodedChars[key2 + i];
			chars[i] = (char)(calc ^ i * xorKey ^ key1);
		}
		return new String(chars);
	}

	static final class ScriptFormatter {

		/**
		 * Arguments are joined with a separator, null becoming the literal null; the pattern then
		 * receives the script name and the joined list.
		 */
		static String format(String scriptName, Object... args) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append(decodeString(2, '\ua79c', 0).intern());

				sb.append(args[i] != null ? formatArg(args[i]) : "null");
			}

			return String.format(decodeString(6, '\u09d8', 2).intern(), scriptName, sb);
		}

		private static String formatArg(Object a) {
			String result = "";

			// Strings get four character replacements before being wrapped by a format pattern.
			if (a instanceof String) {
				String s = (String) a;
				s = s
						.replace(decodeString(1, '\0', 8).intern(), decodeString(2, '\u6f44', 9).intern())
						.replace(decodeString(1, '\ub586', 11).intern(), decodeString(2, '\0', 12).intern())
						.replace(decodeString(1, '\0', 14).intern(), decodeString(2, '\u9d94', 15).intern())
						.replace(decodeString(1, '\u5394', 17).intern(), decodeString(2, '\0', 18).intern());

				result = String.format(decodeString(4, '\u0439', 20).intern(), s);
			} else {
				// Non-strings are kept only when their toString parses as a double: Integer 42
				// yields "42", while Boolean true throws and yields an empty slot.
				try {
					Double.parseDouble(a.toString());
					result = a.toString();
				} catch (NumberFormatException e) {
					// not a number: the argument is left out
				}
			}

			return result;
		}

		private static long keyLong = 5420357659595356906L;

		private static char[] keyChars = {

		};

		/**
		 * Same XOR scheme as the outer decodeString, over keyChars and keyLong.
		 */
		private static String decodeString(int length, char key1, int key2) {
			char[] chars = new char[length];
			for (int i = 0; i < length; ++i) {
				char calc = keyChars[key2 + i];
				chars[i] = (char)(calc ^ i * keyLong ^ key1);
			}
			return new String(chars);
		}
	}
}
