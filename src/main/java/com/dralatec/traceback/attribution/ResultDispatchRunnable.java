package com.dralatec.traceback.attribution;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class ResultDispatchRunnable extends SafeRunnable {

	private ResultInterface outer;
	private String key;
	private String result;

	ResultDispatchRunnable(ResultInterface outer, String key, String result) {
		super();
		this.outer = outer;
		this.key = key;
		this.result = result;
	}

	@Override
	public final void safeRun() throws UnsupportedEncodingException {
		JsCallback callback = outer.bridge.callbacks.remove(key);
		if (callback != null) {
			if (result != null && result.startsWith(decodeText((byte) 68, 22, "").intern())) {
				callback.onError(result.substring(decodeText((byte) 68, 22, "").intern().length()));
			}
			else
			{
				callback.onResult(result);
			}
		}
	}

	private static char[] keyChars = {

	};

	private static char keyChar = '\u0005';

	// Decodes the string in pairs of chars using a grid lookup in keyChars
	private static String decodeText(byte decWord1, int length, String encStr) {
		char[] chars = encStr != null ? encStr.toCharArray() : null;
		char[] decChars = keyChars;
		char decWord2 = keyChar;
		char[] decodedStr = new char[length];
		if ((length % 2) != 0) {
			--length;
			decodedStr[length] = (char) (chars[length] - decWord1);
		}

		if (length > 1) {
			for (int i = 0; i < length; i += 2) {
				char c1 = chars[i];
				char c2 = chars[i + 1];
				if (c1 == c2) {
					decodedStr[i] = (char) (c1 - decWord1);
					decodedStr[i + 1] = (char) (c2 - decWord1);
					continue;
				}

				int d1 = IndexMath.divide(c1, decWord2);
				int m1 = IndexMath.remainder(c1, decWord2);
				int d2 = IndexMath.divide(c2, decWord2);
				int m2 = IndexMath.remainder(c2, decWord2);

				if (m1 == m2) {
					d1 = IndexMath.wrapIndex(d1, decWord2);
					d2 = IndexMath.wrapIndex(d2, decWord2);

					int first = IndexMath.multiplyAdd(d1, m1, decWord2);
					int second = IndexMath.multiplyAdd(d2, m2, decWord2);

					decodedStr[i] = decChars[first];
					decodedStr[i + 1] = decChars[second];
				}
				else if (d1 == d2) {
					m1 = IndexMath.wrapIndex(m1, decWord2);
					m2 = IndexMath.wrapIndex(m2, decWord2);

					int first = IndexMath.multiplyAdd(d1, m1, decWord2);
					int second = IndexMath.multiplyAdd(d2, m2, decWord2);

					decodedStr[i] = decChars[first];
					decodedStr[i + 1] = decChars[second];
				} else {
					int first = IndexMath.multiplyAdd(d1, m2, decWord2);
					int second = IndexMath.multiplyAdd(d2, m1, decWord2);

					decodedStr[i] = decChars[first];
					decodedStr[i + 1] = decChars[second];
				}
			}
		}
		return new String(decodedStr);
	}
}
