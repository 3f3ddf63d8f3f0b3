/*
 * Checks that a throw inside safeRun does not escape run(): a CallbackSafeRunnable hands the very
 * same throwable to onThrowableCaught, and the second case passes as long as run() returns
 * normally.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeRunnableTest {
    @Test
    public void throwInSafeRunIsCaughtAndHandedToOnThrowableCaught() {
        final IllegalStateException thrown = new IllegalStateException("boom");
        // A one-element array lets the anonymous class record the throwable, since captured locals
        // must be effectively final.
        final Throwable[] caught = new Throwable[1];
        new CallbackSafeRunnable() {
            @Override
            public void safeRun() {
                throw thrown;
            }

            @Override
            public void onThrowableCaught(Throwable th) {
                caught[0] = th;
            }
        }.run();
        assertSame(thrown, caught[0]);

        // The default handler logs; the throw still doesn't leave run().
        new SafeRunnable() {
            @Override
            public void safeRun() throws Exception {
                throw new Exception("boom");
            }
        }.run();
    }
}
