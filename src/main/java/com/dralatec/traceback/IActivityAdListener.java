package com.dralatec.traceback;

/**
 * Receives the events of an ad shown in an activity.
 */
public interface IActivityAdListener extends IAdListener<Object, Object> {
}
