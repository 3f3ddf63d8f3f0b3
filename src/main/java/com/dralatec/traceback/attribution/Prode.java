package com.dralatec.traceback.attribution;

/**
 * Tells how the attribution SDKs are reached: in plain mode (this SDK's classes keep their names, so the
 * app's build did not shrink or rename them) they are referred to directly, otherwise by their hidden names.
 */
final class Prode {
    private Prode() {
    }

    static boolean isPlainMode() {
        return Prode.class.getSimpleName().equals("Prode");
    }
}
