/*
 * Connects the game with the host activity's sign-in code: game requests go straight to the
 * adapter, and the activity calls onSignResult and onSignOutResult, which forward to the Unity
 * object named in registerUnityObject. SignInAccount gathers an account's fields and the stored
 * advertising ID and serializes them to the JSON the game reads.
 */
package com.galnotra.development.avatarlibrary;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the game's sign-in requests to the adapter and sends the results to the registered Unity
 * object: onSignInResult with the account as JSON, onSignOutResult after a sign-out.
 */
public class GoogleSignInHelper implements IGoogleSignIn
{
    private final IGoogleSignInAdapter m_adapter;
    /**
     * Set by registerUnityObject, which has to run before any result is sent.
     */
    private String m_obj;

    public GoogleSignInHelper(IGoogleSignInAdapter adapter)
    {
        m_adapter = adapter;
    }

    @Override
    public void registerUnityObject(String obj)
    {
        m_obj = obj;
    }

    @Override
    public void signIn(boolean switchAccount, boolean refresh)
    {
        m_adapter.signIn(switchAccount, refresh);
    }

    @Override
    public void signOut()
    {
        m_adapter.signOut();
    }

    public void onSignResult(SignInAccount account)
    {
        // An account made before the advertising ID was known takes the one fetched since.
        if (account.aid == null || account.aid.isEmpty())
        {
            account.aid = DeviceUtils.getGoogleAID();
        }
        // The test host records this as Object.onSignInResult(json), which the activity tests
        // parse back.
        UnityPlayer.UnitySendMessage(m_obj, "onSignInResult", account.toJson());
    }

    public void onSignOutResult()
    {
        // Empty payload; the event itself is the whole message.
        UnityPlayer.UnitySendMessage(m_obj, "onSignOutResult", "");
    }

    /**
     * String fields start empty so a null account still serializes to empty values; aid has no
     * default and is set in create.
     */
    public static class SignInAccount
    {
        public String id = "";
        public String email = "";
        public String displayName = "";
        public String idToken = "";
        public String aid;
        public int error = 0;

        /**
         * A null account, as after a failed choice, keeps the empty defaults but still gets the
         * advertising ID; activity is not used here.
         */
        public static SignInAccount create(GoogleSignInAccount account, Activity activity)
        {
            SignInAccount result = new SignInAccount();
            if (account != null)
            {
                result.id = account.getId();
                result.email = account.getEmail();
                result.displayName = account.getDisplayName();
                result.idToken = account.getIdToken();
            }
            result.aid = DeviceUtils.getGoogleAID();
            return result;
        }

        String toJson()
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put("id", id);
                json.put("email", email);
                json.put("displayName", displayName);
                json.put("idToken", idToken);
                // JSONObject.put with a null value removes the key, so a null aid or null account
                // field is absent from the JSON rather than null.
                json.put("aid", aid);
                json.put("error", error);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
}
