/*
 * Wraps an ad event listener so that each of its eight callbacks first adds an ad key and a
 * timestamp to its JSON params, logs the event under the concrete class name, and then passes the
 * same params to the listener installed through setListener, or to a built-in listener whose
 * methods do nothing when none is installed. Subclasses supply only getAdKey, which addMetadata
 * calls to derive the key value from the ad content. Two static int counters are stepped by
 * constants modulo 128 in nearly every method, and the parity of their sums picks between
 * branches. Because they are static and unsynchronized, they are shared by every instance and
 * thread, so the branch taken depends on the whole call history. Event labels and log text come
 * from decodeString, which reads a static char table.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base ad listener that logs every event, adds metadata to its params and
 * forwards it to the listener that was set, or to a no-op listener when none is set.
 */
public abstract class ForwardingAdListener<K, T> implements IAdListener<K, T> {

    /**
     * Each update sets one counter to (the other counter + a constant) % 128, so both stay in
     * 0..127; branch tests read only the parity of such sums.
     */
    private static int callCounter = 0;
    private static int stepCounter = 1;
    /**
     * Multiplied by the character index in decodeString; the long XOR result is narrowed to its
     * low 16 bits by the char cast.
     */
    private static long seedKey = 606901439218628482L;
    /**
     * Source table for decodeString; every offset plus length passed in must stay within it, or
     * the read throws ArrayIndexOutOfBoundsException.
     */
    private static char[] encodedChars = {};

    /**
     * Null until setListener is called; every callback reads it again on each event, so it can be
     * swapped or cleared between events.
     */
    private IAdListener<K, T> listener;
    /**
     * Created once per instance in the constructor; its methods are empty, so with no listener
     * set, events are still enriched and logged but then dropped.
     */
    private IAdListener<K, T> defaultListener;

    public ForwardingAdListener() {
        defaultListener = new IAdListener<K, T>() {
            @Override
            public final void onAdDisplayed(JSONObject params, K sdk, T adcontent) {
            }

            @Override
            public final void onAdDisplayedExtra(JSONObject params, K sdk, T adcontent) {
            }

            @Override
            public final void onAdClickedFromJs(JSONObject params, K sdk, Object jsonNav, T adcontent) {
            }

            @Override
            public final void onAdClicked(JSONObject params, K sdk, Object activity, T adcontent) {
            }

            @Override
            public final void onAdClosed(JSONObject params, K sdk, T adcontent) {
            }

            @Override
            public final void onViewAttached(JSONObject params, K source, T adcontent) {
            }

            @Override
            public final void onWebChromeClientEvent(JSONObject params, K sdk, Object activity, T adcontent) {
            }

            @Override
            public final void onCustomEvent(JSONObject params, K sdk, T adcontent) {
            }
        };
    }

    /**
     * Stores the listener for later events; passing null sends subsequent events to the no-op
     * default. The arithmetic around the assignment also advances the shared counters.
     */
    public final void setListener(IAdListener<K, T> listener) {
        int i = callCounter + 53;
        stepCounter = i % 128;
        switch (i % 2 == 0 ? 0 : 1) {
            case 0: {
                this.listener = listener;
                int j = 28 / 0;
                break;
            }
            default:
                this.listener = listener;
                break;
        }
        int j = callCounter + 15;
        stepCounter = j % 128;
        if (j % 2 == 0) {
        }
    }

    @Override
    public void onAdDisplayed(JSONObject params, K sdk, T adcontent) {
        int i = 0;
        int j = stepCounter + 45;
        callCounter = j % 128;
        IAdListener<K, T> listener;
        // The labeled block lets a set listener skip the fallback: break forward jumps to the call
        // on this.listener, while falling out of the switch reaches the default listener, which is
        // called before returning.
        forward: {
            switch (j % 2 != 0 ? 17 : 38) {
                case 38:
                    params = addMetadata(params, adcontent);

                    // intern makes repeated decodes of the same label share one String instance,
                    // though the decoding itself still runs on every event.
                    logEvent(decodeString(0, (char) 0, 13).intern(), params);
                    switch (this.listener != null ? 54 : 96) {
                        case 54:
                            break forward;
                        default:
                            break;
                    }
                    break;
                default:
                    params = addMetadata(params, adcontent);

                    logEvent(decodeString(1, (char) 0, 123).intern(), params);
                    if (this.listener != null) {
                        break forward;
                    }
                    break;
            }
            // Reached only when this.listener was null at the check.
            listener = defaultListener;
            int k = stepCounter + 33;
            callCounter = k % 128;
            switch (k % 2 == 0 ? 1 : i) {
                default:
                    listener.onAdDisplayed(params, sdk, adcontent);
                    return;
            }
        }
        int k = stepCounter + 67;
        callCounter = k % 128;
        if (k % 2 != 0) {
        }
        // Reached only through break forward, so this.listener was non-null when it was checked.
        listener = this.listener;
        listener.onAdDisplayed(params, sdk, adcontent);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject params, K sdk, T adcontent) {
        int i = 0;
        int j = stepCounter + 71;
        callCounter = j % 128;
        if (j % 2 != 0) {
        }
        params = addMetadata(params, adcontent);

        logEvent(decodeString(13, (char) 0, 19).intern(), params);
        IAdListener<K, T> listener;
        // i is 0, so a null listener falls into the default case.
        switch (this.listener != null ? 1 : i) {
            case 1: {
                int k = callCounter + 79;
                stepCounter = k % 128;
                if (k % 2 == 0) {
                }
                listener = this.listener;
                break;
            }
            default: {
                listener = defaultListener;
                int k = stepCounter + 71;
                callCounter = k % 128;
                if (k % 2 != 0) {
                }
                break;
            }
        }

        listener.onAdDisplayedExtra(params, sdk, adcontent);
    }

    @Override
    public void onAdClickedFromJs(JSONObject params, K sdk, Object jsonNav, T adcontent) {
        params = addMetadata(params, adcontent);

        logEvent(decodeString(32, (char) 0, 11).intern(), params);
        IAdListener<K, T> listener;
        // 82 and 20 are only switch keys; any non-null listener takes the default case.
        switch (this.listener != null ? 82 : 20) {
            case 20:
                listener = defaultListener;
                break;
            default: {
                int i = stepCounter + 101;
                callCounter = i % 128;
                if (i % 2 != 0) {
                }
                listener = this.listener;
                int j = callCounter + 115;
                stepCounter = j % 128;
                if (j % 2 == 0) {
                }
                break;
            }
        }

        listener.onAdClickedFromJs(params, sdk, jsonNav, adcontent);
        int i = stepCounter + 71;
        callCounter = i % 128;
        switch (i % 2 != 0 ? 0 : 1) {
            case 1:
                break;
            default: {
                int j = 81 / 0;
                break;
            }
        }
    }

    @Override
    public void onAdClicked(JSONObject params, K sdk, Object activity, T adcontent) {
        int i = 0;
        IAdListener<K, T> listener;
        params = addMetadata(params, adcontent);

        logEvent(decodeString(43, (char) 0, 19).intern(), params);
        switch (this.listener != null ? 96 : 65) {
            case 96: {
                int j = callCounter + 49;
                stepCounter = j % 128;
                if (j % 2 == 0) {
                }
                listener = this.listener;
                int k = callCounter + 35;
                stepCounter = k % 128;
                // The inner switch has only a default label, so the forward call runs whatever the
                // parity of k.
                switch (k % 2 == 0 ? 1 : i) {
                    default:
                        listener.onAdClicked(params, sdk, activity, adcontent);
                        return;
                }
            }
            default: {
                listener = defaultListener;
                int j = stepCounter + 93;
                callCounter = j % 128;
                if (j % 2 != 0) {
                }
                break;
            }
        }
        listener.onAdClicked(params, sdk, activity, adcontent);
    }

    @Override
    public void onAdClosed(JSONObject params, K sdk, T adcontent) {
        int i = stepCounter + 113;
        callCounter = i % 128;
        IAdListener<K, T> listener;
        forward: {
            if (i % 2 != 0) {
                params = addMetadata(params, adcontent);

                logEvent(decodeString(89, '\u9cf1', 19).intern(), params);
                switch (this.listener != null ? 0 : 1) {
                    case 0:
                        listener = this.listener;
                        break forward;
                    default:
                        break;
                }
            } else {
                params = addMetadata(params, adcontent);

                logEvent(decodeString(62, '\u9cf1', 9).intern(), params);
                switch (this.listener != null ? 91 : 57) {
                    case 57:
                        break;
                    default:
                        listener = this.listener;
                        break forward;
                }
            }
            // Shared fallback for both branches when no listener is set; both cases of the switch
            // that follows just break, so it only steps callCounter.
            listener = defaultListener;
            int j = stepCounter + 19;
            callCounter = j % 128;
            switch (j % 2 != 0 ? 96 : 79) {
                case 96:
                    break;
                default:
                    break;
            }
        }
        listener.onAdClosed(params, sdk, adcontent);
        int j = stepCounter + 79;
        callCounter = j % 128;
        if (j % 2 != 0) {
        }
    }

    @Override
    public void onViewAttached(JSONObject params, K source, T tkAdContent) {
        int i = 0;
        IAdListener<K, T> adListener;
        int j = callCounter + 109;
        stepCounter = j % 128;
        if (j % 2 == 0) {
        }
        params = addMetadata(params, tkAdContent);
        logEvent(decodeString(71, '\u18b3', 14).intern(), params);
        // A null listener is handled inside case 0 with an early return; a set listener leaves the
        // switch and is called below.
        switch (this.listener != null ? 1 : 0) {
            case 0: {
                adListener = defaultListener;
                int k = callCounter + 99;
                stepCounter = k % 128;
                switch (k % 2 != 0 ? 1 : i) {
                    default:
                        adListener.onViewAttached(params, source, tkAdContent);
                        return;
                }
            }
            default:
                adListener = this.listener;
                break;
        }

        adListener.onViewAttached(params, source, tkAdContent);
    }

    @Override
    public void onWebChromeClientEvent(JSONObject params, K sdk, Object activity, T adcontent) {
        int i = 0;
        int j = stepCounter + 71;
        callCounter = j % 128;
        if (j % 2 != 0) {
            params = addMetadata(params, adcontent);
            logEvent(decodeString(72, (char) 0, 37).intern(), params);
            // i is 0 here, so a null listener maps to case 0.
            switch (this.listener != null ? 1 : i) {
                case 0: {
                    IAdListener<K, T> adListener = defaultListener;
                    adListener.onWebChromeClientEvent(params, sdk, activity, adcontent);
                    return;
                }
                default:
                    break;
            }
        } else {
            params = addMetadata(params, adcontent);
            logEvent(decodeString(85, (char) 0, 10).intern(), params);
            switch (this.listener != null ? 8 : 25) {
                case 25: {
                    IAdListener<K, T> adListener = defaultListener;
                    adListener.onWebChromeClientEvent(params, sdk, activity, adcontent);
                    return;
                }
                default:
                    break;
            }
        }
        IAdListener<K, T> adListener = this.listener;
        int k = callCounter + 117;
        stepCounter = k % 128;
        if (k % 2 == 0) {
        }
        adListener.onWebChromeClientEvent(params, sdk, activity, adcontent);
    }

    @Override
    public void onCustomEvent(JSONObject params, K sdk, T adcontent) {
        // i is the fallback key of the inner switch, so an odd j selects its default label.
        int i = 1;
        params = addMetadata(params, adcontent);

        logEvent(decodeString(95, (char) 0, 13).intern(), params);
        IAdListener<K, T> listener;
        switch (this.listener != null ? 1 : 0) {
            case 1: {
                int j = stepCounter + 117;
                callCounter = j % 128;
                switch (j % 2 == 0 ? 0 : i) {
                    case 0:
                        listener = this.listener;
                        break;
                    default: {
                        listener = this.listener;
                        int length = ((Object[]) null).length;
                        break;
                    }
                }
                break;
            }
            default:
                // With no listener set, the event goes to the no-op default.
                listener = defaultListener;
                break;
        }
        listener.onCustomEvent(params, sdk, adcontent);
        int j = stepCounter + 21;
        callCounter = j % 128;
        if (j % 2 != 0) {
        }
    }

    /**
     * Writes a debug entry under a fixed decoded tag, with a message made of the runtime class
     * name, a decoded separator and the event label, plus the params object. Because getClass() is
     * used, the name is that of the concrete subclass.
     */
    private void logEvent(String func, JSONObject params) {
        LogUtils.LogDebug(decodeString(108, (char) 0, 21).intern(), getClass().getName() + decodeString(129, '\ucc3b', 3).intern() + func, params);
        int i = stepCounter + 15;
        callCounter = i % 128;
        switch (i % 2 != 0 ? 14 : 72) {
            case 72:
                break;
            default: {
                int length = ((Object[]) null).length;
                break;
            }
        }
    }

    /**
     * Mutates and returns the same params object; params must be non-null because has is called on
     * it. Keys already present are left untouched, so a caller-supplied value wins and repeated
     * calls on the same object add nothing.
     */
    private JSONObject addMetadata(JSONObject params, T tkAdContent) {
        // getAdKey is called only when the key is absent, so params that already carry a key never
        // reach the subclass.
        if (!params.has(StringTable.encodedText38)) {
            int i = stepCounter + 73;
            callCounter = i % 128;
            try {
                if (i % 2 != 0) {
                    params.put(StringTable.encodedText38, getAdKey(tkAdContent));
                    int j = 75 / 0;
                } else {
                    params.put(StringTable.encodedText38, getAdKey(tkAdContent));
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(108, (char) 0, 21).intern(), decodeString(132, (char) 0, 25).intern(), e);
                return params;
            }
        }
        try {
            // The timestamp comes from UrlUtils.currentTimeMillis and is written only if the field
            // is not already set.
            if (!params.has(StringTable.encodedText42)) {
                params.put(StringTable.encodedText42, UrlUtils.currentTimeMillis());
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(108, (char) 0, 21).intern(), decodeString(132, (char) 0, 25).intern(), e);
            return params;
        }
        // Both outcomes return params; the test only steps callCounter.
        int i = stepCounter + 15;
        callCounter = i % 128;
        if (i % 2 != 0) {
            return params;
        }
        return params;
    }

    /**
     * Supplies the value stored under the ad key field; called at most once per event, and only
     * when params lack that field.
     */
    protected abstract String getAdKey(T t);

    /**
     * Decodes {@code length} characters of {@link #encodedChars} starting at {@code offset},
     * using {@link #seedKey} and the given mask.
     */
    private static String decodeString(int offset, char mask, int length) {
        int i = stepCounter + 43;
        callCounter = i % 128;
        if (i % 2 != 0) {
        }
        // Each output char is the table char at offset + index, XORed with index * seedKey and
        // with the mask, then narrowed to 16 bits. At index 0 the seed term is zero, so the first
        // char is just the table char XORed with the mask.
        char[] decoded = new char[length];
        int index = 0;
        while (true) {
            // With length zero, the loop exits at once and the table is never read.
            switch (index < length ? 7 : 82) {
                case 82:
                    return new String(decoded);
                default: {
                    decoded[index] = (char) (int) (encodedChars[offset + index] ^ index * seedKey ^ mask);
                    index++;
                    int j = callCounter + 29;
                    stepCounter = j % 128;
                    if (j % 2 == 0) {
                    }
                    continue;
                }
            }
        }
    }
}
