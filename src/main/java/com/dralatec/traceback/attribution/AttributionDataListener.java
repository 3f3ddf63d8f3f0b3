package com.dralatec.traceback.attribution;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

final class AttributionDataListener implements AttributionDataHandler {
    private static int sIndexA = 0;
    private static int sIndexB = 1;
    private static char[] sDecodeChars = new char[0];
    private static char sKeyChar = '\u0005';
    private AttributionCallback callback;
    private SingularAttribution owner;

    AttributionDataListener(SingularAttribution owner, AttributionCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final void handle(JSONObject attributionData) {
        int i = sIndexB + 39;
        sIndexA = i % 128;
        if (i % 2 != 0) {
        }
        try {
            SingularAttribution.deliverAttribution(this.owner, JsonHelper.toStringMap(attributionData), this.callback);
        } catch (Throwable th) {
            TraceLogger.logError(decode((byte) 106, 24, "").intern(), decode((byte) 44, 31, "").intern(), th, false);
            return;
        }
        int i2 = sIndexA + 71;
        sIndexB = i2 % 128;
        if (i2 % 2 == 0) {
        }
    }

    // Decodes an obfuscated string constant using a character grid lookup.
    private static String decode(byte shift, int length, String data) {
        char[] chars;
        if (data != null) {
            chars = data.toCharArray();
        } else {
            chars = null;
        }
        char[] table = sDecodeChars;
        char key = sKeyChar;
        char[] result = new char[length];
        if (length % 2 != 0) {
            int i = sIndexA + 61;
            sIndexB = i % 128;
            if (i % 2 == 0) {
            }
            length--;
            result[length] = (char) (chars[length] - shift);
        }
        if (length > 1) {
            for (int index = 0; index < length; index += 2) {
                char c1 = chars[index];
                char c2 = chars[index + 1];
                if (c1 == c2) {
                    result[index] = (char) (c1 - shift);
                    result[index + 1] = (char) (c2 - shift);
                } else {
                    int row1 = IndexMath.divide(c1, key);
                    int col1 = IndexMath.remainder(c1, key);
                    int row2 = IndexMath.divide(c2, key);
                    int col2 = IndexMath.remainder(c2, key);
                    if (col1 == col2) {
                        int prevRow1 = IndexMath.wrapIndex(row1, key);
                        int prevRow2 = IndexMath.wrapIndex(row2, key);
                        result[index] = table[IndexMath.multiplyAdd(prevRow1, col1, key)];
                        result[index + 1] = table[IndexMath.multiplyAdd(prevRow2, col2, key)];
                    } else if (row1 == row2) {
                        int prevCol1 = IndexMath.wrapIndex(col1, key);
                        int prevCol2 = IndexMath.wrapIndex(col2, key);
                        result[index] = table[IndexMath.multiplyAdd(row1, prevCol1, key)];
                        result[index + 1] = table[IndexMath.multiplyAdd(row2, prevCol2, key)];
                    } else {
                        result[index] = table[IndexMath.multiplyAdd(row1, col2, key)];
                        result[index + 1] = table[IndexMath.multiplyAdd(row2, col1, key)];
                        int i = sIndexB + 71;
                        sIndexA = i % 128;
                        if (i % 2 != 0) {
                        }
                    }
                }
            }
        }
        return new String(result);
    }
}
