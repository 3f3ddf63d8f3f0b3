package com.dralatec.traceback;

import java.io.UnsupportedEncodingException;

/**
 * Tells whether a field is the one searched for.
 */
public interface ObjectFieldChecker {

    boolean check(ObjectField field) throws UnsupportedEncodingException;
}
