// Stand-in for a signed-in Google account, as the account chooser handed it back.
package com.google.android.gms.auth.api.signin;

/**
 * Unlike the Play services class, there is no getPhotoUrl, getServerAuthCode or getAccount here.
 */
public class GoogleSignInAccount
{
    private final String mId;
    private final String mEmail;
    private final String mDisplayName;
    private final String mIdToken;
    private final boolean mExpired;

    GoogleSignInAccount(String id, String email, String displayName, String idToken, boolean expired)
    {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
        mIdToken = idToken;
        mExpired = expired;
    }

    public String getId()
    {
        return mId;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getIdToken()
    {
        return mIdToken;
    }

    public boolean isExpired()
    {
        return mExpired;
    }
}
