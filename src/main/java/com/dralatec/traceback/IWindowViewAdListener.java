package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in a window's view.
 */
public interface IWindowViewAdListener extends IAdListener<Object, Object> {
}
