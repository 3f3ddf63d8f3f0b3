/*
 * Tracks whether the device has a usable network and runs listener tasks when it connects. The
 * constructor registers the receiver with the application context for one action, and unregister
 * removes it. Each matching broadcast either marks the receiver disconnected because a boolean
 * extra is set, or asks ConnectivityManager for the active network and sets the flag from it. The
 * connected flag and the listener set share the instance lock.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 Custom broadcast receiver for listening to network status changes.
 */
public final class NetworkReceiver extends BroadcastReceiver {
	private static long seed64 = 3415044324289620426L;
	private static char[] cipherTable = new char[]{};

	private static String TAG = decode(27, (char) 0, 187).intern();

	private Context context;
	private boolean connected = false;
	private Set<Task> listeners;

	public NetworkReceiver(Context context) {
		// Registration and unregister both use this stored context, so unregister undoes the
		// registration made here.
		this.context = context.getApplicationContext();

		LogUtils.LogDebug(TAG, decode(30, (char) 0, 0).intern());

		IntentFilter filter = new IntentFilter();
		filter.addAction(decode(36, (char) 39506, 30).intern());
		this.context.registerReceiver(this, filter);

		listeners = new HashSet<Task>();
	}

	public final void unregister() {
		context.unregisterReceiver(this);
	}

	public final synchronized void addListener(Task task) {
		listeners.add(task);
	}

	public final synchronized void removeListener(Task task) {
		listeners.remove(task);
	}

	/**
	 * Synchronized method that returns a <i>copy</i> of the set of listeners.
	 * @return A <b>copy</b> of the set of listeners.
	 */
	private synchronized Set<Task> snapshotListeners() {
		// Iterating a copy lets tasks add or remove listeners during notification without a
		// ConcurrentModificationException, and execute runs outside the lock.
		return new HashSet<Task>(listeners);
	}

	private void notifyConnected() throws UnsupportedEncodingException {
		for (Task task : snapshotListeners()) {
			task.execute();
		}
	}

	private void notifyDisconnected() {
		for (Task task : snapshotListeners()) {
			// listeners are only walked, nothing is called on disconnect
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			// The decode arguments match those used for the filter, so only the registered action
			// gets past this check.
			if (!intent.getAction().equals(
					decode(36, (char) 39506, 30).intern())) {
				return;
			}
			LogUtils.LogDebug(TAG, decode(27, (char) 0, 66).intern());
			// When this extra is true, the method returns before ConnectivityManager is queried.
			if (intent.getBooleanExtra(decode(14, (char) 35906, 93).intern(), false)) {
				LogUtils.LogDebug(TAG, decode(31, (char) 0, 107).intern());
				for (Task task : snapshotListeners()) {
					// listeners are only walked, nothing is called on disconnect
				}
				setConnected(false);
				return;
			}

			ConnectivityManager mConnectivityManager = (ConnectivityManager) this.context
					.getSystemService(decode(12, (char) 0, 175).intern());
			NetworkInfo activeNetInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				LogUtils.LogDebug(TAG,
						new StringBuilder().append(decode(8, (char) 0, 156).intern())
						.append(activeNetInfo.getTypeName()).append(decode(11, (char) 46249, 164).intern())
						.toString());
				setConnected(true);
				notifyConnected();
			} else {
				setConnected(false);
				notifyDisconnected();
			}
		} catch (Exception e) {
			// Any exception, including one thrown by a task's execute, is logged and swallowed,
			// and the flag keeps whatever value was last set.
			TraceLogger.logError(TAG, decode(18, (char) 0, 138).intern(), e, false);
		}
	}

	/**
	 * This is synchronized with setConnected, so callers on other threads see the value written in
	 * onReceive.
	 */
	public final synchronized boolean isConnected() {
		return connected;
	}

	private synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	// Decodes a string from the shared character table.
	private static String decode(int length, char key, int offset) {
		char[] dst = new char[length];
		for (int i = 0; i < dst.length; i++) {
			// The long XOR result is cast to char, keeping its low 16 bits; at i = 0 the product
			// is zero, so only key is applied.
			dst[i] = (char) (cipherTable[offset + i] ^ i * seed64 ^ key);
		}
		return new String(dst);
	}

}
