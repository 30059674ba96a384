package com.galnotra.development.avatarlibrary;

/**
 * Google sign-in as the game sees it: the game names the Unity object that gets the results, then
 * asks for sign-in and sign-out.
 */
public interface IGoogleSignIn
{
    void registerUnityObject(String obj);

    void signIn(boolean switchAccount, boolean refresh);

    void signOut();
}
