/*
 * Reacts to a configuration update by replacing the connector name list, shutting down loaded
 * connectors whose names appear in the new list, and reloading the connectors named before the
 * update. It reads and writes the ConnectorManager lists reached through the start task, so it
 * relies on that task's loadConnectors having filled sdkClassNames first. Shutdowns are posted to
 * the agent's connector handler, but each connector leaves the loaded list at once. The reload
 * finishes with a ConfigDoneTask as its callback.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

final class ConfigReceiver implements ConfigReadyCallback {
    private static char[] encodedChars = {};

    private final ConnectorStartTask startTask;

    ConfigReceiver(ConnectorStartTask startTask) {
        this.startTask = startTask;
    }

    @Override
    public final void accept(ConfigManager manager) throws UnsupportedEncodingException {
        // SDK names of the connectors listed before the update.
        List<String> includesBeforeUpdate = new ArrayList<>();
        // This loop must run before the list is replaced below. Only names that loadConnectors
        // recorded in sdkClassNames carry over; any other names are dropped.
        for (String name : startTask.manager.connectorNames) {
            String className = startTask.manager.sdkClassNames.get(name);
            if (className != null) {
                includesBeforeUpdate.add(className);
            }
        }
        startTask.manager.connectorNames = manager.getConnectorNames();

        // Shut down the loaded connectors that the new list names.
        LogUtils.LogDebug(decode("", true, new int[]{}).intern(),
                          decode("", true, new int[]{}).intern());
        List<IConnector> toUnload = new ArrayList<>();
        // Walks a copy of the loaded list and defers removal to the next loop, so the list is not
        // changed while it is being iterated.
        for (IConnector connector : new ArrayList<>(startTask.manager.getConnectors())) {
            if (startTask.manager.connectorNames.contains(connector.getConnectorName())) {
                toUnload.add(connector);
            }
        }
        for(IConnector connector : toUnload) {
            LogUtils.LogDebug(ConnectorManager.decode(23, 4, '\0').intern(),
                              ConnectorManager.decode(10, 570, '\uc13b').intern()
                              + connector.getConnectorDisplayName()
                              + ConnectorManager.decode(10, 580, '\0').intern());
            startTask.manager.agent.getConnectorHandler()
                   .post(new ConnectorShutdownTask(startTask.manager, connector));
            // The connector is removed here, before its posted shutdown has run on the handler.
            startTask.manager.getConnectors().remove(connector);
        }

        // Load the previously listed connectors again, skipping those still listed.
        LogUtils.LogDebug(decode("", true, new int[]{}).intern(),
                          decode(null, true, new int[]{}).intern());
        startTask.manager.loadConnectors(startTask.context,
                                         startTask.manager.connectorNames,
                                         includesBeforeUpdate,
                                         new ConfigDoneTask(this));
    }

    private static String decode(String mask, boolean reverse, int[] params) throws UnsupportedEncodingException {
        byte[] maskBytes = mask != null ? mask.getBytes("") : null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        // Takes length chars from encodedChars starting at offset, then applies four steps in this
        // order: unmask, rotate left, reverse, subtract shift.
        System.arraycopy(encodedChars, offset, chars, 0, length);
        if (maskBytes != null) {
            char[] unmasked = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (maskBytes[i] == 1) {
                    // Each unmasked char is the stored char doubled, plus the mask bit, minus the
                    // previous unmasked char, so each output depends on the one before it.
                    unmasked[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    unmasked[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = unmasked[i];
            }
            chars = unmasked;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            // Rotates left by rotation: with length 5 and rotation 2, abcde becomes cdeab.
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = chars[length - i - 1];
            }
            chars = reversed;
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                chars[i] -= shift;
            }
        }
        return new String(chars);
    }
}
