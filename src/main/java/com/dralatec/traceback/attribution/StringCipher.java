/*
 * Decrypts a two-char block in place with a four-char key; no state is kept between calls.
 */
package com.dralatec.traceback.attribution;

public final class StringCipher {
    // TEA-style decryption rounds over two 16-bit halves, in place.
    public static void decrypt(char[] digits, char s0, char s1, char s2, char s3) {
        // Starts at the sum reached after 16 steps: 40503 × 16 = 648048, which wraps to 58224
        // (0xE370). Char arithmetic wraps every step.
        char limit = '\ue370';
        for (int i = 0; i < 16; i++) {
            // The second half is updated first with keys s2 and s3, then the first half with s0
            // and s1. The compound subtraction truncates to 16 bits.
            digits[1] -= digits[0] + limit ^ (digits[0] << 4) + s2 ^ (digits[0] >>> 5) + s3;
            digits[0] -= digits[1] + limit ^ (digits[1] << 4) + s0 ^ (digits[1] >>> 5) + s1;
            limit -= 40503;
        }
    }
}
