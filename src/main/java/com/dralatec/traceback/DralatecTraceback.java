package com.dralatec.traceback;

public final class DralatecTraceback {
}
