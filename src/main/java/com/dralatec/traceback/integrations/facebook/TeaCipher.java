/*
 * Runs a 16-round Feistel cipher over four 16-bit chars, treated as two 32-bit halves, with an
 * 18-entry key: entries 0 to 15 feed the rounds, and 16 and 17 are XORed in at the end. Decryption
 * uses the same code with the key reversed in place and reversed back afterwards. The round
 * function mixes four table lookups from CipherTables.instance.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.attribution.CipherTables;

public final class TeaCipher {
    /**
     * Feistel-style cipher operating on a block of four 16-bit chars.
     */
    public static int[] encryptBlock(char[] input, int[] key, boolean encrypt) {
        // Packs chars 0 and 1 into one int, high then low; a char is never negative, so {0x0001,
        // 0x0002} becomes 0x00010002.
        int r0 = input[0] << 16;
        int r1 = input[1];
        r1 += r0;
        r0 = input[2] << 16;
        int r2 = input[3];
        r2 += r0;

        if (!encrypt) {
            reverseInts(key);
        }

        for (int i = 0; i < 16; i++) {
            int r = key[i];
            r1 = r1 ^ r;
            int n1 = r2 ^ roundFunction(r1);
            r2 = r1;
            r1 = n1;
        }

        r0 = key[16] ^ r1;
        r1 = r2 ^ key[17];

        int result0 = r1;
        int result1 = r0;

        input[0] = (char) (r1 >>> 16);
        input[1] = (char) r1;
        input[2] = (char) (r0 >>> 16);
        input[3] = (char) r0;

        if (!encrypt) {
            reverseInts(key);
        }

        return new int[]{result0, result1};
    }

    private static void reverseInts(int[] ints) {
        for (int i = 0; i < ints.length / 2; i++) {
            int temp = ints[i];
            ints[i] = ints[ints.length - i - 1];
            ints[ints.length - i - 1] = temp;
        }
    }

    private static int roundFunction(int v) {
        CipherTables c = CipherTables.instance;
        // Each byte of v, high to low, indexes its own table; the lookups are added, XORed, then
        // added.
        int s0 = c.tables[0][v >>> 24];
        int s1 = c.tables[1][(v >>> 16) & 255];
        int s2 = c.tables[2][(v >>> 8) & 255];
        int s3 = c.tables[3][v & 255];
        int mixed = s0 + s1;

        mixed = mixed ^ s2;
        mixed = mixed + s3;
        return mixed;
    }
}
