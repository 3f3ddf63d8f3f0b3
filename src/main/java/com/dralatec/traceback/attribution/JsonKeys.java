package com.dralatec.traceback.attribution;

/**
 * Keys of the connectors' info and of an event's extra data. Their text is hidden in the SDK; each stands
 * here as its own name.
 */
public final class JsonKeys {
    public static final String CONNECTOR_VERSION = "CONNECTOR_VERSION";
    public static final String SDK_VERSION = "SDK_VERSION";
    public static final String EXTRA_META = "EXTRA_META";
    public static final String EXTRA_CONTEXT = "EXTRA_CONTEXT";

    private JsonKeys() {
    }
}
