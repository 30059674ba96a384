package com.galnotra.development.avatarlibrary;

import static com.galnotra.development.avatarlibrary.TestHost.idle;
import static com.galnotra.development.avatarlibrary.TestHost.sentToGame;
import static com.galnotra.development.avatarlibrary.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.galnotra.development.avatarlibrary.invitation.MessageFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AvatarUnityPlayerActivityTest
{
    @Test
    public void startsFromTheLauncherAndClosesOnDestroy()
    {
        ActivityController<AvatarUnityPlayerActivity> controller = TestHost.launch();
        AvatarUnityPlayerActivity activity = controller.get();

        assertTrue(((ViewGroup) activity.findViewById(R.id.unity)).getChildAt(0) instanceof UnityPlayer);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.web_float_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.web_full_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(MessageFragment.TAG));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.messageFrame)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(DeviceUtils.getGoogleAID());
        assertEquals("init", ShadowLog.getLogsForTag("FMOD").get(0).msg);

        controller.pause().stop().destroy();
        assertEquals("close", ShadowLog.getLogsForTag("FMOD").get(1).msg);
    }
}
