/*
 * Robolectric tests of the update flow against a loopback HTTP server that serves fixed bytes at
 * /game.apk. The first goes through the activity's updateApp: approve, check the file and the
 * installer intent, remove the file, then decline and check the quit message sent to the game. The
 * second uses a helper with a recording listener to check that a 404 download reports
 * RESULT_FAILED without starting anything, and that cancelling the dialog reports onCancel.
 */
package com.galnotra.development.avatarlibrary;

import static com.galnotra.development.avatarlibrary.TestHost.idle;
import static com.galnotra.development.avatarlibrary.TestHost.sentToGame;
import static com.galnotra.development.avatarlibrary.TestHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateHelperTest
{
    /**
     * Arbitrary bytes; they are only compared, never installed.
     */
    static final byte[] APK = "not really an apk".getBytes();

    HttpServer server;
    String base;

    @Before
    public void serveTheApk() throws Exception
    {
        // Port 0 lets the system choose a free port and backlog 0 takes the default; base is then
        // built from the chosen port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /game.apk has a handler; other paths get the server's 404, which the failure test
        // relies on.
        server.createContext("/game.apk", exchange ->
        {
            // The declared length matches the body, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(APK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    /**
     * Idles before the click so the dialog posted by updateApp is showing, and after it so the
     * download and its callbacks finish before the asserts.
     */
    static AlertDialog answer(int button)
    {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void updateDownloadsInstallsAndRemovesTheApk() throws Exception
    {
        AvatarUnityPlayerActivity activity = start();
        File folder = new File(activity.getCacheDir(), "update");
        // The last argument names the Unity object that receives the quit message, seen below as
        // Updater.QuitGameFromAndroid().
        activity.updateApp(base + "/game.apk", folder.getPath(), "Version 2 is out", "Updater");
        idle();
        assertEquals("Version 2 is out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        // The helper writes to folder/update.apk, and its bytes must match what the server sent.
        File apk = new File(folder, AppUpdateHelper.APK_NAME);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Deletes the file through the path stored in preferences at download time.
        activity.removeDownloadedAPK();
        assertFalse(apk.exists());

        activity.updateApp(base + "/game.apk", folder.getPath(), "Version 2 is out", "Updater");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Only the quit message is expected; the earlier successful update sent nothing to the
        // game.
        assertEquals(Arrays.asList("Updater.QuitGameFromAndroid()"), sentToGame());
    }

    @Test
    public void failedDownloadAndCancelReachTheListener()
    {
        AvatarUnityPlayerActivity activity = start();
        final List<String> heard = new ArrayList<>();
        AppUpdateHelper helper = new AppUpdateHelper(activity, new AppUpdateListener()
        {
            public void onQuit() { heard.add("quit"); }
            public void onCancel() { heard.add("cancel"); }
            public void onResult(int result) { heard.add("result " + result); }
        });
        // missing.apk has no handler, so the server answers 404 and download reports
        // RESULT_FAILED.
        helper.updateApp(activity, base + "/missing.apk", activity.getCacheDir().getPath(), "Version 2");
        answer(DialogInterface.BUTTON_POSITIVE);
        // A failed download must not start the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());

        helper.updateApp(activity, base + "/game.apk", activity.getCacheDir().getPath(), "Version 2");
        idle();
        // Cancelling, unlike either button, reaches onCancel.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        // The failed result comes first and the cancel second; no quit was heard.
        assertEquals(Arrays.asList("result " + AppUpdateHelper.RESULT_FAILED, "cancel"), heard);
        // This helper reports to its own listener, so nothing reaches the game.
        assertTrue(sentToGame().isEmpty());
    }
}
