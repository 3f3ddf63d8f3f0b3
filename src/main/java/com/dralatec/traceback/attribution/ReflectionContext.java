package com.dralatec.traceback.attribution;

/**
 * Holds the reflection helper that {@link SingularAttribution} finds fields with.
 */
final class ReflectionContext {
    private final ListenerReflector tracker = new ListenerReflector();

    final ListenerReflector getTracker() {
        return tracker;
    }
}
