/*
 * Does the same three steps as ConfigCallback, then flushes the event queue. StartTask registers
 * it through addListener, while ConfigCallback is passed to fetchAndNotify.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

final class ConfigCallbackWithFlush implements ConfigListener {
    private StartTask task;

    ConfigCallbackWithFlush(StartTask startTask) {
        this.task = startTask;
    }

    @Override
    public final void accept(ConfigManager configManager) throws UnsupportedEncodingException {
        WebViewHelper.setConfig(configManager.buildSettings());
        this.task.owner.configHolder.setConfig(configManager.getConfig());
        this.task.owner.eventQueue.configure(configManager.resolveEndpoint(this.task.owner.environment));
        // The flush comes after configure, so events still queued go out to the endpoint that was
        // just resolved.
        this.task.owner.eventQueue.flush();
    }
}
