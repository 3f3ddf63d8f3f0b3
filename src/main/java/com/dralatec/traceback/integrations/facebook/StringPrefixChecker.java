/*
 * Accepts an object field when its declared type is String, its value is non-null and it starts
 * with a prefix that decodeChars builds from the static table. Whether the prefix comes from table
 * offset 60 or 127 depends on the parity of the shared counters, so repeated calls may test
 * against different prefixes. decodeChars reads its input in reverse, looks each element up in
 * table at a shifted index and subtracts limit from the value found. flagA and flagB choose
 * whether that input comes from the encoded bytes, the text characters or the codes array.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.io.UnsupportedEncodingException;

final class StringPrefixChecker implements ObjectFieldChecker {
    private AudienceNetworkIntegration owner;
    /**
     * table holds the looked-up values, and limit is subtracted from each one to give the output
     * char.
     */
    private static char[] table = {};
    /**
     * flagA selects the byte path in decodeChars; when it is false, flagB chooses text characters
     * over the codes array.
     */
    private static boolean flagA = true;
    private static int limit = 200;
    private static int seedA = 0;
    private static int seedB = 1;
    private static boolean flagB = true;

    StringPrefixChecker(AudienceNetworkIntegration owner) {
        this.owner = owner;
    }

    @Override
    public final boolean check(ObjectField field) throws UnsupportedEncodingException {
        // The labelled switch lets each failing test jump straight to the shared return false at
        // the end of the method.
        fieldCheck: switch (field.getField().getType().equals(String.class) ? 1 : 0) {
            case 1:
                {
                    int i = seedB + 25;
                    seedA = i % 128;
                    if (i % 2 != 0) {
                    }
                    // A null value skips the prefix tests and is rejected.
                    if (field.getValue() != null) {
                        int i2 = seedA + 65;
                        seedB = i2 % 128;
                        // An even counter tests the prefix decoded at offset 60, and an odd one
                        // tests the prefix at offset 127; either match returns true.
                        switch (i2 % 2 == 0 ? 1 : 0) {
                            case 1:
                                switch (((String) field.getValue()).startsWith(decodeChars(60, null, null, "").intern()) ? 1 : 0) {
                                    case 0:
                                        break fieldCheck;
                                    default:
                                        return true;
                                }
                            default:
                                if (((String) field.getValue()).startsWith(decodeChars(127, null, null, "").intern())) {
                                    break;
                                }
                                break fieldCheck;
                        }
                        return true;
                    }
                    break;
                }
            default:
                break;
        }
        int i3 = seedA + 55;
        seedB = i3 % 128;
        if (i3 % 2 == 0) {
        }
        return false;
    }

    // Decodes an obfuscated string constant through the lookup table.
    private static String decodeChars(int offset, int[] codes, String text, String encoded) throws UnsupportedEncodingException {
        int index = 0;
        Object bytesObj;
        // When encoded is null, bytes stays null, so only the text and codes paths can run without
        // it.
        if (encoded != null) {
            bytesObj = encoded.getBytes("");
            int i3 = seedB + 49;
            seedA = i3 % 128;
            switch (i3 % 2 != 0 ? 44 : 71) {
                default:
                    break;
            }
        } else {
            bytesObj = encoded;
        }
        byte[] bytes = (byte[]) bytesObj;
        Object textObj;
        // text is converted only when it is present; only the flagB branch reads the converted
        // chars.
        switch (text != null ? 1 : 0) {
            case 0:
                textObj = text;
                break;
            default:
                textObj = text.toCharArray();
                break;
        }
        char[] textChars = (char[]) textObj;
        char[] alphabet = table;
        int base = limit;
        String result;
        if (flagA) {
            int i4 = seedB + 15;
            seedA = i4 % 128;
            int length;
            char[] out;
            int pos;
            if (i4 % 2 != 0) {
                length = bytes.length;
                out = new char[length];
                pos = 1;
            } else {
                length = bytes.length;
                out = new char[length];
                pos = 0;
            }
            int i6 = seedA + 43;
            seedB = i6 % 128;
            if (i6 % 2 == 0) {
            }
            for (; pos < length; pos++) {
                // Bytes are read from the end, so output char pos comes from bytes[length - 1 -
                // pos]; with length 3, pos 0 reads bytes[2]. Bytes are signed, so a byte of -5
                // with offset 60 looks up table[55], and limit (200) is subtracted from that
                // entry.
                out[pos] = (char) (alphabet[bytes[length - 1 - pos] + offset] - base);
            }
            result = new String(out);
            int i7 = seedB + 77;
            seedA = i7 % 128;
            if (i7 % 2 != 0) {
            }
        } else {
            textDecode: switch (flagB ? 84 : 91) {
                case 84:
                    {
                        int length = textChars.length;
                        char[] out = new char[length];
                        for (; index < length; index++) {
                            int i4 = seedB + 85;
                            seedA = i4 % 128;
                            if (i4 % 2 != 0) {
                            }
                            // On this path the offset is subtracted instead of added: a char of 65
                            // with offset 60 looks up table[5], again taken in reverse order.
                            out[index] = (char) (alphabet[textChars[length - 1 - index] - offset] - base);
                        }
                        result = new String(out);
                        break;
                    }
                default:
                    {
                        int length = codes.length;
                        char[] out = new char[length];
                        int pos = 0;
                        while (true) {
                            switch (pos < length ? 0 : 1) {
                                case 1:
                                    result = new String(out);
                                    break textDecode;
                                default:
                                    // The codes array is handled the same way as the text chars,
                                    // last element first, with the offset subtracted before the
                                    // table lookup.
                                    out[pos] = (char) (alphabet[codes[length - 1 - pos] - offset] - base);
                                    pos++;
                                    continue;
                            }
                        }
                    }
            }
        }
        return result;
    }
}
