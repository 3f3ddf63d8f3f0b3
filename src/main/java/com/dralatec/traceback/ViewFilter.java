package com.dralatec.traceback;

/**
 * Chooses the views an ad handler tracks.
 */
public interface ViewFilter {
}
