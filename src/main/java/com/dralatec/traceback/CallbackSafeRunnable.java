package com.dralatec.traceback;

/**
 * A safe runnable handed to a connector's callback queue (see onCallbackReceived).
 */
public abstract class CallbackSafeRunnable extends SafeRunnable {
}
