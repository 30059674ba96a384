/*
 * Checks MessageHelper's invitation and error rows inside message_root of a launched activity,
 * along with the invitation dialog's visibility and the calls forwarded to the game object
 * registered as Lobby. Each test registers Lobby first, adds entries through MessageHelper and
 * drains the main looper before asserting. Forwarded calls are read back through
 * TestHost.sentToGame, one object.method(argument) string each.
 */
package com.galnotra.development.avatarlibrary.invitation;

import static com.galnotra.development.avatarlibrary.TestHost.idle;
import static com.galnotra.development.avatarlibrary.TestHost.sentToGame;
import static com.galnotra.development.avatarlibrary.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotra.development.avatarlibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest
{
    static final String ANN = "{\"inviteID\":\"i1\",\"gameName\":\"Chess\",\"inviterName\":\"Ann\"}";
    static final String BOB = "{\"inviteID\":\"i2\",\"gameName\":\"Go\",\"inviterName\":\"Bob\"}";

    Activity activity;
    ViewGroup messages;
    View dialog;

    @Before
    public void startAndRegister()
    {
        activity = start();
        messages = activity.findViewById(R.id.message_root);
        dialog = activity.findViewById(R.id.invitation_dialog);
        MessageHelper.registerUnityObject("Lobby");
    }

    void add(String json, boolean bgClick, boolean closeClick)
    {
        // The auto-destroy flag and duration stay false and 0 here, so no addAutoDestroy call
        // reaches the game.
        MessageHelper.addInvitation(activity, json, bgClick, closeClick, false, 0);
        idle();
    }

    void click(View item, int id)
    {
        item.findViewById(id).performClick();
    }

    String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptedInvitationIsJoinedInTheDialog()
    {
        add(ANN, false, false);
        // A JSON array adds one row per element after the existing one, giving three rows with Ann
        // first and Bob second.
        add("[" + BOB + "," + ANN.replace("i1", "i3") + "]", false, false);
        assertEquals(3, messages.getChildCount());
        assertEquals("Ann invites you to play Chess", text(messages.getChildAt(0), R.id.invite_text));
        assertEquals("Bob invites you to play Go", text(messages.getChildAt(1), R.id.invite_text));
        assertEquals(View.GONE, dialog.getVisibility());

        // Accepting takes the row out (3 to 2) and shows its text in the dialog. After join the
        // game has received removeDestroyTask(i1), then joinInvitation with the full payload.
        click(messages.getChildAt(0), R.id.invite_accept);
        assertEquals(2, messages.getChildCount());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("Ann invites you to play Chess", text(dialog, R.id.invitation_dialog_text));
        click(dialog, R.id.invitation_join);
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(Arrays.asList("Lobby.removeDestroyTask(i1)", "Lobby.joinInvitation(" + ANN + ")"), sentToGame());
    }

    @Test
    public void rejectCloseTapAndTimerTellTheGame()
    {
        add(ANN, false, false);
        click(messages.getChildAt(0), R.id.invite_accept);
        click(dialog, R.id.invitation_reject);
        add(ANN, false, false);
        // With closeClick false the close button reports rejectInvitation, the same call that
        // reject in the dialog sends.
        click(messages.getChildAt(0), R.id.invite_close);
        add(ANN, false, true);
        // With closeClick true the close button reports closeInvitation instead.
        click(messages.getChildAt(0), R.id.invite_close);
        add(ANN, true, false);
        // With bgClick true, a tap on the row body reports backgroundClick.
        messages.getChildAt(0).performClick();
        Locale locale = Locale.getDefault();
        // Under a German default locale, locale-aware formatting would write 5,000000. The
        // expected 5.000000 shows the duration is formatted without the default locale.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            MessageHelper.addInvitation(activity, BOB, false, false, true, 5f);
            idle();
        }
        finally
        {
            Locale.setDefault(locale);
        }

        assertEquals(Arrays.asList("Lobby.removeDestroyTask(i1)", "Lobby.rejectInvitation(" + ANN + ")",
                "Lobby.rejectInvitation(" + ANN + ")", "Lobby.closeInvitation(" + ANN + ")",
                "Lobby.backgroundClick(" + ANN + ")",
                "Lobby.addAutoDestroy({\"inviteID\": \"i2\", \"duration\": 5.000000})"), sentToGame());
        assertEquals(View.GONE, dialog.getVisibility());
        // Each clicked row is gone, the background-tapped one included, which leaves only Bob's.
        assertEquals(1, messages.getChildCount());
    }

    @Test
    public void destroyedInvitationLeavesTheList()
    {
        add("[" + ANN + "," + BOB + "]", false, false);
        // Removal by inviteID sends nothing to the game.
        MessageHelper.destroyInvitation(activity, "i1");
        idle();
        assertEquals(1, messages.getChildCount());
        assertEquals("Bob invites you to play Go", text(messages.getChildAt(0), R.id.invite_text));
        assertEquals(Collections.emptyList(), sentToGame());
    }

    @Test
    public void errorMessageIsShownUpdatedAndDestroyed()
    {
        MessageHelper.addErrorMessage(activity, "Connection lost");
        // The second call reuses the single error row and replaces its text.
        MessageHelper.addErrorMessage(activity, "Reconnecting");
        idle();
        assertEquals(1, messages.getChildCount());
        assertEquals("Reconnecting", text(messages, R.id.errorContent));

        // The error row is removed from the container, not just hidden.
        MessageHelper.destroyErrorMessage(activity);
        idle();
        assertEquals(0, messages.getChildCount());
        assertNull(messages.findViewById(R.id.errorContent));
    }
}
