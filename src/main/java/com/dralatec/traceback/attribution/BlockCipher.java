/*
 * Encrypts or decrypts one block held as two 32-bit halves, runs the given number of rounds and
 * writes the two output halves to res[0] and res[1]; key needs at least rounds plus two words, and
 * each sbox row needs 256 entries.
 */
package com.dralatec.traceback.attribution;

// Runs the Feistel rounds over one block given as two halves; the key
// schedule is reversed for the duration of a decryption.
public final class BlockCipher {
    public static void transformBlock(int s, int t,
                                      boolean encrypting,
                                      int rounds,
                                      int[] key,
                                      int[][] sbox,
                                      int[] res) {

        int a = s, b = t, c, d, i;

        if (!encrypting) {
            reverseArray(key);
        }

        for (i = 0; i < rounds; i++)
        {
            c = key[i] ^ a;
            d = b;
            b = c;

            // Round function: the four bytes of c, high to low, index the four tables, and the
            // lookups are combined as add, xor, add with int wraparound.
            d ^= ((sbox[0][(c >>> 24)]
                    + sbox[1][((c >>> 16) & 0xff)])
                    ^ sbox[2][((c >>> 8) & 0xff)])
                    + sbox[3][(c & 0xff)];

            a = d;
        }

        d = key[key.length-2] ^ a;
        c = key[key.length-1] ^ b;

        if (!encrypting) {
            reverseArray(key);
        }

        res[0] = c;
        res[1] = d;
    }

    private static void reverseArray(int[] array)
    {
        for (int i = 0; i < array.length /2; i++)
        {
            int temp;

            temp = array[i];
            array[i] = array[array.length - i -1];
            array[array.length - i -1] = temp;
        }
    }
}
