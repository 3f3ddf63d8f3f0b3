/*
 * Fetches one remote value on an AsyncTask worker thread and hands it back on the main thread. The
 * URL, cache key and listener are read from the params. If the sender's network receiver reports
 * no connection, a ReadyRetry is queued and the task stops. Otherwise the URL is requested, and an
 * HTTP 200 body is parsed as JSON, decrypted with the app key when the encrypted field is present,
 * checked against a charset, stored with a timestamp and posted to the listener as a
 * ValueDelivery. Failures are logged, or become a retry when the connection has dropped.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Background {@link AsyncTask} that fetches a remote value, decrypts it when
 * the response carries an encrypted field, stores it in the
 * {@link KeyValueStore} and delivers it to the listener on the main thread
 * via {@link ValueDelivery}.
 *
 * <p>If the network is not connected, or the request fails, a
 * {@link ReadyRetry} is queued so the fetch is attempted again later.
 */
final class FetchTask extends AsyncTask<Object, Object, Object> {

    /** The callback that owns the remote-value flow. */
    final FetchCallback callback;

    /**
     * Creates a new background task for the given callback.
     *
     * @param callback the callback that owns this task and its shared state
     */
    FetchTask(FetchCallback callback) {
        // The callback's fetcher is the route to the sender, the store and the config manager,
        // both here and in the ReadyRetry and ValueDelivery objects created from this task.
        this.callback = callback;
    }

    // ── Background execution ─────────────────────────────────────────────────

    /**
     * Executes the fetch-and-decrypt flow on a worker thread.
     *
     * @param params varargs: {@code [0]} = full request URL,
     *               {@code [1]} = cache key, {@code [2]} = listener.
     * @return always {@code null}; the value is delivered asynchronously
     *         via {@code listener} on the main thread
     */
    @Override
    protected final Object doInBackground(Object... params) {
        int keep = slot + 5;
        cursor = keep % 128;

        String url;
        String key;
        OnValueReceivedListener listener;
        Exception failure;
        try {
            // The order matches the arguments that FetchCallback passes to UrlUtils.executeTask. A
            // failed cast lands in the outer catch, which logs the error and does not retry.
            url = (String) params[0];
            key = (String) params[1];
            listener = (OnValueReceivedListener) params[2];

            // A queued ReadyRetry removes itself from the receiver and registers a new
            // FetchCallback. The expiry check and the fetch therefore start over rather than
            // rerunning this task.
            if (!RemoteValueFetcher.getSender(callback.fetcher).getNetworkReceiver().isConnected()) {
                RemoteValueFetcher.getSender(callback.fetcher).getNetworkReceiver().addListener(
                        new ReadyRetry(this, url, key, listener));
                keep = slot + 39;
                cursor = keep % 128;
                return null;
            }

            try {
                // A null response or a code other than 200 falls through to the check below.
                // There, a retry is queued only if the connection has dropped; otherwise the
                // request ends with nothing stored or delivered.
                EventPayload response = HttpTransport.fetch(url);
                if (response != null) {
                    keep = slot + 63;
                    cursor = keep % 128;

                    if (response.getMeta().getCode() == HttpURLConnection.HTTP_OK) {
                        String value = HttpTransport.getBody(response);
                        // A body that is not JSON throws here and is handled by the failure path
                        // after the inner catch.
                        JSONObject json = new JSONObject(value);
                        String cipherText = json.optString(
                                decodeString("", -1882150867, "", "", '\u0bcb').intern());
                        // optString gives an empty string for a missing field, so a response
                        // without the encrypted field keeps the raw body as the value.
                        if (!TextUtils.isEmpty(cipherText)) {
                            String firstParam = json.optString(
                                    decodeString("", 0, "", "", '\uf238').intern());
                            String secondParam = json.optString(
                                    decodeString("", 0, "", "", '\u959e').intern());
                            // The app key is the static value set when RemoteValueFetcher is
                            // initialised. The two other JSON fields are passed alongside it.
                            value = UrlUtils.decryptAes(cipherText, RemoteValueFetcher.getAppKey(),
                                    firstParam, secondParam);
                        } else {
                            keep = cursor + 83;
                            slot = keep % 128;
                        }

                        // A value the charset encoder cannot encode is logged together with its
                        // URL and is neither stored nor delivered.
                        if (!Charset.forName(decodeString("", 0, "", "", '\0').intern())
                                .newEncoder().canEncode(value)) {
                            TraceLogger.logError(
                                    decodeString("", 1595582007, "", "", '\ua082').intern(),
                                    new StringBuilder()
                                            .append(decodeString("", 0, "", "", '\0').intern())
                                            .append(url)
                                            .append(decodeString("", -593077976, "", "", '\0').intern())
                                            .toString(),
                                    null, false);
                            return null;
                        }

                        // An empty value is skipped silently and still ends without a retry.
                        if (!TextUtils.isEmpty(value)) {
                            // The value is stored before it is posted, so a fetch call made after
                            // delivery reads it from the cache. The timestamp sits on the entry
                            // that FetchCallback later tests with isExpired against the configured
                            // maximum age.
                            RemoteValueFetcher.getStore(callback.fetcher).putWithTimestamp(key, value);
                            // Posting through the main looper makes the listener's onValueReceived
                            // run on the main thread, not on this worker.
                            new Handler(Looper.getMainLooper()).post(
                                    new ValueDelivery(this, listener, key, value));
                            keep = slot + 111;
                            cursor = keep % 128;
                        }

                        keep = slot + 21;
                        cursor = keep % 128;
                        return null;
                    }
                }

                // No usable response: retry once the network is connected again
                if (!RemoteValueFetcher.getSender(callback.fetcher).getNetworkReceiver().isConnected()) {
                    RemoteValueFetcher.getSender(callback.fetcher).getNetworkReceiver().addListener(
                            new ReadyRetry(this, url, key, listener));
                }
                return null;
            } catch (Exception e) {
                // The exception is kept so that the connection state can decide, after this try,
                // between queuing a retry and logging.
                failure = e;
            }
        } catch (Exception e) {
            // This catch covers the parameter casts and the first connectivity check; errors here
            // are logged only.
            TraceLogger.logError(
                    decodeString("", 1595582007, "", "", '\ua082').intern(),
                    decodeString("", -1325551699, "", "", '\0').intern(),
                    e, false);
            return null;
        }

        try {
            // A failure that comes with a lost connection is retried on reconnect; otherwise it is
            // logged with the URL and the original exception.
            if (!RemoteValueFetcher.getSender(callback.fetcher).getNetworkReceiver().isConnected()) {
                RemoteValueFetcher.getSender(callback.fetcher).getNetworkReceiver().addListener(
                        new ReadyRetry(this, url, key, listener));
                return null;
            }
            TraceLogger.logError(
                    decodeString("", 1595582007, "", "", '\ua082').intern(),
                    new StringBuilder()
                            .append(decodeString("", 629686227, "", "", '\0').intern())
                            .append(url)
                            .toString(),
                    failure, false);
            return null;
        } catch (Exception e) {
            // Errors raised while handling the failure are logged as well, so doInBackground does
            // not throw out of the task.
            TraceLogger.logError(
                    decodeString("", 1595582007, "", "", '\ua082').intern(),
                    decodeString("", -1325551699, "", "", '\0').intern(),
                    e, false);
            return null;
        }
    }

    // ── String decoding ──────────────────────────────────────────────────────

    private static int slot = 0;
    private static int cursor = 1;
    /**
     * Each decoded character is XORed with this key; the cast to char keeps only its low 16 bits.
     */
    private static long cipherKey = -4598977777543377102L;

    /**
     * The key and table arrays are cloned before keyMix is folded into the key's first element and
     * mask is added to the table's third element. The output has one character per ciphertext
     * character.
     */
    private static String decodeString(String seed, int mask, String table, String ciphertext, char keyMix) {
        char[] data = (ciphertext != null) ? ciphertext.toCharArray() : null;

        char[] mod;
        if (table != null) {
            int step = cursor + 79;
            slot = step % 128;
            if (step % 2 != 0) {
                mod = table.toCharArray();
                int zero = 14 / 0;
            } else {
                mod = table.toCharArray();
            }
        } else {
            mod = null;
        }

        char[] key;
        if (seed == null) {
            key = null;
        } else {
            key = seed.toCharArray();
            int step = slot + 5;
            cursor = step % 128;
        }

        key = key.clone();
        mod = mod.clone();
        key[0] ^= keyMix;
        mod[2] += (char) mask;

        int len = data.length;
        char[] buf = new char[len];
        // For each index, Scrambler.mixBlock first updates the key from the table. The ciphertext
        // character is then XORed with key[(i + 3) % 4] and cipherKey.
        for (int i = 0; i < len; i++) {
            Scrambler.mixBlock(key, mod, i);
            buf[i] = (char) (data[i] ^ key[(i + 3) % 4] ^ cipherKey);
        }
        return new String(buf);
    }
}
