package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the attribution data and ADID from the Adjust SDK.
 */
public final class AttributionFetcher implements DataDispatcher {

    /**
     * Fetch attribution & ADID values.
     * @param ctx context
     * @param callback receives the attribution data
     */
    @Override
    public final void dispatch(Context ctx, final AttributionCallback callback) {

        this.refreshTask = new SafeRunnable() {
            @Override
			public final void safeRun() {
				checkAttribution(callback);
            }
        };

        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                checkAttribution(callback);
            }
        });
    }

    // Delivers the attribution once Adjust has it, otherwise retries after a delay.
    private void checkAttribution(AttributionCallback callback) {
        try {
            AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();
            if (attribution != null) {
                if (attribution != null) {
                    MainThread.runOnUiThread(new AttributionCallbackTask(callback, attribution));
                }

                // free resources
                this.handler = null;
                this.refreshTask = null;
            } else {
                synchronized(AttributionFetcher.class) {
                    if (retryPending)
                        handler.postDelayed(refreshTask, 5000L);
                }

            }
        } catch (Throwable err) {
        }
    }

    /**
     * Fetch ADID value from Adjust.
     * @return the ADID, or {@code null} if it could not be read
     */
    static String getAdid() {

        String adid = null;
    	try {
    		adid = Adjust.getAdid();

    	} catch (Throwable err) {
            LogUtils.LogError(decode(22, '\ued9a', 0).intern(),
                    decode(24, '\0', 22).intern(),
                    err);
    	}

    	return adid;
    }

    /**
     * Translate an {@code adjust.AdjustAttribution} to a key-value
     * pair<String,String> instance.
     *
     * @param attribution the instance to translate
     * @return the key-pair instance
     */
    static Map<String, String> toFieldMap(Object attribution) {
        Map<String, String> map = new HashMap<String, String>();

        Field[] fields = attribution.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                if (field.get(attribution) != null) {
                    map.put(field.getName(), (String) field.get(attribution));
                }
            } catch (Exception e) {}
        }

        return map;
    }

    private static String decode(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (ENCODED_CHARS[offset + i] ^ i * CIPHER_KEY ^ mask);
        }
        return new String(chars);
    }

    private static final long CIPHER_KEY = -3427507695409583134L;

    // Encoded character table used by decode()
    private static final char[] ENCODED_CHARS = {};

    boolean retryPending = true;

    Runnable refreshTask;

    Handler handler = new Handler(Looper.getMainLooper());
}
