/*
 * Stand-in for Unity's engine player (Unity is the host that loads this plug-in and is not
 * rebuilt here). It only keeps the current activity and logs, under the tag "Unity", what the
 * Java side hands to the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Only logs in this stub, unlike Unity, which calls that GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void configurationChanged(Configuration config) {
        Log.i("Unity", "configurationChanged " + config);
    }
}
