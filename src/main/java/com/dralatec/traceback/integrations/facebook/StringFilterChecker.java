/*
 * Accepts an object field only when it is declared as String, holds a non-null value, and that
 * value either contains one stored constant or starts with one of two others. The constants are
 * rebuilt by decodeString during each check from a mask and an offset, with the per-character
 * mixing done by CharMixer and the static key. Two static counters are advanced on each call and
 * on each decode, and their parity steers which branch runs.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

final class StringFilterChecker implements ObjectFieldChecker {
    private AudienceNetworkIntegration owner;
    /**
     * Mixed into every decoded char, but only its low 16 bits survive the cast to char.
     */
    private static long key = 5301875983952751840L;
    /**
     * Shared with decodeString: each call adds a small constant and keeps the result modulo 128,
     * and its parity picks a branch.
     */
    private static int seedA = 0;
    private static int seedB = 1;

    StringFilterChecker(AudienceNetworkIntegration owner) {
        this.owner = owner;
    }

    @Override
    public final boolean check(ObjectField field) {
        // The declared field type decides, not the runtime value; any non-String field falls
        // through to the final return false.
        switch (field.getField().getType().equals(String.class) ? 0 : 1) {
            case 0:
                {
                    int i = seedB + 77;
                    seedA = i % 128;
                    if (i % 2 != 0) {
                        Object value = field.getValue();
                        ((StringFilterChecker) null).superHashCode();
                        if (value == null) {
                            break;
                        }
                    } else {
                        // A null value is rejected here; on the other branch a null value breaks
                        // out to the same final return false.
                        switch (field.getValue() != null ? 1 : 0) {
                            case 1:
                                break;
                            default:
                                return false;
                        }
                    }
                    String str = (String) field.getValue();
                    // A value that contains the first constant is accepted at once, without the
                    // prefix tests.
                    if (!str.contains(decodeString("", "", '\u8f71', "", -1062984574).intern())) {
                        int i2 = seedB + 21;
                        seedA = i2 % 128;
                        if (i2 % 2 != 0) {
                        }
                        // Case 1 means the value starts with the second constant, which accepts
                        // it; otherwise the third constant is tried as a prefix.
                        switch (!str.startsWith(decodeString("", "", '\ud991', "", 35342455).intern()) ? 0 : 1) {
                            case 1:
                                break;
                            default:
                                {
                                    int i3 = seedA + 15;
                                    seedB = i3 % 128;
                                    if (i3 % 2 == 0) {
                                    }
                                    if (str.startsWith(decodeString("", "", '\ubce8', "", -1797178616).intern())) {
                                        break;
                                    }
                                    return false;
                                }
                        }
                    }
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String data, String stateText, char mask, String keyText, int offset) {
        int index = 0;
        int i3 = seedA + 69;
        seedB = i3 % 128;
        Object keyObj;
        switch (i3 % 2 == 0 ? 10 : 42) {
            case 42:
                if (keyText == null) {
                    keyObj = keyText;
                    break;
                }
                keyObj = keyText.toCharArray();
                break;
            default:
                {
                    int length = ((Object[]) null).length;
                    if (keyText != null) {
                        keyObj = keyText.toCharArray();
                        break;
                    }
                    keyObj = keyText;
                    break;
                }
        }
        char[] keyChars = (char[]) keyObj;
        char[] stateChars = (char[]) (stateText != null ? stateText.toCharArray() : stateText);
        Object dataObj;
        switch (data != null ? 55 : 34) {
            case 34:
                dataObj = data;
                break;
            default:
                {
                    int i4 = seedB + 3;
                    seedA = i4 % 128;
                    switch (i4 % 2 != 0 ? 94 : 17) {
                        case 94:
                            {
                                dataObj = data.toCharArray();
                                ((StringFilterChecker) null).superHashCode();
                                break;
                            }
                        default:
                            dataObj = data.toCharArray();
                            break;
                    }
                    break;
                }
        }
        char[] dataChars = (char[]) dataObj;
        char[] keyBlock = keyChars.clone();
        char[] stateBlock = stateChars.clone();
        // The mask is folded into the first key char and the offset into the third state char
        // before any mixing, so different mask/offset pairs give different constants from the same
        // inputs.
        keyBlock[0] ^= mask;
        stateBlock[2] += (char) offset;
        int length = dataChars.length;
        char[] decoded = new char[length];
        // The loop runs once per data char, so an empty data string yields an empty result.
        for (; index < length; index++) {
            int i7 = seedA + 55;
            seedB = i7 % 128;
            if (i7 % 2 == 0) {
            }
            CharMixer.mixBlock(keyBlock, stateBlock, index);
            // CharMixer updates both blocks for this index first; the output char is then the data
            // char XORed with the key-block char at (index + 3) % 4 and with key. For example,
            // index 0 reads keyBlock[3] and index 1 reads keyBlock[0], so the block must hold at
            // least four chars.
            decoded[index] = (char) (dataChars[index] ^ keyBlock[(index + 3) % 4] ^ key);
        }
        return new String(decoded);
    }

    /**
     * Returns Object's hash code for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
