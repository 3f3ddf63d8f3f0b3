package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes remotely configurable values. Values arrive as a JSON
 * blob fetched through a {@link RemoteValueFetcher}; every getter falls back to
 * a default when the value is missing.
 */
public final class RemoteConfig {

    /**
     * XOR key used by {@link #decode(int, int, char)}.
     */
    private static final long STRING_KEY = 4816959246793002600L;

    /**
     * Encoded character table read by {@link #decode(int, int, char)}.
     */
    private static final char[] STRING_TABLE = {};

    /**
     * Defaults used when no remote value is available.
     */
    private final List<String> defaultHosts = Arrays.asList(
            decode(20, 0, '\ude78').intern(),
            decode(15, 20, '\u7a22').intern(),
            ""
    );

    /**
     * Default retry limit.
     */
    private final int retryLimit = 7;

    /**
     * Default for {@link #getBlockedHosts()}.
     */
    private final List<String> blockedHosts = new ArrayList<String>();

    /**
     * Default batch size.
     */
    private final int batchSize = 2;

    /**
     * Raw JSON blob received from the fetcher.
     */
    private JSONObject config = new JSONObject();

    /**
     * Reads the stored config and registers for updates through the supplied fetcher.
     *
     * @param prov     backing value source
     * @param onLoaded callback fired after a received value has been applied
     */
    final void loadConfig(RemoteValueFetcher prov, final Runnable onLoaded) {
        final RemoteConfig self = this;

        final String stored = prov.fetchValueLegacy(
                decode(9, 35, '\ubdf8').intern(),
                decode(3, 44, '\0').intern(),
                new OnValueReceivedListener() {
                    @Override
                    public final void onValueReceived(String key, String json) {
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                self.config = new JSONObject(json);
                            } catch (JSONException e) {
                                // Keep the previous config when the value is not valid JSON
                            }
                        }
                        onLoaded.run();
                    }
                });
        if (!TextUtils.isEmpty(stored)) {
            try {
                config = new JSONObject(stored);
            } catch (JSONException e) {
                // Keep the previous config when the value is not valid JSON
            }
        }
    }

    /**
     * @return configured host list, or the defaults
     */
    final List<String> getHosts() {
        return JsonHelper.getStringList(config, decode(3, 47, '\u0bcc').intern(), defaultHosts);
    }

    /**
     * @return configured retry limit, 7 by default
     */
    final int getRetryLimit() {
        return config.optInt(decode(4, 50, '\uf146').intern(), retryLimit);
    }

    /**
     * @return configured blocked host list, empty by default
     */
    final List<String> getBlockedHosts() {
        return JsonHelper.getStringList(config, decode(3, 54, '\0').intern(), blockedHosts);
    }

    /**
     * @return configured batch size, 2 by default
     */
    final int getBatchSize() {
        return config.optInt(decode(4, 57, '\uc4a5').intern(), batchSize);
    }

    /**
     * @return configured custom host list, empty by default
     */
    public final List<String> getCustomHosts() {
        return JsonHelper.getStringList(config, decode(3, 61, '\0').intern(), new ArrayList<String>());
    }

    /**
     * @return configured extra host list, empty by default
     */
    public final List<String> getExtraHosts() {
        return JsonHelper.getStringList(config, decode(3, 64, '\u9ce4').intern(), new ArrayList<String>());
    }

    // Decodes one of the class's obfuscated strings from the character table
    private static String decode(int length, int offset, char mask) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (int) (STRING_TABLE[offset + i] ^ i * STRING_KEY ^ mask);
        }
        return new String(out);
    }

}
