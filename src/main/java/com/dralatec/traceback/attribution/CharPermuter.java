/*
 * Reorders a char array under a bit mask: up to four chars whose mask bit is set go to slots 0–3,
 * and the rest fill slots from index 4 on.
 */
package com.dralatec.traceback.attribution;

public final class CharPermuter {
    public static char[] permute(long mask, char[] s) {
        char[] newString = new char[s.length];
        int front = 0, back = 4;
        for (int i = 0; i < s.length; i++) {

            // A char goes to the front when its bit is set and a front slot is still free, or when
            // the back is full; with fewer than five chars, every char goes to the front.
            if ((mask >>> i & 1) == 1 && front < 4 ||
                    back >= newString.length) {
                newString[front] = s[i];
                front++;
            } else {
                newString[back] = s[i];
                back++;
            }
        }
        return newString;
    }
}
