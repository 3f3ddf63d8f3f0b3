package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, configures and shuts down the attribution connectors.
 */
public final class ConnectorManager {

    private static long hashKey = 1151499087866753040L;
    private static char[] encodedChars;

    // Lookup table and grid width used by decodeField
    private static char[] fieldTable = {};
    private static char fieldGridWidth = '\u0003';

    /**
     * The agent handed to every connector.
     */
    IAgent agent;
    ConfigManager config;
    private boolean started = false;
    private List<IConnector> connectors = new ArrayList<>();
    List<String> connectorNames = new ArrayList<>();
    Map<String, String> sdkClassNames = new HashMap<>();

    static {
        try {
            char[] chars = new char[590];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(chars, 0, 590);
            encodedChars = chars;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Constructs a attribution connector manager.
     *
     * @param context the context used to create the agent.
     * @param config the configuration that lists the connectors.
     * @param valueFetcher passed on to the agent.
     * @param eventTracker passed on to the agent.
     */
    public ConnectorManager(Context context,
                            ConfigManager config,
                            RemoteValueFetcher valueFetcher,
                            EventTracker eventTracker) {
        this.config = config;
        this.agent = new AgentCore(context, valueFetcher, eventTracker, config);
        this.agent.getAdEventSender()
            .addExpander(new ConnectorEventExpander() {
                @Override
                public final JSONObject getDataToExpand(String field, JSONObject data) {
                    if (field.equals(decodeField((byte) 55, 8, "").intern())) {
                        return getConnectorsInfo();
                    }
                    return null;
                }
            });
    }

    public void setConfig(final ConnectorConfig newConfig) {
        agent.getConnectorHandler()
            .post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    ArrayList<IConnector> iConnectors = new ArrayList<>(getConnectors());

                    for (IConnector connector : iConnectors) {
                        connector.setConfig(newConfig);
                    }
                }
            });
    }

    /**
     * Starts loading the connectors on the first call. Later calls only run the
     * callback on the main thread.
     *
     * @param context the initialization context.
     * @param runnable A callback to be invoked upon completion.
     */
    public synchronized void init(Context context, final Runnable runnable) {
        if (!started) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ConnectorStartTask(this, context, runnable));
            started = true;
        } else {
            MainThread.runOnUiThread(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    runnable.run();
                }
            });
        }
    }


    /**
     * Registers a listener for ad events.
     */
    public void addAdListener(AdListener listener) {
        agent.getAdEventSender().setAdListener(listener);
    }


    public AdTracker getAdEventSender() {
        return agent.getAdEventSender();
    }

    /**
     * Shuts down all loaded connectors and the agent.
     */
    public synchronized void shutdown() {
        final ConnectorManager manager = this;
        agent.getConnectorHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                ArrayList<IConnector> iConnectors = new ArrayList<>(getConnectors());
                for (IConnector connector : iConnectors) {
                    connector.shutdown();
                }
                getConnectors().clear();
                manager.connectors = null;
            }
        });
        agent.shutdown();
    }

    public JSONObject getConnectorsInfo() {
        JSONObject ret = new JSONObject();
        JSONObject connectorsObj = new JSONObject();
        try {
            for (IConnector connector : new ArrayList<>(getConnectors())) {
                JSONObject connectorObj = new JSONObject();
                connectorObj.put(JsonKeys.CONNECTOR_VERSION, connector.getConnectorVersion());
                connectorObj.put(JsonKeys.SDK_VERSION, connector.getSdkVersion());
                connectorsObj.put(connector.getConnectorName(), connectorObj);
            }

            ret.put(decode(4, 0, '\0').intern(), connectorsObj);
        } catch (JSONException e) {
            LogUtils.LogError(decode(23, 4, '\0').intern(), decode(28, 27, '\0').intern(), e);
        }

        return ret;
    }

    synchronized List<IConnector> getConnectors() {
        return connectors;
    }

    void loadConnectors(Context context,
                        final List<String> activeNames,
                        final List<String> validNames,
                        final Runnable runnable) {
        for (final String name : new ArrayList<>(validNames)) {
            final String className = DralatecTraceback.class.getPackage()
                                         .getName() + decode(14, 55, '\0').intern() + name.toLowerCase()
                    + decode(10, 69, '\u45ad').intern() + name;

            final String LOGTAG = decode(23, 4, '\0').intern();
            LogUtils.LogDebug(LOGTAG, decode(23, 79, '\uc71d').intern() + className);
            IConnector connector;
            try {
                Class<?> klass = Class.forName(className);
                Constructor<?> constructor = klass.getConstructor(Context.class, IAgent.class);
                connector = (IConnector) constructor.newInstance(context, agent);
                sdkClassNames.put(connector.getConnectorName(), name);
                String sdkVersion = connector.getSdkVersion();
                boolean validSdkVersion;

                if (decode(8, 102, '\0').intern().equals(sdkVersion)) {
                    LogUtils.LogDebug(LOGTAG, connector.getConnectorDisplayName() + decode(22, 110, '\u9059').intern());
                    continue;
                } else if (activeNames.contains(connector.getConnectorName())) {
                    LogUtils.LogDebug(LOGTAG, connector.getConnectorDisplayName() + decode(39, 132, '\0').intern());
                    continue;
                } else if (decode(7, 563, '\uf9dc').intern().equals(sdkVersion)) {
                    validSdkVersion = true;
                } else if (TextUtils.isEmpty(sdkVersion)) {
                    validSdkVersion = false;
                } else if (UrlUtils.compareVersions(sdkVersion, connector.getMinSdkVersion()) < 0) {
                    validSdkVersion = false;
                } else if (UrlUtils.compareVersions(sdkVersion, connector.getMaxSdkVersion()) > 0) {
                    validSdkVersion = false;
                } else {
                    validSdkVersion = true;
                }
                if (!validSdkVersion) {
                    UrlUtils.showMessageDialog(context, decode(5, 392, '\0').intern() + name + decode(36, 397, '\u82cd')
                                                    .intern() + name + decode(40, 433, '\u4261').intern());
                    TraceLogger.logWithLine(LOGTAG, name + decode(13, 473, '\0').intern() + connector.getSdkVersion()
                                                            + decode(28, 486, '\u6ece').intern() + connector
                                                            .getConnectorDisplayName() + decode(19, 257, '\ub091')
                                                            .intern() + connector.getConnectorVersion(), null, true, true);
                    LogUtils.ExtLogError(LOGTAG, decode(16, 345, '\0').intern() + name
                                                 + decode(31, 361, '\0').intern());
                } else if (UrlUtils.compareVersions(decode(5, 339, '\0').intern(), connector
                                                                      .getMinAgentVersion()) < 0) {
                    UrlUtils.showMessageDialog(context, decode(12, 171, '\0').intern() + name + decode(74, 183, '\u94ab')
                                                    .intern());
                    TraceLogger.logWithLine(LOGTAG, name + decode(19, 257, '\ub091').intern() + connector
                                                            .getConnectorVersion() + decode(34, 276, '\ua978').intern() + connector
                                                            .getMinAgentVersion() + decode(29, 310, '\0').intern()
                                                            + decode(5, 339, '\0').intern()
                                                            + decode(1, 344, '\0').intern(), null, true, true);
                    LogUtils.ExtLogError(LOGTAG, decode(16, 345, '\0').intern() + name
                                                 + decode(31, 361, '\0').intern());
                } else {
                    agent.getConnectorHandler().post(new ConnectorInitTask(this, connector));
                    getConnectors().add(connector);
                }
            } catch (ClassNotFoundException e) {
                LogUtils.LogDebug(LOGTAG, decode(10, 514, '\0').intern() + className
                                          + decode(10, 524, '\0').intern());
            } catch (Throwable e) {
                TraceLogger.logWithLine(LOGTAG, decode(29, 534, '\u7645').intern() + className, e, true, true);
            }
        }


        runnable.run();
    }

    static String decode(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * hashKey ^ key);
        }
        return new String(chars);
    }

    // Decodes the characters pairwise through a grid of fieldTable
    private static String decodeField(byte shift, int length, String encoded) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char[] table = fieldTable;
        char width = fieldGridWidth;
        char[] result = new char[length];
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (chars[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = chars[i];
                char second = chars[i + 1];
                if (first == second) {
                    result[i] = (char) (first - shift);
                    result[i + 1] = (char) (second - shift);
                } else {
                    int firstRow = IndexMath.divide(first, width);
                    int firstColumn = IndexMath.remainder(first, width);
                    int secondRow = IndexMath.divide(second, width);
                    int secondColumn = IndexMath.remainder(second, width);
                    if (firstColumn == secondColumn) {
                        int nextFirstRow = IndexMath.wrapIndex(firstRow, width);
                        int nextSecondRow = IndexMath.wrapIndex(secondRow, width);
                        result[i] = table[IndexMath.multiplyAdd(nextFirstRow, firstColumn, width)];
                        result[i + 1] = table[IndexMath.multiplyAdd(nextSecondRow, secondColumn, width)];
                    } else if (firstRow == secondRow) {
                        int nextFirstColumn = IndexMath.wrapIndex(firstColumn, width);
                        int nextSecondColumn = IndexMath.wrapIndex(secondColumn, width);
                        result[i] = table[IndexMath.multiplyAdd(firstRow, nextFirstColumn, width)];
                        result[i + 1] = table[IndexMath.multiplyAdd(secondRow, nextSecondColumn, width)];
                    } else {
                        result[i] = table[IndexMath.multiplyAdd(firstRow, secondColumn, width)];
                        result[i + 1] = table[IndexMath.multiplyAdd(secondRow, firstColumn, width)];
                    }
                }
            }
        }
        return new String(result);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
