// Stand-in for FMOD's Java side: start-up and shut-down of the audio engine, logged.
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD
{
    public static void init(Context context)
    {
        Log.i("FMOD", "init");
    }

    public static void close()
    {
        Log.i("FMOD", "close");
    }
}
