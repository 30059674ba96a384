// Stand-in for Facebook's app events: an event is logged by name, nothing is sent.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName)
    {
        Log.i("AppEvents", eventName);
    }
}
