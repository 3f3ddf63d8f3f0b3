/*
 * Pins down IntMath's integer results on small worked inputs.
 */
package com.dralatec.traceback.integrations.facebook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntMathTest {

    @Test
    public void arithmetic() {
        // 7 / 2 truncates to 3, leaving a remainder of 1.
        assertEquals(3, IntMath.divide(7, 2));
        assertEquals(1, IntMath.remainder(7, 2));
        assertEquals(23, IntMath.multiplyAdd(5, 3, 4));
    }

    @Test
    public void wrapIndexStepsBackAndWrapsToTheEnd() {
        // For size 5, index 3 steps back to 2 and index 0 wraps round to the last index, 4.
        assertEquals(2, IntMath.wrapIndex(3, 5));
        assertEquals(4, IntMath.wrapIndex(0, 5));
    }
}
