/*
 * Sends requests in the background. sendJson and sendMessage check the target and wrap the HTTP
 * call in a ResponseSupplier, and enqueue starts a RequestTask for it. The sender owns the
 * NetworkReceiver that RequestTask and ReadyWaitListener use to wait for connectivity. flush
 * unregisters the receiver and blocks further enqueues; nothing resets it.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

public final class TraceSender {
	NetworkReceiver networkReceiver;
	private boolean flushed = false;
	private Context appContext;
	
	public TraceSender(Context context) {
		// Keeps the application context, not the passed one, so the sender does not hold an
		// Activity.
		appContext = context.getApplicationContext();
		networkReceiver = new NetworkReceiver(context.getApplicationContext());
	}
	
	public final NetworkReceiver getNetworkReceiver() {
		return networkReceiver;
	}
	
	/**
	 * After this, every enqueue logs an error and drops the request without calling its listener.
	 */
	public final void flush() {
		networkReceiver.unregister();
		flushed = true;
	}
	
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
    public final void sendJson(final String endpoint, final JSONObject json, ResultListener listener) {
        // TextUtils.isEmpty also catches null, so a missing endpoint is only logged and the
        // listener is never called.
        if (TextUtils.isEmpty(endpoint)) {
            LogUtils.LogError(logTag, decryptString(-22, (byte) 46, -1512186134, -2146173529, (short) 0).intern());
            return;
        }
        this.enqueue(listener, new ResponseSupplier() {
            @Override
			public final EventPayload get() {
                // Runs later on the task's background thread; json and endpoint are the values
                // captured at call time.
                return HttpTransport.sendJson(json, endpoint);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public final void sendMessage(final String url, ResultListener listener) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.LogError(logTag, decryptString(-22, (byte) 46, -1512186134, -2146173529, (short) 0).intern());
            return;
        }
        this.enqueue(listener, new ResponseSupplier() {
            @Override
			public final EventPayload get() {
                return HttpTransport.fetch(url);
            }
        });
    }
	
	interface ResponseSupplier {
		EventPayload get();
	} 
    
    //
    // Internal
    //
    
	/**
	 * Enqueue a request to be made asynchronously.
	 *
	 * @param listener receives the response on the UI thread
	 * @param supplier responsible for collecting the response object on a background thread
	 */
	final void enqueue(ResultListener listener, ResponseSupplier supplier) {
		if (this.flushed) {
			LogUtils.LogError(logTag, decryptString(-36, (byte) 21, -1512186136, -2146173453, (short) 0).intern());
			return;
		}
				
		// Builds a new RequestTask for each request, because an AsyncTask instance can only be
		// executed once.
		UrlUtils.executeTask(new RequestTask(this), listener, supplier);
	}
	
	private static int keyOffset = 2146173529;
	private static int keyShift = 99;
	private static byte[] keyBytes = new byte[]{};
	private static int keySeed = 1512186219;

	/**
	 * Computed during class initialization from the static fields declared above it, so those must
	 * keep coming first.
	 */
	static String logTag = decryptString(-78, (byte) -71, -1512186136, -2146173391, (short) 0).intern();

	/**
	 * The length is keyShift plus key, unless that sum is -1, in which case it is read from
	 * keyBytes. The first char is keySeed plus seed. Each later char adds the previous one to a
	 * keyBytes entry read backwards, shifted by offsetShift and XORed with charKey.
	 */
	private static String decryptString(int key, byte charKey, int seed, int offset, short offsetShift) {
		StringBuilder buf = new StringBuilder();
		int length = keyShift + key;
		boolean externalKey = (length == -1);
		if (externalKey) {
			// The length is read from the key material itself.
			if (keyBytes == null) {
				length = (short) (((short[]) null)[keyOffset + offset] + keyShift);
			} else {
				length = (byte) (keyBytes[keyOffset + offset] + keyShift);
			}
		}
		if (length > 0) {
			int stringIndex = keyOffset + (offset + length - 2) + (externalKey ? 1 : 0);
			char currC = (char) (keySeed + seed);
			buf.append(currC);
			for (int i = 1; i < length; i++) {
				if (keyBytes != null) {
					currC = (char) (((byte) (keyBytes[stringIndex] + offsetShift) ^ charKey) + currC);
				} else {
					currC = (char) (((short) (((short[]) null)[stringIndex] + offsetShift) ^ charKey) + currC);
				}
				stringIndex--;
				buf.append(currC);
			}
		}
		return buf.toString();
	}
}
