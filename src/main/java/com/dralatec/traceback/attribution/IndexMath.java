/*
 * Integer helpers for a grid of width b: divide and remainder give row and column, multiplyAdd
 * rebuilds an index, wrapIndex steps back cyclically (0 with width 5 gives 4).
 */
package com.dralatec.traceback.attribution;

public final class IndexMath {
    public static int divide(int a, int b) {
        return a / b;
    }

    public static int remainder(int a, int b) {
        return a % b;
    }

    public static int multiplyAdd(int a, int b, int c) {
        return (a * c) + b;
    }

    public static int wrapIndex(int a, int b) {
        return ((a + b) - 1) % b;
    }
}
