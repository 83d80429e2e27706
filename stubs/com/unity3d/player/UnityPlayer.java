// Stand-in for the Unity engine's UnityPlayer, which Unity itself ships at run time: only the field
// this library reads. Kept out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Nothing here assigns it; in a Unity build the engine sets it.
	 */
	public static Activity currentActivity;
}
