// Stand-in for Google sign-in options: only the server client id that ID tokens are asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String mServerClientId;

    GoogleSignInOptions(String serverClientId)
    {
        mServerClientId = serverClientId;
    }

    /**
     * Unlike the Play services builder, this one has no requestEmail, requestProfile or
     * requestScopes.
     */
    public static class Builder
    {
        private String mServerClientId;

        public Builder(GoogleSignInOptions options)
        {
            mServerClientId = options.mServerClientId;
        }

        public Builder requestIdToken(String serverClientId)
        {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(mServerClientId);
        }
    }
}
