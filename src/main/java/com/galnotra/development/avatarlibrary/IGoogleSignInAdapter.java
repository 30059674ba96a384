package com.galnotra.development.avatarlibrary;

/**
 * What the host activity does for Google sign-in; GoogleSignInHelper hands the game's requests on
 * to it.
 */
public interface IGoogleSignInAdapter
{
    void signIn(boolean switchAccount, boolean refresh);

    void signOut();
}
