/*
 * Runs the given number of Feistel rounds over two 32-bit halves using key and four s-box tables,
 * XORs in the last two key entries, and stores the halves swapped in resultHolder. For decryption
 * the key is reversed in place and restored afterwards.
 */
package com.dralatec.traceback.integrations.facebook;

public final class XteaDecipher {

    public static void decipherBlock (int v0, int v1, boolean encrypting, int rounds, int[] key, int[][] sbox, int[] resultHolder) {
        int q = 0;

        if (!encrypting) {
            reverseInts(key);
        }

        for (q = 0; q < rounds; q++) {
            int mixed = key[q] ^ v0;
            // Because + binds tighter than ^, this computes ((s0 + s1) ^ s2) + s3.
            v0 = v1 ^ ((sbox[0][mixed>>>24] + sbox[1][(mixed>>>16)&0xFF]^ sbox[2][(mixed>>>8)&0xFF]) + sbox[3][mixed&0xFF]);
            v1 = mixed;
        }

        int result0 = v0 ^ key[key.length-2];
        int result1 = v1 ^ key[key.length-1];

        if (!encrypting) {
            reverseInts(key);
        }

        resultHolder[0] = result1;  // Halves are stored swapped
        resultHolder[1] = result0;
    }

    private static void reverseInts(int[] ints) {
        for (int i = 0; i < ints.length / 2; i++) {
            int temp = ints[i];
            ints[i] = ints[ints.length - i - 1];
            ints[ints.length - i - 1] = temp;
        }
    }
}
