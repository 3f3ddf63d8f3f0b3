/*
 * Defines one unit of work whose execute may throw UnsupportedEncodingException.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;

public interface Task {
    void execute() throws UnsupportedEncodingException;
}
