/*
 * Process-wide session holder built lazily on the first getIntance call. The constructor restores
 * the user and the token from shared preferences. Each setter writes through to those preferences,
 * and Clear removes every key the class writes. Every method is synchronized on the single
 * instance, so reads and writes of the two fields do not interleave.
 */
package com.tallavik.synapsesdk;

import android.text.TextUtils;

import com.tallavik.synapsesdk.cop.Token;

/**
 * Session state of the SDK: the signed-in user and the OAuth token pair, kept in the SDK's
 * preferences so a restarted app is still signed in, and the login saved for automatic sign-in.
 */
class Authentication
{
    /**
     * Created on the first getIntance call; the static synchronized getter keeps two threads from
     * building two instances.
     */
    private static Authentication instance = null;

    private RazerUser m_user;
    private Token m_token;

    static synchronized Authentication getIntance()
    {
        if (instance == null)
        {
            instance = new Authentication();
        }
        return instance;
    }

    /**
     * Restores the user only when USER_ID is non-empty and the token only when REFRESH_TOKEN is
     * non-empty; otherwise that field stays null.
     */
    private Authentication()
    {
        String id = SynapseSharedPrefHelper.getStringData("USER_ID");
        if (!TextUtils.isEmpty(id))
        {
            m_user = new RazerUser(id, SynapseSharedPrefHelper.getStringData("USER_TOKEN"),
                    SynapseSharedPrefHelper.getStringData("USER_NAME"), SynapseSharedPrefHelper.getStringData("SERVER_IP"));
        }
        String refreshToken = SynapseSharedPrefHelper.getStringData("REFRESH_TOKEN");
        if (!TextUtils.isEmpty(refreshToken))
        {
            String expiry = SynapseSharedPrefHelper.getStringData("TOKEN_EXPIRY");
            // A missing expiry becomes 0. SynapseSDK stores the current time in milliseconds plus
            // expires_in times 1000, so expires_in 3600 gives now + 3,600,000.
            m_token = new Token(SynapseSharedPrefHelper.getStringData("ACCESS_TOKEN"), refreshToken,
                    SynapseSharedPrefHelper.getStringData("TOKEN_SCOPE"), expiry == null ? 0 : Long.parseLong(expiry));
        }
    }

    synchronized RazerUser GetCurrentUser()
    {
        return m_user;
    }

    /**
     * The user must be non-null, since each getter is called on it; the four values are saved
     * under the keys the constructor reads.
     */
    synchronized void SetCurrentUser(RazerUser user)
    {
        m_user = user;
        SynapseSharedPrefHelper.saveData("USER_ID", user.GetId());
        SynapseSharedPrefHelper.saveData("USER_TOKEN", user.GetToken());
        SynapseSharedPrefHelper.saveData("USER_NAME", user.GetUsername());
        SynapseSharedPrefHelper.saveData("SERVER_IP", user.GetServerIp());
    }

    synchronized Token GetToken()
    {
        return m_token;
    }

    /**
     * The token must be non-null; its expiry is saved as a decimal string so the constructor can
     * parse it back with Long.parseLong.
     */
    synchronized void SetToken(Token token)
    {
        m_token = token;
        SynapseSharedPrefHelper.saveData("ACCESS_TOKEN", token.accessToken);
        SynapseSharedPrefHelper.saveData("REFRESH_TOKEN", token.refreshToken);
        SynapseSharedPrefHelper.saveData("TOKEN_SCOPE", token.scope);
        SynapseSharedPrefHelper.saveData("TOKEN_EXPIRY", String.valueOf(token.expiry));
    }

    synchronized void SaveCredentials(String loginId, String password)
    {
        SynapseSharedPrefHelper.saveData("SAVED_LOGIN", loginId);
        SynapseSharedPrefHelper.saveData("SAVED_PASSWORD", password);
    }

    synchronized String GetSavedLogin()
    {
        return SynapseSharedPrefHelper.getStringData("SAVED_LOGIN");
    }

    synchronized String GetSavedPassword()
    {
        return SynapseSharedPrefHelper.getStringData("SAVED_PASSWORD");
    }

    /**
     * Forgets the user, the tokens and the saved login.
     */
    synchronized void Clear()
    {
        m_user = null;
        m_token = null;
        // This list must stay in step with every key that SetCurrentUser, SetToken and
        // SaveCredentials write, or a key survives Clear.
        for (String key : new String[]{"USER_ID", "USER_TOKEN", "USER_NAME", "SERVER_IP", "ACCESS_TOKEN",
                "REFRESH_TOKEN", "TOKEN_SCOPE", "TOKEN_EXPIRY", "SAVED_LOGIN", "SAVED_PASSWORD"})
        {
            SynapseSharedPrefHelper.removeData(key);
        }
    }
}
