/*
 * Callbacks from an invitation row: accept (or row tap) and close.
 */
package com.galnotra.development.avatarlibrary.invitation;

public interface IInvitationListener
{
    void OnSureClick(InviteInfo info);

    void OnCancelClick(InviteInfo info);
}
