/*
 * Initializes one connector when run on the agent's connector handler, where loadConnectors posts
 * it, and logs the connector's display name afterwards. onThrowableCaught reports a failure to
 * both TraceLogger and the external error log, naming the connector.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class ConnectorInitTask extends SafeRunnable {
    private static long hashKey = 9110800368140393871L;

    private ConnectorManager manager;
    private IConnector connector;

    ConnectorInitTask(ConnectorManager manager, IConnector connector) {
        this.manager = manager;
        this.connector = connector;
    }

    @Override
    public final void safeRun() throws UnsupportedEncodingException {
        connector.initialize();
        LogUtils.LogDebug(decode("").intern(),
                          connector.getConnectorDisplayName() + decode("").intern());
    }

    @Override
    public final void onThrowableCaught(Throwable throwable) {
        TraceLogger.logWithLine(decode("").intern(),
                                decode("").intern()
                                        + connector.getConnectorDisplayName()
                                        + decode("").intern(),
                                throwable,
                                true,
                                true);
        LogUtils.ExtLogError(decode("").intern(),
                             decode("").intern()
                                        + connector.getConnectorDisplayName()
                                        + decode("").intern());
    }

    private static String decode(String encoded) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char[] decoded = CharPermuter.permute(hashKey, chars);
        // The first four characters are the key of the rest
        for (int i = 4; i < decoded.length; i++) {
            // Each char from index 4 on is XORed with one of the first four chars and with (i - 4)
            // * hashKey cut to 16 bits. For example, index 5 uses decoded[1] and 1 * hashKey. The
            // loop never writes indices 0 to 3, so they stay intact throughout.
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * hashKey);
        }
        // The four leading chars are dropped, so the result is four chars shorter than the
        // permuted input.
        return new String(decoded, 4, decoded.length - 4);
    }

}
