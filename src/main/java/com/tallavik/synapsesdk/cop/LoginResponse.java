/*
 * Reads a login or registration reply by adding listeners for User/ID, User/Token and
 * RegistrationKey to the base elements; each getter returns null when its element was absent from
 * the last parsed reply.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

/**
 * Reply to a login or registration: the account id and session token, and for a login id that
 * still waits for verification, its registration key.
 */
public class LoginResponse extends CopResponse
{
    private String m_id;
    private String m_token;
    private String m_registrationKey;

    @Override
    protected void Parse(RootElement rootElement)
    {
        // Cleared on every parse so that a reused object never reports a token or key from an
        // earlier reply.
        m_id = null;
        m_token = null;
        m_registrationKey = null;
        Element user = rootElement.getChild("User");
        user.getChild("ID").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_id = s;
            }
        });
        user.getChild("Token").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_token = s;
            }
        });
        // RegistrationKey is read directly under the COP root, not inside User.
        rootElement.getChild("RegistrationKey").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_registrationKey = s;
            }
        });
    }

    public String GetId()
    {
        return m_id;
    }

    public String GetToken()
    {
        return m_token;
    }

    public String GetRegistrationKey()
    {
        return m_registrationKey;
    }
}
