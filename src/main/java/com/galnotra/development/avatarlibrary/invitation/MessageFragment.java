/*
 * Shows invitation cards and one error card inside a vertical container, and sends each card's
 * clicks to the scripting side through MessageHelper.sendEvent. Incoming JSON, either one object
 * or an array of objects, is parsed into InviteInfo records. Each record gets its own inflated
 * card, whose holder is kept in invitationMap so the card can be removed later by inviteID or by
 * its own click. onCreateView must run before any add or remove call, because every one of them
 * uses mMessageRoot. Auto-destroy is not timed here; instead a request carrying the inviteID and
 * duration is sent out.
 */
package com.galnotra.development.avatarlibrary.invitation;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.development.avatarlibrary.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageFragment extends Fragment
{
    /**
     * MessageHelper looks this fragment up by this tag, so the fragment must be added under the
     * same string.
     */
    public static final String TAG = "messageFragment";

    LinearLayout mMessageRoot;
    /**
     * The error card is inflated only when first needed; null means no error card is on screen, so
     * addErrorMessage reuses one view instead of stacking several.
     */
    View mErrorMessageView;

    View mInvitationDialog;
    /**
     * The holder for the confirmation dialog, which the sure-click handler shows when a card is
     * not set for background clicks.
     */
    InvitationDialogHolder mInvitationDialogHolder;

    /**
     * Maps each live card's parsed invite to its view holder. add puts entries in;
     * destroyInvitation and both click handlers remove them. Finding a card by inviteID is a
     * linear scan over the keys.
     */
    HashMap<InviteInfo, InvitationViewHolder> invitationMap = new HashMap<InviteInfo, InvitationViewHolder>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View root = inflater.inflate(R.layout.message_linear, container, false);
        mMessageRoot = root.findViewById(R.id.message_root);

        mInvitationDialog = root.findViewById(R.id.invitation_dialog);
        mInvitationDialogHolder = new InvitationDialogHolder(mInvitationDialog);
        return root;
    }

    /**
     * Every invite parsed from one call gets the same four flags and destroyTime. Any other
     * top-level JSON value, such as a string or a number, is ignored. Any exception is printed and
     * swallowed, so cards already added from an array before a failure stay on screen.
     */
    public void addInvitation(String invitationJson, boolean bgClick, boolean closeClick, boolean destroyInSeconds, float destroyTime)
    {
        try
        {
            Object obj = new JSONTokener(invitationJson).nextValue();

            if (obj instanceof JSONArray)
            {
                JSONArray invites = (JSONArray)obj;

                for (int i = 0; i < invites.length(); ++i)
                {
                    // optJSONObject gives null for an element that is not an object. parseInvite
                    // then throws on it, and the catch below ends the loop at that element.
                    JSONObject invite = invites.optJSONObject(i);
                    InviteInfo info = parseInvite(invite);

                    add(info, bgClick, closeClick, destroyInSeconds, destroyTime);
                }
            }
            else if (obj instanceof JSONObject)
            {
                InviteInfo info = parseInvite((JSONObject)obj);
                add(info, bgClick, closeClick, destroyInSeconds, destroyTime);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first card whose inviteID matches, skipping null keys. An unknown ID does
     * nothing. The loop breaks right after the removal, so the key set is not iterated again once
     * the map has changed.
     */
    public void destroyInvitation(String inviteID)
    {
        for (InviteInfo info : invitationMap.keySet())
        {
            if (info != null && info.m_inviteID.equals(inviteID))
            {
                mMessageRoot.removeView(invitationMap.get(info).m_root);
                invitationMap.remove(info);
                break;
            }
        }
    }

    /**
     * Only the first call inflates the card and appends it to the container. Later calls just
     * replace its text. The card stays until destroyErrorMessage is called.
     */
    public void addErrorMessage(String content)
    {
        System.out.println("MessageFragmet addErrorMessage " + content);
        if (mErrorMessageView == null)
        {
            // With a null parent, the layout root's own layout params are dropped, and addView
            // supplies default params.
            mErrorMessageView = getActivity().getLayoutInflater().inflate(R.layout.invite_error_message, null);
            mMessageRoot.addView(mErrorMessageView);
        }

        TextView view = mErrorMessageView.findViewById(R.id.errorContent);
        view.setText(content);
    }

    public void destroyErrorMessage()
    {
        System.out.println("Destroy Error Message");
        if (mErrorMessageView != null)
        {
            mMessageRoot.removeView(mErrorMessageView);
            // Resetting to null makes the next addErrorMessage inflate and append a fresh card.
            mErrorMessageView = null;
        }
    }

    /**
     * optString does not throw when a key is missing. m_json keeps the whole object as text, so
     * events forward the original payload, including keys that are not copied into fields.
     */
    InviteInfo parseInvite(JSONObject invite)
    {
        InviteInfo info = new InviteInfo();

        info.m_inviteID = invite.optString("inviteID");
        info.m_teamID = invite.optString("teamID");
        info.m_gameID = invite.optString("gameID");
        info.m_gameName = invite.optString("gameName");
        info.m_userID = invite.optString("userID");
        info.m_inviterID = invite.optString("inviterID");
        info.m_inviterName = invite.optString("inviterName");
        info.m_inviteeID = invite.optString("inviteeID");
        info.m_inviteeName = invite.optString("inviteeName");
        info.m_iconURL = invite.optString("iconURL");

        info.m_json = invite.toString();

        return info;
    }

    /**
     * The card is inflated, appended, registered in invitationMap and only then bound. The
     * handlers look their holder up in the map, so a click arriving before registration would find
     * nothing. The handlers read bgClick and closeClick back from the holder as m_bgClick and
     * m_closeClick.
     */
    void add(final InviteInfo info, final boolean bgClick, final boolean closeClick, final boolean destroyInSeconds, float destroyTime)
    {
        //Message Item
        View item = getActivity().getLayoutInflater().inflate(R.layout.invite_play, null);
        if (item != null)
        {
            mMessageRoot.addView(item);

            InvitationViewHolder holder = new InvitationViewHolder(item);
            invitationMap.put(info, holder);

            holder.setData(info, new IInvitationListener()
            {
                @Override
                public void OnSureClick(InviteInfo info)
                {
                    // Removing the entry from the map first means a repeated click finds no holder
                    // and does nothing.
                    InvitationViewHolder holder = invitationMap.remove(info);
                    if (holder != null && holder.m_root != null)
                    {
                        mMessageRoot.removeView(holder.m_root);
                        mMessageRoot.requestLayout();

                        // A card set for background clicks forwards the full JSON as a background
                        // event. Otherwise the auto-destroy task for this inviteID is cancelled,
                        // and the dialog is shown with the invite.
                        if (holder.m_bgClick)
                        {
                            MessageHelper.sendEvent(MessageHelper.eEvent.kBackground, info.m_json);
                        }
                        else
                        {
                            MessageHelper.sendEvent(MessageHelper.eEvent.kRemoveAutoDestroy, info.m_inviteID);
                            mInvitationDialogHolder.Show(info);
                        }
                    }
                }

                @Override
                public void OnCancelClick(InviteInfo info)
                {
                    InvitationViewHolder holder = invitationMap.remove(info);
                    if (holder != null && holder.m_root != null)
                    {
                        mMessageRoot.removeView(holder.m_root);
                        mMessageRoot.requestLayout();

                        // closeClick decides whether dismissing the card counts as closing or as
                        // rejecting; both events carry the full JSON.
                        MessageHelper.eEvent evt = holder.m_closeClick ?
                                MessageHelper.eEvent.kClose : MessageHelper.eEvent.kReject;
                        MessageHelper.sendEvent(evt, info.m_json);
                    }
                }
            }, bgClick, closeClick);


            //Add Destroy task.
            if (destroyInSeconds)
            {
                // quote escapes the inviteID into a JSON string, and Locale.US keeps a dot as the
                // decimal separator so the number stays valid JSON. For example, inviteID abc with
                // destroyTime 2.5 gives {"inviteID": "abc", "duration": 2.500000}.
                String params = String.format(Locale.US, "{\"inviteID\": %s, \"duration\": %f}", JSONObject.quote(info.m_inviteID), destroyTime);
                MessageHelper.sendEvent(MessageHelper.eEvent.kAddToDestroy, params);
            }
        }
    }
}
