/*
 * Stand-in for the Wasabii sign-in service's event tracking (a sign-in service, not rebuilt here):
 * it logs each event with every field it was given, under the tag "Wasabii".
 */
package com.uilogin.wasabiilogin;

import android.content.Context;
import android.util.Log;

public class EventClass {
    private final String appId;

    public EventClass(Context context, String appId) {
        this.appId = appId;
    }

    public void LogEvent_Tracking(int gameId, int event, int value, String label, int amount, String product, String transaction) {
        Log.i("Wasabii", "event " + event + " game " + gameId + " app " + appId + " value " + value
                + " label " + label + " amount " + amount + " product " + product + " transaction " + transaction);
    }
}
