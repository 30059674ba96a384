/*
 * Binds one invitation row: its sentence, the accept button (and with bgClick the whole row)
 * calling OnSureClick, and the close button calling OnCancelClick. showInvite is shared with
 * InvitationDialogHolder so both show the same sentence.
 */
package com.galnotra.development.avatarlibrary.invitation;

import android.view.View;
import android.widget.TextView;

import com.galnotra.development.avatarlibrary.R;

//Invitation列表中的一项(invite_play)。
public class InvitationViewHolder
{
    View m_root;
    boolean m_bgClick;
    boolean m_closeClick;

    public InvitationViewHolder(View item)
    {
        m_root = item;
    }

    /**
     * Each call replaces the buttons' listeners, so a reused row reports the newly bound info.
     */
    public void setData(final InviteInfo info, final IInvitationListener listener, boolean bgClick, boolean closeClick)
    {
        m_bgClick = bgClick;
        m_closeClick = closeClick;

        showInvite(m_root.findViewById(R.id.invite_text), info);

        View.OnClickListener sure = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.OnSureClick(info);
            }
        };
        m_root.findViewById(R.id.invite_accept).setOnClickListener(sure);
        // With bgClick a tap anywhere on the row acts like the accept button.
        if (bgClick)
        {
            m_root.setOnClickListener(sure);
        }

        m_root.findViewById(R.id.invite_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.OnCancelClick(info);
            }
        });
    }

    //谁邀请玩哪个游戏。
    static void showInvite(TextView text, InviteInfo info)
    {
        // invite_text takes the inviter's name first and the game's name second as format
        // arguments.
        text.setText(text.getContext().getString(R.string.invite_text, info.m_inviterName, info.m_gameName));
    }
}
