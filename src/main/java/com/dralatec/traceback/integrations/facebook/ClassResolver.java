/*
 * Tests whether a class from the Facebook ads SDK can be loaded at run time. create picks one of
 * two subclasses: DirectResolver names NativeAdListener.class in code, while ForNameResolver loads
 * a class by a name it decrypts from ints with TeaCipher. checkLoad calls resolveClass, writes
 * debug messages through LogUtils.LogDebug with text built by decodeName, and returns false when
 * resolution throws.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.LogUtils;

abstract class ClassResolver {

    private static int stateCounter = 0;

    private static int stateIndex = 1;

    private static final long keyLong = -5791498455240033548L;

    private static final char[] keyChars = {};

    /**
     * A true argument gives a DirectResolver, false gives a ForNameResolver.
     */
    static ClassResolver create(boolean useDirectReference) {
        int i = stateCounter + 55;
        stateIndex = i % 128;
        if (i % 2 == 0) {
            int trap = 15 / 0;
        }
        if (!useDirectReference) {
            return new ForNameResolver();
        }
        ClassResolver resolver = new DirectResolver();
        int j = stateCounter + 67;
        stateIndex = j % 128;
        return resolver;
    }

    /**
     * Returns the class, or throws when it can't be found.
     */
    abstract Class resolveClass() throws ClassNotFoundException;

    final boolean checkLoad() {
        boolean loaded = true;
        int i = stateIndex + 25;
        stateCounter = i % 128;
        try {
            if (i % 2 != 0) {
                resolveClass();
                LogUtils.LogDebug(decodeName(((char) 0), 4, 0).intern(), decodeName(((char) 6831), 71, 81).intern());
                loaded = false;
            } else {
                resolveClass();
                LogUtils.LogDebug(decodeName(((char) 0), 33, 0).intern(), decodeName(((char) 6831), 35, 33).intern());
            }
        } catch (Throwable e) {
            // Catching Throwable also covers NoClassDefFoundError, which a DirectResolver raises
            // when the class it names is absent at run time, so a missing SDK ends as false
            // instead of a crash.
            LogUtils.LogDebug(decodeName(((char) 0), 33, 0).intern(), decodeName(((char) 62895), 40, 68).intern());
            return false;
        }
        int j = stateCounter + 99;
        stateIndex = j % 128;
        if (j % 2 == 0) {
            int trap = 78 / 0;
        }
        return loaded;
    }

    /**
     * Builds len chars from keyChars starting at index keySel; on the main branch each char is
     * keyChars[keySel + k] XORed with k times keyLong and with offset, then narrowed to 16 bits.
     */
    private static String decodeName(char offset, int len, int keySel) {
        int i = stateIndex + 13;
        stateCounter = i % 128;
        char[] buf = new char[len];
        int k = 0;
        while (k < len) {
            int j = stateCounter + 117;
            stateIndex = j % 128;
            if (j % 2 != 0) {
                buf[k] = (char) (keyChars[keySel + k] ^ k * keyLong ^ offset);
                k++;
            } else {
                buf[k] = (char) (keyChars[keySel >> k] / (k - keyLong) - offset);
                k += 11;
            }
        }
        return new String(buf);
    }

    static final class DirectResolver extends ClassResolver {
        @Override
        final Class resolveClass() {
            return NativeAdListener.class;
        }
    }

    static final class ForNameResolver extends ClassResolver {
        private static int resolveCounter = 0;
        private static int resolveIndex = 1;
        private static final int[] keyInts = {};

        @Override
        final Class resolveClass() throws ClassNotFoundException {
            int i = resolveCounter + 67;
            resolveIndex = i % 128;
            if (i % 2 != 0) {
                // Class.forName throws ClassNotFoundException when no class has the decrypted
                // name; the two branches keep a different number of decrypted chars.
                return Class.forName(decodeString(new int[]{}, 33).intern());
            }
            return Class.forName(decodeString(new int[]{}, 16).intern());
        }

        /**
         * Each pair of ints becomes four 16-bit chars, high half then low half, which
         * TeaCipher.encryptBlock decrypts in place (encrypt is false) into output[2i] to output[2i
         * + 3]; with four ints, i = 0 fills 0 to 3 and i = 2 fills 4 to 7. nums needs an even
         * length, and outLen must be at most twice that length.
         */
        private static String decodeString(int[] nums, int outLen) {
            char[] tmp = new char[4];
            char[] output = new char[nums.length << 1];
            // encryptBlock reverses the key in place while decrypting, so working on a copy leaves
            // the shared static array as it is during the call.
            int[] key = keyInts.clone();
            for (int i = 0; i < nums.length; i += 2) {
                int j = resolveCounter + 93;
                resolveIndex = j % 128;
                tmp[0] = (char) (nums[i] >> 16);
                tmp[1] = (char) nums[i];
                tmp[2] = (char) (nums[i + 1] >> 16);
                tmp[3] = (char) nums[i + 1];
                TeaCipher.encryptBlock(tmp, key, false);
                output[i << 1] = tmp[0];
                output[(i << 1) + 1] = tmp[1];
                output[(i << 1) + 2] = tmp[2];
                output[(i << 1) + 3] = tmp[3];
            }
            String result = new String(output, 0, outLen);
            int k = resolveCounter + 111;
            resolveIndex = k % 128;
            if (k % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return result;
        }
    }
}
