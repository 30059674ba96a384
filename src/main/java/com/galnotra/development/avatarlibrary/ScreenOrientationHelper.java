/*
 * Builds an orientation listener that maps the sensor angle to one of four fixed orientations and
 * requests it on the activity. Readings are dropped while the angle is unknown or auto-rotate is
 * off, so the last requested orientation stays.
 */
package com.galnotra.development.avatarlibrary;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

/**
 * Makes the screen follow the device while the system's auto-rotate setting is on.
 */
public class ScreenOrientationHelper
{
    public static OrientationEventListener createOrientationEventListener(final Activity activity)
    {
        return new OrientationEventListener(activity)
        {
            @Override
            public void onOrientationChanged(int degrees)
            {
                // A missing rotation setting reads as 0, i.e. off.
                if (degrees == ORIENTATION_UNKNOWN
                        || Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1)
                {
                    return;
                }
                // The nearest of the four sides: 0 is upright, 90 turned clockwise.
                int orientation;
                // Each side owns a 90° band: 315–44 portrait, 45–134, 135–224, 225–314; e.g. 88
                // gives reverse landscape and 350 portrait.
                if (degrees >= 315 || degrees < 45)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else if (degrees < 135)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                else if (degrees < 225)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                activity.setRequestedOrientation(orientation);
            }
        };
    }
}
