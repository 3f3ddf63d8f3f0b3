// Stand-in for Unity's player (the host program that loads these plug-ins): only what the plug-ins use.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	/** The Unity activity in front, set by UnityPlayerActivity. */
	public static Activity currentActivity;

	/** What Unity received through the plug-ins' native delegates, in order: { delegate name, arguments... }. */
	public static final List<Object[]> delegateCalls = Collections.synchronizedList(new ArrayList<Object[]>());

	/** Called by the plug-ins' native libraries (stubs/native): records a delegate call. */
	public static void receiveDelegateCall(String delegate, Object[] arguments)
	{
		Object[] call = new Object[arguments.length + 1];
		call[0] = delegate;
		System.arraycopy(arguments, 0, call, 1, arguments.length);
		delegateCalls.add(call);
	}
}
