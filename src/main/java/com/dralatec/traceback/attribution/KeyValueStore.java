package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

/**
 * Key-value storage for records, backed by Keeva.
 *
 */
public final class KeyValueStore {

    private Keeva keeva;

    public KeyValueStore(Context context, String dbName, String separator) {
        KeevaConfig.logDebug = KeevaConfig.logDebug | LogUtils.logDebug;
        keeva = new Keeva(context, dbName, separator);
    }

    /**
     * For a given query, find the number of records that match it.
     *
     * @param query The query to search records for.
     * @return The number of records matched by the query.
     */
    public final int count(final String query) {
        int matches;
        sLimit = (sCursor + 55) % 128;
        switch ((sCursor + 55) % 2 == 0 ? 0 : 1) {
            case 0:
                matches = keeva.countForNonEncryptedQuery(query);
                ((KeyValueStore) null).hashCode();
                break;
            default:
                matches = keeva.countForNonEncryptedQuery(query);
                break;
        }
        sLimit = (sCursor + 109) % 128;
        switch ((sCursor + 109) % 2 == 0 ? 84 : 10) {
            case 84:
                int trap = 38 / 0;
                break;
            default:
                break;
        }
        return matches;
    }

    /**
     * Finds records in the database for a given query.
     *
     * @param query The query to use in order to find appropriate records.
     * @return A map of keys to values of the records that relate to the
     * provided query.
     */
    public final HashMap<String, String> queryMap(final String query) {
        HashMap<String, String> records;
        sLimit = (sCursor + 113) % 128;
        switch ((sCursor + 113) % 2 == 0 ? 7 : 9) {
            case 7:
                records = keeva.getForNonEncryptedQuery(query);
                int trap = ((Object[]) null).length;
                break;
            default:
                records = keeva.getForNonEncryptedQuery(query);
                break;
        }
        return records;
    }

    /**
     * Finds records in the database for a given query, limited to a certain
     * amount of records.
     *
     * @param query The query to use in order to find appropriate records.
     * @param n     The number of records to limit the query to.
     * @return A map of keys to values of the records that relate to the
     * provided query, as long as they do not go over the limit.
     */
    public final HashMap<String, String> queryMapLimited(final String query, final int n) {
        HashMap<String, String> records;
        sLimit = (sCursor + 105) % 128;
        switch ((sCursor + 105) % 2 == 0 ? 0 : 1) {
            case 1:
                records = keeva.getForNonEncryptedQuery(query, n);
                break;
            default:
                records = keeva.getForNonEncryptedQuery(query, n);
                int trap = 50 / 0;
                break;
        }
        sLimit = (sCursor + 9) % 128;
        if ((sCursor + 9) % 2 == 0) {
        }
        return records;
    }

    /**
     * Fetch the value associated with a key.
     *
     * @param key The key pointing to the desired value.
     * @return The value saved in a database for this key, either as a String or null.
     */
    public final String get(final String key) {
        String value;
        sCursor = (sLimit + 75) % 128;
        switch ((sLimit + 75) % 2 != 0 ? 78 : 11) {
            case 78:
                value = keeva.getForNonEncryptedKey(key);
                int trap = ((Object[]) null).length;
                break;
            default:
                value = keeva.getForNonEncryptedKey(key);
                break;
        }
        sCursor = (sLimit + 41) % 128;
        if ((sLimit + 41) % 2 != 0) {
        }
        return value;
    }

    /**
     * Remove the value from the database with this specific key.
     *
     * @param key The key pointing to the value in the database to remove.
     */
    public final void remove(final String key) {
        sCursor = (sLimit + 75) % 128;
        switch ((sLimit + 75) % 2 != 0 ? 13 : 73) {
            case 13:
                keeva.removeForNonEncryptedKey(key);
                ((KeyValueStore) null).hashCode();
                break;
            default:
                keeva.removeForNonEncryptedKey(key);
                break;
        }
    }

    /**
     * Save a key-value pair to the database.
     *
     * @param key   The key entered in the key-value pair.
     * @param value The value entered in the key-value pair.
     */
    public final void put(final String key, final String value) {
        sCursor = (sLimit + 19) % 128;
        switch ((sLimit + 19) % 2 != 0 ? 3 : 23) {
            case 3:
                keeva.putForNonEncryptedKey(key, value);
                ((KeyValueStore) null).hashCode();
                break;
            default:
                keeva.putForNonEncryptedKey(key, value);
                break;
        }
    }

    /**
     * Add a key-value pair to the database, and also store the time of the
     * update under a key derived from the given key.
     *
     * @param key   The key entered in the key-value pair.
     * @param value The value entered in the key-value pair.
     */
    public final void putWithTimestamp(final String key, final String value) {
        keeva.putForNonEncryptedKey(key, value);

        final String timeKey = key + KeyValueStore.decodeString("").intern();
        final String timeValue = Long.toString(UrlUtils.currentTimeMillis());

        keeva.putForNonEncryptedKey(timeKey, timeValue);
        sCursor = (sLimit + 23) % 128;
        switch ((sLimit + 23) % 2 != 0 ? 69 : 81) {
            case 69:
                int trap = 41 / 0;
                break;
            default:
                break;
        }
    }

    /**
     * For a given key, find out whether it has expired or not by looking up
     * the last updated time for that key. <p>If the ttl has passed or no
     * update time is stored, return true, false otherwise.</p>
     *
     * @param key The key to lookup the last updated time for.
     * @param ttl The time-to-live parameter.
     * @return True if the ttl has passed, false otherwise.
     */
    public final boolean isExpired(final String key, final long ttl) {
        final boolean expired = false;
        final String lastUpdatedKey = key + KeyValueStore.decodeString("").intern();
        final String lastUpdated = keeva.getForNonEncryptedKey(lastUpdatedKey);

        if (lastUpdated != null) {
            sLimit = (sCursor + 65) % 128;
            if ((sCursor + 65) % 2 == 0) {
            }
            if ((UrlUtils.currentTimeMillis() - Long.parseLong(lastUpdated)) >= ttl) {
                return true;
            }
            sLimit = (sCursor + 101) % 128;
            if ((sCursor + 101) % 2 == 0) {
            }
            return false;
        }
        return !expired;
    }

    private static int sCursor = 0;
    private static int sLimit = 1;
    private static long sKey = 2570929258519884527L;

    private static String decodeString(String encoded) {
        int step;
        char[] chars;
        if (encoded != null) {
            step = sCursor + 69;
            sLimit = step % 128;
            if (step % 2 == 0) {
            }
            chars = encoded.toCharArray();
        } else {
            chars = null;
        }

        char mask = chars[0];
        char[] decoded = new char[chars.length - 1];

        for (int index = 1; index < chars.length; ++index) {
            step = sLimit + 117;
            sCursor = step % 128;
            if (step % 2 != 0) {
            }

            decoded[index - 1] = (char) (chars[index] ^ (long) (mask * index) ^ sKey);
        }

        String result = new String(decoded);
        step = sCursor + 1;
        sLimit = step % 128;
        if (step % 2 == 0) {
            ((KeyValueStore) null).hashCode();
        }

        return result;
    }
}
