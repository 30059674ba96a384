// Stand-in for Google sign-in. No account is made up: the account chooser is whatever answers the
// sign-in intent, and its result intent carries the account that the user picked (the EXTRA_*
// keys below) or, when none was picked, EXTRA_STATUS_CODE. The last account is kept until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn
{
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EXPIRED = "expired";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return sLastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        if (data == null || !data.hasExtra(EXTRA_ID))
        {
            int status = data == null ? CommonStatusCodes.CANCELED
                    : data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.CANCELED);
            return new Task<>(null, new ApiException(status));
        }
        sLastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN),
                data.getBooleanExtra(EXTRA_EXPIRED, false));
        return new Task<>(sLastAccount, null);
    }
}
