/*
 * Launches the app's launcher activity under Robolectric on a device that has the Play services
 * package, and gives the tests shared helpers. start returns the set-up activity, sentToGame reads
 * back messages to the game from log entries tagged Unity, and idle drains the main looper. launch
 * has to run before anything that depends on the installed package or on inline AsyncTask work.
 */
package com.galnotra.development.avatarlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Starts the activity as the launcher does, on a device with Play services, and reads what the game was told. */
public class TestHost
{
    public static AvatarUnityPlayerActivity start()
    {
        return launch().get();
    }

    public static ActivityController<AvatarUnityPlayerActivity> launch()
    {
        // Runs AsyncTask background work at once on the calling thread instead of on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installed before setup, so an availability check that looks the package up by name
        // succeeds during start-up.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        return Robolectric.buildActivity(AvatarUnityPlayerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Messages to the game, each as "object.method(text)". */
    public static List<String> sentToGame()
    {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            sent.add(item.msg);
        }
        return sent;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
