/*
 * Plain field holder; the invitation views only read it.
 */
package com.galnotra.development.avatarlibrary.invitation;

//一条Invitation的内容，由MessageFragment.parseInvite填写。
public class InviteInfo
{
    public String m_inviteID;
    public String m_teamID;
    public String m_gameID;
    public String m_gameName;
    public String m_userID;
    public String m_inviterID;
    public String m_inviterName;
    public String m_inviteeID;
    public String m_inviteeName;
    public String m_iconURL;

    /**
     * Raw invitation JSON, sent unchanged with the join or reject event.
     */
    public String m_json;
}
