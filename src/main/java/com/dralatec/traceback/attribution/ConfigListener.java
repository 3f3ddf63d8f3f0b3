package com.dralatec.traceback.attribution;

/**
 * Told by {@link ConfigManager} when the remote configuration is ready.
 */
interface ConfigListener extends ConfigReadyCallback {
}
