/*
 * Small integer helpers using Java's truncating division and remainder.
 */
package com.dralatec.traceback.integrations.facebook;

/**
 * Tiny arithmetic helpers.
 */
public final class IntMath {
    public static int divide(int value, int divisor) {
        return value / divisor;
    }

    public static int remainder(int value, int divisor) {
        return value % divisor;
    }

    public static int multiplyAdd(int base, int addend, int factor) {
        return base * factor + addend;
    }

    /**
     * Steps back one place with wrap-around: index 0, size 4 gives 3, and index 2 gives 1.
     */
    public static int wrapIndex(int index, int size) {
        return (index + size - 1) % size;
    }
}
