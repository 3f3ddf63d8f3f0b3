package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously wraps database events. Provides an interface for saves,
 * deletions, and fetches.
 *
 */
public final class AsyncStore {
    /**
     * Instantiates a new AsyncStore.
     *
     * @param prefix   A String prefix for saving records, a simple memory
     *                 namespace.
     * @param tag      A tag used in all of the log messages.
     * @param database A database to use for storing records to.
     */
    public AsyncStore(String tag, String prefix, KeyValueStore database) throws UnsupportedEncodingException {
        keyPrefix = prefix;
        maxRecordsToSave = 10000;
        this.tag = tag;
        this.database = database;
        // Make a separate HandlerThread to process records asynchronously
        final HandlerThread thread = new HandlerThread(decodeString("", false, new int[]{}).intern());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static RequestPayload fromJson(JSONObject json) {
        final RequestPayload payload = new RequestPayload(json);
        sCursor = (sLimit + 1) % 128;
        if ((sLimit + 1) % 2 != 0) {
        }
        return payload;
    }

    public interface ListCallback {
        void onResult(List<RequestPayload> records);
    }

    static int sCursor = 0;
    static int sLimit = 1;
    private static char[] sKeyChars = {};

    private Handler handler;

    private boolean closed = false;

    String tag = "";
    KeyValueStore database;
    String keyPrefix = "";
    private int maxRecordsToSave = 0;

    /**
     * Fetches records from a database in an asynchronous way on a separate
     * thread.
     *
     * @param count    The number of records to fetch.
     * @param callback A callback to receive a {@link List} of {@link RequestPayload}
     * generated from the database query.
     */
    public final void fetchRecords(final int count, final ListCallback callback) {
        handler.post(new SafeRunnable() {
            private static int sCursor = 0;
            private static int sLimit = 1;
            private static long sKey = 7054096812691095950L;

            @Override
            public final void safeRun() throws UnsupportedEncodingException {
                final List<RequestPayload> requestPayloads = new ArrayList<RequestPayload>();
                final HashMap<String, String> tbRecords = database.queryMapLimited(
                        keyPrefix + decodeString("").intern(),
                        count);
                sLimit = (sCursor + 71) % 128;
                if ((sCursor + 71) % 2 == 0) {
                }
                for (final String tbRecord : tbRecords.values()) {
                    try {
                        final JSONObject jsonObject = new JSONObject(tbRecord);
                        requestPayloads.add(new RequestPayload(
                                jsonObject.getJSONObject(decodeString("").intern()),
                                true,
                                jsonObject.getString(decodeString("").intern())));
                    } catch (final Exception e) {
                        LogUtils.LogError(AsyncStore.decodeString("", true, new int[]{}).intern() + tag + AsyncStore.decodeString("", true, new int[]{}).intern(),
                                decodeString("").intern() + tbRecord);
                    }
                }

                MainThread.runOnUiThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        callback.onResult(requestPayloads);
                    }
                });
                sCursor = (sLimit + 59) % 128;
                if ((sLimit + 59) % 2 != 0) {
                }
            }

            @Override
            public final void onThrowableCaught(final Throwable t) {
                super.onThrowableCaught(t);

                MainThread.runOnUiThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        callback.onResult(new ArrayList<RequestPayload>());
                    }
                });
                sCursor = (sLimit + 99) % 128;
                if ((sLimit + 99) % 2 != 0) {
                    int trap = 22 / 0;
                }
            }

            private static String decodeString(String encoded) {
                int step = sCursor + 57;
                sLimit = step % 128;
                if (step % 2 == 0) {
                }
                char[] chars;
                if (encoded != null) {
                    chars = encoded.toCharArray();
                    step = sLimit + 83;
                    sCursor = step % 128;
                    if (step % 2 != 0) {
                    }
                } else {
                    chars = null;
                }

                char mask = chars[0];
                char[] decoded = new char[chars.length - 1];

                for (int index = 1; index < chars.length; ++index) {
                    decoded[index - 1] = (char) (chars[index] ^ (long) (mask * index) ^ sKey);
                }

                String result = new String(decoded);
                step = sLimit + 123;
                sCursor = step % 128;
                if (step % 2 != 0) {
                    int trap = ((Object[]) null).length;
                }

                return result;
            }
        });
        sLimit = (sCursor + 25) % 128;
        if ((sCursor + 25) % 2 == 0) {
            ((AsyncStore) null).hashCode();
        }
    }

    /**
     * @return The number of {@link RequestPayload} in the database held by this
     * {@link AsyncStore}.
     */
    public final int count() throws UnsupportedEncodingException {
        int recordCount = database.count(keyPrefix + decodeString("", false, new int[]{}).intern());
        sCursor = (sLimit + 9) % 128;
        switch ((sLimit + 9) % 2 != 0 ? 1 : 0) {
            case 1:
                ((AsyncStore) null).hashCode();
                break;
            default:
                break;
        }
        return recordCount;
    }

    /**
     * Saves a record in an asynchronous manner on a separate thread.
     *
     * @param tp       The {@link RequestPayload} to save to a records database.
     * @param callback A callback to run once the record has been saved or the
     *                 store is full.
     */
    public final void saveRecord(final RequestPayload tp, final Runnable callback) {
        this.handler.post(new SafeRunnable() {
            private static int sCursor = 0;
            private static int sLimit = 1;
            private static long sKey = -6273484653932501170L;
            private static char[] sKeyChars = new char[]{};

            @Override
            public final void safeRun() throws UnsupportedEncodingException {
                sCursor = (sLimit + 69) % 128;
                if ((sLimit + 69) % 2 != 0) {
                }
                if (!(AsyncStore.this.database.count(AsyncStore.this.keyPrefix + decodeString(1, '\u36a1', 0).intern()) > AsyncStore.this.maxRecordsToSave)) {
                    final String key = AsyncStore.this.keyPrefix + tp.getRequestId();

                    switch (!TextUtils.isEmpty(key) ? 1 : 0) {
                        case 1:
                            final String value;
                            try {
                                value = tp.toJsonObject().toString();
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            LogUtils.LogDebug(AsyncStore.decodeString("", true, new int[]{}).intern() + AsyncStore.this.tag + AsyncStore.decodeString("", true, new int[]{}).intern(),
                                    decodeString(15, '\uf14d', 46).intern(), value);

                            AsyncStore.this.database.put(key, value);
                            break;
                        default:
                            sLimit = (sCursor + 93) % 128;
                            switch ((sCursor + 93) % 2 == 0 ? 43 : 82) {
                                case 82:
                                    LogUtils.LogError(AsyncStore.decodeString("", true, new int[]{}).intern() + AsyncStore.this.tag + AsyncStore.decodeString("", true, new int[]{}).intern(),
                                            decodeString(45, '\u0000', 1).intern());
                                    return;
                                default:
                                    LogUtils.LogError(AsyncStore.decodeString("", true, new int[]{}).intern() + AsyncStore.this.tag + AsyncStore.decodeString("", true, new int[]{}).intern(),
                                            decodeString(26, '\u0000', 1).intern());
                                    return;
                            }
                    }
                }

                MainThread.runOnUiThread(callback);
            }

            private static String decodeString(int length, char mask, int offset) {
                sLimit = (sCursor + 71) % 128;
                if ((sCursor + 71) % 2 == 0) {
                }

                char[] decoded = new char[length];
                sCursor = (sLimit + 85) % 128;
                if ((sLimit + 85) % 2 != 0) {
                }

                for (int index = 0; index < length; ++index) {
                    sLimit = (sCursor + 35) % 128;
                    if ((sCursor + 35) % 2 == 0) {
                    }

                    decoded[index] = (char) (sKeyChars[offset + index] ^ index * sKey ^ mask);
                }

                return new String(decoded);
            }
        });
        sCursor = (sLimit + 11) % 128;
        if ((sLimit + 11) % 2 != 0) {
        }
    }

    /**
     * Deletes a record in an asynchronous manner on a separate thread. This
     * does not check to see if a record actually was deleted.
     *
     * @param tp The {@link RequestPayload} to delete from a record database.
     */
    public final void deleteRecord(final RequestPayload tp) {
        this.handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                AsyncStore.this.database.remove(AsyncStore.this.keyPrefix + tp.getRequestId());
            }
        });
        sLimit = (sCursor + 15) % 128;
        switch ((sCursor + 15) % 2 == 0 ? 33 : 79) {
            case 79:
                break;
            default:
                int trap = 46 / 0;
                break;
        }
    }

    // Decodes an obfuscated string from the shared character table.
    static String decodeString(String encoded, boolean reverse, int[] params) throws UnsupportedEncodingException {
        int step = sCursor + 39;
        sLimit = step % 128;
        if (step % 2 == 0) {
            ((AsyncStore) null).hashCode();
        }
        byte[] flags = encoded != null ? encoded.getBytes("") : null;

        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = new char[length];
        System.arraycopy(sKeyChars, offset, source, 0, length);

        char[] decoded;
        if (flags != null) {
            decoded = new char[length];
            char previous = '\0';
            for (int index = 0; index < length; index++) {
                int loopStep = sLimit + 107;
                sCursor = loopStep % 128;
                if (loopStep % 2 != 0) {
                }
                if (flags[index] == 1) {
                    decoded[index] = (char) ((source[index] << 1) + 1 - previous);
                } else {
                    decoded[index] = (char) ((source[index] << 1) - previous);
                }
                previous = decoded[index];
            }
        } else {
            decoded = source;
        }

        if (rotation > 0) {
            int rotateStep = sLimit + 17;
            sCursor = rotateStep % 128;
            if (rotateStep % 2 != 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 1, copy, 0, length);
                System.arraycopy(copy, 1, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 1, length % rotation);
            } else {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
        }

        char[] result;
        if (reverse) {
            result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = decoded[length - index - 1];
            }
        } else {
            result = decoded;
        }

        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                int shiftStep = sLimit + 59;
                sCursor = shiftStep % 128;
                if (shiftStep % 2 != 0) {
                }
                result[index] -= shift;
            }
        }
        return new String(result);
    }
}
