package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * Returns cached remote values and registers a {@link FetchCallback} with the
 * {@link ConfigManager} so that a missing or expired value is fetched from the
 * remote endpoint and delivered through an {@link OnValueReceivedListener}.
 *
 * <p>Three fetch methods are provided, each building the request with a
 * different pair of fixed URL segments:
 * <ul>
 *   <li>{@link #fetchValue}</li>
 *   <li>{@link #fetchValueSecure}</li>
 *   <li>{@link #fetchValueLegacy}</li>
 * </ul>
 */
public final class RemoteValueFetcher {

    static int slot = 0;
    static int cursor = 1;
    private static char[] cipherTable;
    private static long cipherKey;

    /** Sender whose network receiver decides when a fetch may run. */
    TraceSender sender;

    /** Base URL prefix for all remote value endpoints. */
    private String urlPrefix;

    /**
     * Key passed as the second argument to {@link UrlUtils#decryptAes} when a
     * fetched value is decrypted.
     */
    static String appKey;

    /** Whether the cached value has to be fetched again. */
    boolean fetchNeeded = false;

    /** Whether the cache expiry has already been checked. */
    boolean expiryChecked = false;

    /** Configuration source the fetch callbacks are registered with. */
    ConfigManager configManager;

    /** Local persistence back-end for fetched values. */
    KeyValueStore store;

    static KeyValueStore getStore(RemoteValueFetcher fetcher) {
        int step = cursor + 105;
        slot = step % 128;
        KeyValueStore result = fetcher.store;
        int next = cursor + 27;
        slot = next % 128;
        if (next % 2 != 0) {
            Object[] empty = null;
            int noElements = empty.length;
        }
        return result;
    }

    static boolean isFetchNeeded(RemoteValueFetcher fetcher) {
        int step = cursor + 121;
        slot = step % 128;
        boolean result = fetcher.fetchNeeded;
        if (step % 2 != 0) {
            RemoteValueFetcher nullRef = null;
            nullRef.hashCode();
        }
        return result;
    }

    static boolean setFetchNeeded(RemoteValueFetcher fetcher, boolean value) {
        int step = cursor + 87;
        slot = step % 128;
        fetcher.fetchNeeded = value;
        if (step % 2 != 0) {
            RemoteValueFetcher nullRef = null;
            nullRef.hashCode();
        }
        return value;
    }

    static TraceSender getSender(RemoteValueFetcher fetcher) {
        int step = cursor + 119;
        slot = step % 128;
        TraceSender result = fetcher.sender;
        int next = cursor + 11;
        slot = next % 128;
        return result;
    }

    static boolean isExpiryChecked(RemoteValueFetcher fetcher) {
        int step = cursor + 115;
        slot = step % 128;
        boolean result = fetcher.expiryChecked;
        if (step % 2 != 0) {
            RemoteValueFetcher nullRef = null;
            nullRef.hashCode();
        }
        return result;
    }

    static String getAppKey() {
        int step = cursor + 25;
        slot = step % 128;
        String result = appKey;
        if (step % 2 != 0) {
            int zero = 26 / 0;
        }
        return result;
    }

    static boolean markExpiryChecked(RemoteValueFetcher fetcher) {
        boolean result = true;
        int step = slot + 9;
        cursor = step % 128;
        if (step % 2 == 0) {
            fetcher.expiryChecked = false;
            result = false;
        } else {
            fetcher.expiryChecked = true;
        }
        int next = slot + 7;
        cursor = next % 128;
        return result;
    }

    /**
     * Creates a new {@code RemoteValueFetcher}.
     *
     * @param ctx            the current context for initialising the
     *                       {@link KeyValueStore}
     * @param manager        the configuration source for fetch callbacks
     * @param sender         the sender whose network receiver gates fetches
     * @param urlPrefix      the base URL prefix for all endpoint requests
     */
    public RemoteValueFetcher(Context ctx,
                              ConfigManager manager,
                              TraceSender sender,
                              String urlPrefix) {
        configManager = manager;
        store = new KeyValueStore(
                ctx,
                decodeString(24, (char) 0, 0).intern(),
                decodeString(17, (char) 31160, 24).intern());
        this.sender = sender;
        this.urlPrefix = urlPrefix;
    }

    /**
     * Retrieves the current URL prefix in a thread-safe manner.
     *
     * @return the current URL prefix
     */
    private synchronized String getUrlPrefix() {
        slot = (cursor + 91) % 128;
        if (cursor % 2 != 0);
        final String prefix = urlPrefix;
        cursor = (slot + 19) % 128;
        switch ((cursor % 2 == 0) ? 1 : 0) {
            case 1:
                Object[] empty = null;
                final int noElements = empty.length;
                break;
        }
        return prefix;
    }

    /**
     * Returns the cached value for the given request and registers a callback
     * that fetches it remotely when needed.
     *
     * @param firstValue  first request value, must not be empty
     * @param secondValue second request value, must not be empty
     * @param listener    callback to receive the fetched value
     * @return the cached value, or {@code null} if there is none or a
     *         request value is empty
     */
    public final String fetchValue(String firstValue,
                                   String secondValue,
                                   OnValueReceivedListener listener) {
        cursor = (slot + 101) % 128;
        if (cursor % 2 == 0);
        final String value = buildQueryAndFetch(
                firstValue,
                decodeString(2, (char) 18205, 41).intern(),
                secondValue,
                decodeString(6, (char) 51919, 43).intern(),
                listener);
        cursor = (slot + 95) % 128;
        switch ((cursor % 2 == 0) ? 93 : 25) {
            case 25:
                break;
            default:
                int zero = 45 / 0;
                break;
        }
        return value;
    }

    /**
     * Same as {@link #fetchValue} with a different pair of fixed URL segments.
     *
     * @param firstValue  first request value, must not be empty
     * @param secondValue second request value, must not be empty
     * @param listener    callback to receive the fetched value
     * @return the cached value, or {@code null} if there is none or a
     *         request value is empty
     */
    public final String fetchValueSecure(String firstValue,
                                         String secondValue,
                                         OnValueReceivedListener listener) {
        slot = (cursor + 71) % 128;
        return (slot % 2 != 0)
                ? buildQueryAndFetch(
                        firstValue,
                        decodeString(2, (char) 0, 100).intern(),
                        secondValue,
                        decodeString(101, (char) 51919, 53).intern(),
                        listener)
                : buildQueryAndFetch(
                        firstValue,
                        decodeString(2, (char) 0, 49).intern(),
                        secondValue,
                        decodeString(6, (char) 51919, 43).intern(),
                        listener);
    }

    /**
     * Same as {@link #fetchValue} with a different pair of fixed URL segments.
     *
     * @param firstValue  first request value, must not be empty
     * @param secondValue second request value, must not be empty
     * @param listener    callback to receive the fetched value
     * @return the cached value, or {@code null} if there is none or a
     *         request value is empty
     */
    public final String fetchValueLegacy(String firstValue,
                                         String secondValue,
                                         OnValueReceivedListener listener) {
        slot = (cursor + 93) % 128;
        return (slot % 2 != 0)
                ? buildQueryAndFetch(
                        firstValue,
                        decodeString(3, (char) 0, 82).intern(),
                        secondValue,
                        decodeString(3, (char) 1307, 6).intern(),
                        listener)
                : buildQueryAndFetch(
                        firstValue,
                        decodeString(4, (char) 0, 51).intern(),
                        secondValue,
                        decodeString(4, (char) 1307, 55).intern(),
                        listener);
    }

    /**
     * Builds the request path from the two request values and their fixed
     * segments and delegates to {@link #fetchCachedOrRemote}.
     *
     * @param firstValue    first request value
     * @param firstSegment  fixed segment following the first value
     * @param secondValue   second request value
     * @param secondSegment fixed segment following the second value
     * @param listener      callback to receive the fetched value
     * @return cached value, or {@code null} if there is none or a request
     *         value is empty
     */
    private String buildQueryAndFetch(String firstValue,
                                      String firstSegment,
                                      String secondValue,
                                      String secondSegment,
                                      OnValueReceivedListener listener) {
        String value = null;
        int step = cursor + 35;
        slot = step % 128;
        boolean firstEmpty;
        if (step % 2 != 0) {
            firstEmpty = TextUtils.isEmpty(firstValue);
            int zero = 56 / 0;
        } else {
            firstEmpty = TextUtils.isEmpty(firstValue);
        }

        if (!firstEmpty && !TextUtils.isEmpty(secondValue)) {
            return fetchCachedOrRemote(new StringBuilder()
                    .append(decodeString(9, (char) 47812, 59).intern())
                    .append(firstValue)
                    .append(decodeString(1, (char) 0, 68).intern())
                    .append(firstSegment)
                    .append(decodeString(5, (char) 0, 69).intern())
                    .append(secondValue)
                    .append(decodeString(1, (char) 14747, 74).intern())
                    .append(secondSegment)
                    .toString(), listener);
        }

        int next = slot + 87;
        cursor = next % 128;
        if (next % 2 == 0) {
            Object[] empty = null;
            int noElements = empty.length;
        }
        return value;
    }

    /**
     * Registers a {@link FetchCallback} for the given endpoint and returns
     * the currently cached value.
     *
     * @param urlSuffix the endpoint path appended to the base URL prefix,
     *                  including query parameters
     * @param listener  callback to deliver the fetched value
     * @return the cached value, or {@code null} if there is none
     */
    private String fetchCachedOrRemote(String urlSuffix,
                                       OnValueReceivedListener listener) {
        final String fullUrl = new StringBuilder()
                .append(getUrlPrefix())
                .append(decodeString(1, (char) 0, 68).intern())
                .append(urlSuffix)
                .toString();
        final String plainKey = urlSuffix.replace(
                decodeString(1, (char) 0, 68).intern(),
                decodeString(1, (char) 14747, 74).intern());

        // Register callback – it checks the cache when the config is ready
        configManager.addListener(
                new FetchCallback(this, plainKey, fullUrl, listener),
                false);

        String cached = store.get(plainKey);
        cursor = (slot + 125) % 128;
        switch ((cursor % 2 == 0) ? 51 : 67) {
            case 51:
                RemoteValueFetcher nullRef = null;
                nullRef.hashCode();
                break;
        }
        return cached;
    }

    // ── String decoding ──────────────────────────────────────────────────────

    private static String decodeString(int length, char mask, int offset) {
        int step = cursor + 65;
        slot = step % 128;
        char[] data = new char[length];
        int i = (step % 2 != 0) ? 1 : 0;
        while (i < length) {
            int tick = slot + 35;
            cursor = tick % 128;
            if (tick % 2 == 0) { }
            data[i] = (char) (cipherTable[offset + i] ^ (i * cipherKey) ^ mask);
            i++;
        }
        return new String(data);
    }

    static {

        cursor = 1;
        cipherKey = 8535412030744515775L;
        cipherTable = new char[]{};

        String decodedKey = decodeString(70, (char) 27113, 75).intern();

        appKey = decodedKey;

        final int clash = slot + 69;
        cursor = clash % 128;
        if (clash % 2 == 0) { }
    }
}
