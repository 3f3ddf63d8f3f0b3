package com.dralatec.keeva;

/**
 * Settings of the key-value store.
 */
public final class KeevaConfig {

    /**
     * Whether the store writes debug lines.
     */
    public static boolean logDebug = false;

    private KeevaConfig() {
    }
}
