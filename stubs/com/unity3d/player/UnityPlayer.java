// Stand-in for the Unity engine's player view: a blank view, and UnitySendMessage logs the object,
// method and text that the game would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "Unity";

    public UnityPlayer(Context context)
    {
        super(context);
    }

    public static void UnitySendMessage(String obj, String method, String text)
    {
        Log.i(TAG, obj + "." + method + "(" + text + ")");
    }
}
