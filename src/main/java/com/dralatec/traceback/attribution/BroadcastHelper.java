/*
 * Carries named events between components as local broadcasts, with a JSON payload and any number
 * of arbitrary objects. The JSON travels in the intent as a string, but each object stays in the
 * static pendingExtras map and only its random key travels. When an event is sent, storeExtra
 * records how many receivers are registered for that name, and each receiver decrements that count
 * as it consumes the keys, dropping the object once the count runs out. registerEvent and
 * unregisterEvent keep the per-name receiver counts that storeExtra reads, so receivers should be
 * registered before the event is sent.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastHelper {

    /**
     * Final XOR term applied to every character in decryptString; the char cast keeps only its low
     * 16 bits.
     */
    private static long xorKey = 7259103117327975135L;
    // Extra objects handed over to receivers, keyed by a random id
    private static Map<String, Object> pendingExtras = new HashMap<>();
    // Number of receivers registered per event name
    private static Map<String, Integer> registrationCounts = new HashMap<>();
    // Receivers still to be served per stored extra, keyed by event name, delimiter and extra id
    private static Map<String, Integer> extraCounts = new HashMap<>();
    // Event name of each registered receiver
    private static Map<BroadcastReceiver, String> receiverEvents = new HashMap<>();

    /**
     * jsonObject.toString() is called unconditionally, so jsonObject must not be null; extras are
     * numbered from 0, so two extras become keys under prefix+"0" and prefix+"1".
     */
    public static void broadcastEvent(Context context, String eventName, JSONObject jsonObject, Object ... extras) {
        Intent intent = new Intent(eventName).putExtra(StringTable.EXTRA_JSON_KEY, jsonObject.toString());
        // A varargs call with no extras gives an empty array, so this check only skips an explicit
        // null array.
        if (extras != null) {
            for (int i = 0; i < extras.length; i++) {
                String key = storeExtra(extras[i], eventName);
                intent.putExtra(StringTable.EXTRA_ARG_PREFIX + i, key);
            }
        }

        LocalBroadcaster.getInstance(context).send(intent);
    }

    /**
     * Synchronized on the class, the same lock used by registerEvent, unregisterEvent and the
     * receiver's cleanup block, so the count snapshot and the stored object stay consistent.
     */
    private static synchronized String storeExtra(Object extra, String eventName) {
        String key = UUID.randomUUID().toString();
        pendingExtras.put(key, extra);
        // The count key joins event name, delimiter and extra id, so one object sent under two
        // event names gets independent counts.
        extraCounts.put(eventName + decryptString("", 1400083799, "", "", '\uc61b').intern() + key,
                registrationCounts.get(eventName));
        return key;
    }

    /**
     * Returns null both for a null key and for a key whose object has already been released by the
     * last receiver.
     */
    private static synchronized Object getExtra(String key) {
        if (key == null) {
            return null;
        }
        return pendingExtras.get(key);
    }

    /**
     * Each call creates a new receiver, so registering the same name twice delivers every event
     * twice and raises the count to 2.
     */
    public static void registerEvent(Context mContext, final String eventName, final LocalEvent event) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // DELIM is one character long, since it is decoded with length 1, which the
                // substring step in the error path relies on.
                String DELIM = decodeString(1, '\0', 84).intern();
                String TAG = decodeString(32, '\0', 0).intern();
                LogUtils.LogDebug(TAG, decodeString(15, '\uf4c7', 32).intern() + intent.getAction() +
                        decodeString(13, '\0', 47).intern() + intent.getExtras());
                JSONObject jsonObject = new JSONObject();
                List<String> keys = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                int i = 0;
                try {
                    String jsonStr = intent.getStringExtra(StringTable.EXTRA_JSON_KEY);
                    if (jsonStr != null) {
                        jsonObject = new JSONObject(jsonStr);
                    }
                    // Reads numbered keys until the first missing index, so indices must be
                    // contiguous from 0 as broadcastEvent writes them.
                    while (true) {
                        String key =
                                intent.getStringExtra(StringTable.EXTRA_ARG_PREFIX + i);
                        if (key == null) break;
                        keys.add(key);
                        Object extra = getExtra(key);
                        values.add(extra);
                        LogUtils.LogDebug(TAG, decodeString(13, '\0', 60).intern() +
                                extra + decodeString(11, '\u9dab', 73).intern() + key);
                        i++;
                    }

                    // The action always equals eventName here because the filter matches only that
                    // action. Example: with two receivers the stored count is 2; the first
                    // receiver writes 1, and the second sees 1 and removes both the object and its
                    // count.
                    synchronized (BroadcastHelper.class) {
                        for (String key : keys) {
                            Integer
                                    count = extraCounts.get(intent.getAction()+ DELIM + key);
                            if (count == null || count == 1) {
                                pendingExtras.remove(key);
                                extraCounts.remove(eventName + DELIM + key);
                            } else {
                                extraCounts.put(eventName + DELIM + key, count - 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(TAG, decodeString(39, '\0', 85).intern() + eventName);
                    LogUtils.LogError(TAG, decodeString(8, '\u8ff8', 124).intern() + e.getLocalizedMessage());
                }
                // Runs outside the lock; any Throwable from the listener is caught here and logged
                // rather than escaping onReceive.
                try {
                    event.onEvent(jsonObject, values.toArray());
                } catch (Throwable t ) {
                    try {
                        String eventForStacktrace = eventName;
                        // Keeps only what follows the first delimiter, so a name such as "a" +
                        // DELIM + "b" is logged as "b".
                        if (eventForStacktrace.contains(DELIM)) {
                            eventForStacktrace = eventForStacktrace.substring(eventForStacktrace.indexOf(DELIM) + 1);
                        }
                        String errorString = decodeString(21, '\0', 132).intern() + eventName;
                        String stacktraceNoEvent = decodeString(6, '\ud768', 153).intern() + eventForStacktrace +
                                decodeString(1, '\0', 159).intern();
                        TraceLogger.logWithStack(TAG, errorString, stacktraceNoEvent, t);
                        LogUtils.LogError(TAG, decodeString(21, '\0', 132).intern() + eventForStacktrace);
                        LogUtils.LogError(TAG, decodeString(8, '\u00c4', 160).intern(), t);
                    } catch (Exception ex) {

                    }
                }
            }

            private static char[] encodedChars = {};

            private static long decodeXorKey = -3800292331403645913L;

            // Decodes a string stored in encodedChars
            private String decodeString(int length, char seed, int offset) {
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (encodedChars[offset+i] ^ (i*decodeXorKey) ^ seed);
                }
                return new String(chars);
            }
        };
        // Stored on the event so that unregisterEvent can later find this receiver.
        event.setBroadcastReceiver(receiver);
        LocalBroadcaster.getInstance(mContext).register(receiver, new IntentFilter(eventName));
        // The count is raised only after the receiver is registered, so an event sent concurrently
        // may record one fewer consumer.
        synchronized (BroadcastHelper.class) {
            int previousCount = 0;
            if (registrationCounts.get(eventName) != null) {
                previousCount = registrationCounts.get(eventName);
            }
            registrationCounts.put(eventName, previousCount + 1);
            receiverEvents.put(receiver, eventName);
        }
    }

    public static void unregisterEvent(Context mContext, LocalEvent event) {
        LocalBroadcaster.getInstance(mContext).unregister(event.getBroadcastReceiver());
        synchronized (BroadcastHelper.class) {
            // The count is lowered only for a receiver this class registered, so unregistering the
            // same event twice lowers it once.
            String eventName = receiverEvents.remove(event.getBroadcastReceiver());
            if (eventName != null) {
                registrationCounts.put(eventName, registrationCounts.get(eventName) - 1);
            }
        }
    }

    // Decodes an obfuscated string
    private static String decryptString(String ks, int ivOffset, String ivHex, String text, char textChar) {
        // Requires ks of at least four chars, since mixerIV is indexed modulo 4, and ivHex of at
        // least three; the output has the same length as text.
        char[] textArray = (text != null) ? text.toCharArray() : null;
        char[] ivArray = (ivHex != null) ? ivHex.toCharArray() : null;
        char[] keyArray = (ks != null) ? ks.toCharArray() : null;
        char[] mixerIV = keyArray.clone();
        char[] xorKey1 = ivArray.clone();
        mixerIV[0] ^= textChar;
        xorKey1[2] += (char) ivOffset;
        char[] dst = new char[textArray.length];
        for (int i = 0; i < textArray.length; i++) {
            // Scrambler.mixBlock is given the char index i on every pass, before that char is
            // XORed.
            Scrambler.mixBlock(mixerIV, xorKey1, i);
            dst[i] = (char) (textArray[i] ^ mixerIV[(i + 3) % 4] ^ xorKey);
        }
        return new String(dst);
    }
}
