/*
 * Robolectric tests of the host activity as the game drives it: startup views and logging, the
 * Play Services error path, Google sign-in through a faked account chooser, the friend-request
 * event, free disk space and auto-rotate. The helpers in the middle build a signed-out activity
 * whose results go to the Unity object Login, answer the chooser with a chosen account Intent, and
 * parse the JSON out of the last onSignInResult message. Counts of sentToGame entries check how
 * many messages each step produced, which shows which steps tell the game nothing.
 */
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.development.avatarlibrary.invitation.MessageFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvatarUnityPlayerActivityTest
{
    /**
     * Checks the launched screen: Unity view in its frame, both web layers and the progress bar
     * invisible, the message fragment attached, no dialog shown, and the advertising ID already
     * set.
     */
    @Test
    public void startsFromTheLauncherAndClosesOnDestroy()
    {
        ActivityController<AvatarUnityPlayerActivity> controller = TestHost.launch();
        AvatarUnityPlayerActivity activity = controller.get();

        // UnityPlayer must be the first child of the unity frame.
        assertTrue(((ViewGroup) activity.findViewById(R.id.unity)).getChildAt(0) instanceof UnityPlayer);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.web_float_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.web_full_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(MessageFragment.TAG));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.messageFrame)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(DeviceUtils.getGoogleAID());
        // Indexes 0 and 1 assume FMOD logs nothing else between launch and destroy: init at start,
        // close at destroy.
        assertEquals("init", ShadowLog.getLogsForTag("FMOD").get(0).msg);

        // Runs the full teardown so the close entry is logged.
        controller.pause().stop().destroy();
        assertEquals("close", ShadowLog.getLogsForTag("FMOD").get(1).msg);
    }

    /**
     * Builds the activity directly rather than through TestHost and expects the Play Services
     * error dialog to be showing right after setup.
     */
    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndSignInWaits()
    {
        AvatarUnityPlayerActivity activity = Robolectric.buildActivity(AvatarUnityPlayerActivity.class).setup().get();
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());

        // While the error dialog is up, signIn starts no chooser.
        activity.signIn(false, false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Dismissing the error dialog has to finish the activity.
        missing.dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Prefix under which the test host records messages to the Unity object registered as Login.
     */
    static final String LOGIN = "Login.";

    /** The account chooser answers the sign-in intent with the account that the user picked. */
    static void choose(AvatarUnityPlayerActivity activity, Intent result)
    {
        // chooser is null, and the test fails, if signIn started no activity; the intent has to
        // carry the server client ID from resources.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(activity.getString(R.string.server_client_id), chooser.intent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
        // The pick always returns RESULT_OK; a failed choice travels in the Intent's status code
        // extra instead.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }

    /**
     * expired marks the account stale, which the refresh test uses to force the chooser again.
     */
    static Intent account(String id, boolean expired)
    {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Player " + id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-" + id)
                .putExtra(GoogleSignIn.EXTRA_EXPIRED, expired);
    }

    static JSONObject lastSignIn() throws Exception
    {
        List<String> sent = sentToGame();
        // Only the last message is parsed; earlier sign-in results are ignored.
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.startsWith(LOGIN + "onSignInResult("));
        // Strips Login.onSignInResult( and the closing parenthesis to leave the JSON payload.
        return new JSONObject(last.substring((LOGIN + "onSignInResult(").length(), last.length() - 1));
    }

    /**
     * Signing out first means the next plain signIn has to open the chooser; it also puts one
     * onSignOutResult into sentToGame.
     */
    static AvatarUnityPlayerActivity signedOut()
    {
        AvatarUnityPlayerActivity activity = start();
        activity.getGoogleSignIn().registerUnityObject("Login");
        activity.getGoogleSignIn().signOut();
        return activity;
    }

    /**
     * Afterwards sentToGame holds two messages: the sign-out and the first sign-in result.
     */
    static AvatarUnityPlayerActivity signedInAs(String id)
    {
        AvatarUnityPlayerActivity activity = signedOut();
        activity.signIn(false, false);
        choose(activity, account(id, false));
        return activity;
    }

    @Test
    public void signInOpensTheChooserThenReusesTheAccount() throws Exception
    {
        AvatarUnityPlayerActivity activity = signedOut();
        String aid = DeviceUtils.getGoogleAID();
        assertEquals(Arrays.asList(LOGIN + "onSignOutResult()"), sentToGame());

        // The result is still expected to carry the ID read before it was cleared, not a null.
        DeviceUtils.setGoogleAID(null);
        activity.getGoogleSignIn().signIn(false, false);
        choose(activity, account("7", false));
        JSONObject sent = lastSignIn();
        assertEquals("7", sent.getString("id"));
        assertEquals("7@example.com", sent.getString("email"));
        assertEquals("Player 7", sent.getString("displayName"));
        assertEquals("token-7", sent.getString("idToken"));
        assertEquals(aid, sent.getString("aid"));
        assertEquals(0, sent.getInt("error"));

        // A second plain signIn reuses the account: no chooser, and a third message with the same
        // id.
        activity.getGoogleSignIn().signIn(false, false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("7", lastSignIn().getString("id"));
        // Sign-out, first sign-in, repeated sign-in.
        assertEquals(3, sentToGame().size());
    }

    @Test
    public void switchAccountSignsOutAndOpensTheChooser() throws Exception
    {
        AvatarUnityPlayerActivity activity = signedInAs("7");
        // Switching signs the old account out without a message to the game (the count stays 2)
        // and then opens the chooser.
        activity.signIn(true, false);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals(2, sentToGame().size());
        choose(activity, account("8", false));
        assertEquals("8", lastSignIn().getString("id"));
    }

    @Test
    public void refreshSignsInSilentlyOrReopensTheChooser() throws Exception
    {
        AvatarUnityPlayerActivity activity = signedInAs("7");
        // Refreshing a valid account signs in without the chooser and sends a third message.
        activity.signIn(false, true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(3, sentToGame().size());
        assertEquals("7", lastSignIn().getString("id"));

        // Account 9 comes back expired; the following plain signIn drops it and opens the chooser
        // again instead of reusing it.
        activity.signIn(true, false);
        choose(activity, account("9", true));
        activity.signIn(false, false);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        choose(activity, account("10", false));
        assertEquals("10", lastSignIn().getString("id"));
        // Sign-out, 7, refreshed 7, 9, 10.
        assertEquals(5, sentToGame().size());
    }

    @Test
    public void failedChoiceReachesTheGameAsAnError() throws Exception
    {
        AvatarUnityPlayerActivity activity = signedOut();
        activity.signIn(false, false);
        // The status code is passed through unchanged as error, the other account fields keep
        // their empty defaults, and aid is still filled.
        choose(activity, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 12501));
        JSONObject sent = lastSignIn();
        assertEquals(12501, sent.getInt("error"));
        assertEquals("", sent.getString("id"));
        assertEquals(DeviceUtils.getGoogleAID(), sent.getString("aid"));
    }

    @Test
    public void friendRequestIsLoggedAndFreeSpaceComesInMiB()
    {
        AvatarUnityPlayerActivity activity = start();
        activity.logSentFriendRequestEvent();
        // The first AppEvents log line must be the event name.
        assertEquals("sentFriendRequest", ShadowLog.getLogsForTag("AppEvents").get(0).msg);

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 3000, 2560);
        // Uses the available block count, not the free one: with the shadow's 4096-byte blocks,
        // 2560 × 4096 / 1048576 = 10 MiB.
        assertEquals(2560L * 4096 / (1024 * 1024), AvatarUnityPlayerActivity.GetFreeDiskSpace());
    }

    @Test
    public void screenFollowsTheDeviceOnlyWithAutoRotate()
    {
        AvatarUnityPlayerActivity activity = start();
        int initial = activity.getRequestedOrientation();
        // With auto-rotate off, a clear reading of 88 must leave the requested orientation as it
        // was.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        activity.mOrientationEventListener.onOrientationChanged(88);
        assertEquals(initial, activity.getRequestedOrientation());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Each pair is a sensor angle and the orientation it must produce; 10 and 350 both fall in
        // the portrait band that wraps past 0.
        int[][] readings = {{88, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {10, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {190, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}, {265, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {350, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
        for (int[] reading : readings)
        {
            activity.mOrientationEventListener.onOrientationChanged(reading[0]);
            assertEquals(reading[1], activity.getRequestedOrientation());
        }
        activity.mOrientationEventListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        // ORIENTATION_UNKNOWN is ignored, so the portrait requested for 350 remains.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
