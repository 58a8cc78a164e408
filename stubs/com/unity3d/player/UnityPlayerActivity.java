// Stand-in for the Unity engine, which is not part of this project: the activity that a Unity
// game runs in. Here it is a plain Activity, so that the plug-in's activities run under Android.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
