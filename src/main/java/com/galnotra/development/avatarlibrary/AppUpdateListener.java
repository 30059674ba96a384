package com.galnotra.development.avatarlibrary;

/**
 * How the player answered the update dialog, and how the download ended (AppUpdateHelper's
 * RESULT_* codes).
 */
public interface AppUpdateListener
{
    void onQuit();

    void onCancel();

    void onResult(int result);
}
