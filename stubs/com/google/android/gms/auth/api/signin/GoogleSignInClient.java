// Stand-in for the Google sign-in client: the sign-in intent opens the account chooser; a silent
// sign-in renews the kept account, and one that has expired needs the chooser (SIGN_IN_REQUIRED).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options)
    {
        mOptions = options;
    }

    public Intent getSignInIntent()
    {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId);
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        GoogleSignInAccount account = GoogleSignIn.sLastAccount;
        if (account == null || account.isExpired())
        {
            return new Task<>(null, new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return new Task<>(account, null);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.sLastAccount = null;
        return new Task<>(null, null);
    }
}
