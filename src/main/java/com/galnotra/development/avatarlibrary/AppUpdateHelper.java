/*
 * Takes an update from a yes/no dialog to an install request. updateApp posts the dialog to the UI
 * thread. Its positive button calls download, which first records the target path in private
 * preferences and then runs an AsyncTask that streams the URL into that file. On success,
 * onPostExecute starts an ACTION_VIEW intent for the APK. The listener hears onQuit, onCancel, or
 * onResult with one of the RESULT_* codes, and onDestroy tears down whichever of the dialog and
 * the task exist.
 */
package com.galnotra.development.avatarlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the player whether to update; on yes, downloads the new APK and hands it to the system's
 * package installer. The downloaded file's path is kept in preferences, so that a later start can
 * remove it.
 */
public class AppUpdateHelper
{
    /**
     * Codes passed to AppUpdateListener.onResult from onPostExecute.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * File name inside the caller's folder; the test reads it to find the downloaded file.
     */
    static final String APK_NAME = "update.apk";
    /**
     * Preferences file and key that hold the path of the last download, read back by
     * removeDownloadedApk.
     */
    private static final String PREFS = "app_update";
    private static final String KEY_APK = "apk";

    /**
     * Used for preferences and to start the installer; the dialog is built on the activity passed
     * to updateApp instead.
     */
    private final Activity m_activity;
    private final AppUpdateListener m_listener;
    /**
     * Null until updateApp's runnable has run; kept only so onDestroy can dismiss it.
     */
    private AlertDialog m_dialog;
    /**
     * Null until download is first called; kept so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Integer> m_download;

    public AppUpdateHelper(Activity activity, AppUpdateListener listener)
    {
        m_activity = activity;
        m_listener = listener;
    }

    /**
     * Works from any thread because the dialog is built on the UI thread; detail becomes the
     * dialog message and url and folder wait in the button handler.
     */
    public void updateApp(final Activity activity, final String url, final String folder, final String detail)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_title)
                        .setMessage(detail)
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The target is always folder/update.apk, and FileOutputStream
                                // truncates it, so each download replaces the previous file.
                                download(url, new File(folder, APK_NAME));
                            }
                        })
                        .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                m_listener.onQuit();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Reached when the dialog is dismissed by back or an outside tap
                                // rather than by either button.
                                m_listener.onCancel();
                            }
                        })
                        .create();
                m_dialog.show();
            }
        });
    }

    void download(final String url, final File apk)
    {
        // Saved before the task starts, so a failed or interrupted download still leaves a path
        // for removeDownloadedApk.
        prefs().edit().putString(KEY_APK, apk.getPath()).apply();
        m_download = new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... voids)
            {
                // The result is ignored; if the folder still cannot be made, FileOutputStream
                // throws and the catch turns it into RESULT_FAILED.
                apk.getParentFile().mkdirs();
                HttpURLConnection connection = null;
                try
                {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status but 200, such as 404 for an unknown path, fails before the file
                    // is opened, so no partial file is written.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        return RESULT_FAILED;
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk))
                    {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Copies in 8 KiB chunks and stops at the next chunk once cancel(true)
                        // from onDestroy marks the task cancelled.
                        while ((read = in.read(buffer)) != -1 && !isCancelled())
                        {
                            out.write(buffer, 0, read);
                        }
                    }
                    // Also reached after a cancelled copy, but AsyncTask then calls onCancelled
                    // instead of onPostExecute, so no install starts from a partial file.
                    return RESULT_SUCCESS;
                }
                catch (IOException e)
                {
                    return RESULT_FAILED;
                }
                finally
                {
                    // Null when the URL is malformed or openConnection throws, which are both
                    // IOExceptions caught above.
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                if (result == RESULT_SUCCESS)
                {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // The package-archive MIME type routes the file to the system's package
                    // installer.
                    install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    m_activity.startActivity(install);
                }
                // Called after the installer is requested on success, and alone on failure.
                m_listener.onResult(result);
            }
        };
        m_download.execute();
    }

    private SharedPreferences prefs()
    {
        return m_activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * With no stored path nothing happens. The delete result is ignored, so an already missing
     * file still clears the key.
     */
    public void removeDownloadedApk()
    {
        String path = prefs().getString(KEY_APK, null);
        if (path != null)
        {
            new File(path).delete();
            prefs().edit().remove(KEY_APK).apply();
        }
    }

    /**
     * Either field may still be null if updateApp or download never ran.
     */
    public void onDestroy()
    {
        if (m_dialog != null)
        {
            m_dialog.dismiss();
        }
        if (m_download != null)
        {
            m_download.cancel(true);
        }
    }
}
