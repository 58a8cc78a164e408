// Stand-in for the Unity engine, which is not part of this project. A message that the real
// engine would hand to a game object's method is written to the Android log instead.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
