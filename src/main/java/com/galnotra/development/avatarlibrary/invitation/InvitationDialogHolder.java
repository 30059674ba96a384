/*
 * Drives a confirmation overlay that starts hidden. Show fills in an invitation's sentence and
 * raises the overlay; join or reject hides it again and sends the matching MessageHelper event
 * with that invitation's raw JSON.
 */
package com.galnotra.development.avatarlibrary.invitation;

import android.view.View;

import com.galnotra.development.avatarlibrary.R;

//接受Invitation后的确认对话框(invitation_dialog)：加入或拒绝。
public class InvitationDialogHolder
{
    View m_root;
    /**
     * Set by Show and read by answer, so Show has to run before either button can be answered.
     */
    InviteInfo m_info;

    public InvitationDialogHolder(View dialog)
    {
        m_root = dialog;
        m_root.setVisibility(View.GONE);

        m_root.findViewById(R.id.invitation_join).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                answer(MessageHelper.eEvent.kJoin);
            }
        });
        m_root.findViewById(R.id.invitation_reject).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                answer(MessageHelper.eEvent.kReject);
            }
        });
    }

    public void Show(InviteInfo info)
    {
        m_info = info;
        InvitationViewHolder.showInvite(m_root.findViewById(R.id.invitation_dialog_text), info);
        m_root.setVisibility(View.VISIBLE);
        // Puts the overlay above its siblings so they don't cover it.
        m_root.bringToFront();
    }

    void answer(MessageHelper.eEvent event)
    {
        // Hidden before the event is sent, so the overlay is gone whatever the receiver does.
        m_root.setVisibility(View.GONE);
        MessageHelper.sendEvent(event, m_info.m_json);
    }
}
