package com.tallavik.synapsesdk;

/**
 * A signed-in account as the COP server returned it: id, session token, the login id used to sign
 * in and the server that answered.
 */
public class RazerUser implements IRazerUser
{
    private String m_id;
    private String m_token;
    private String m_username;
    private String m_serverIp;

    public RazerUser(String id, String token, String username, String serverIp)
    {
        m_id = id;
        m_token = token;
        m_username = username;
        m_serverIp = serverIp;
    }

    @Override
    public String GetId()
    {
        return m_id;
    }

    @Override
    public String GetToken()
    {
        return m_token;
    }

    public String GetUsername()
    {
        return m_username;
    }

    public String GetServerIp()
    {
        return m_serverIp;
    }
}
