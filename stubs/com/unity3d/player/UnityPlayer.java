// Stand-in for Unity's player (the host program that loads these plug-ins): only what the plug-ins use.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/** The Unity activity in front, set by UnityPlayerActivity. */
	public static Activity currentActivity;
}
