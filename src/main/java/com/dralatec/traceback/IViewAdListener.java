package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in a view.
 */
public interface IViewAdListener extends IAdListener<Object, Object> {
}
