package com.dralatec.traceback.attribution;

/**
 * The failure of the string-hiding machinery: its keys and tables are not part of this tree.
 */
public final class HiddenData {
    private HiddenData() {
    }

    public static IllegalStateException missing() {
        return new IllegalStateException("hidden strings: the SDK's key tables are not part of this tree");
    }
}
