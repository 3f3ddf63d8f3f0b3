package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

/**
 * Callback interface with a single accept method receiving a {@link ConfigManager}.
 */
public interface ConfigReadyCallback {
    void accept(ConfigManager details) throws UnsupportedEncodingException;
}
