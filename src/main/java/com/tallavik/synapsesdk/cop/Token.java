package com.tallavik.synapsesdk.cop;

/**
 * The OAuth token pair the SDK holds for the signed-in user. expiry is the absolute time in
 * milliseconds since the epoch at which the access token runs out.
 */
public class Token
{
    public String accessToken;
    public String refreshToken;
    public String scope;
    public long expiry;

    public Token()
    {
    }

    public Token(String accessToken, String refreshToken, String scope, long expiry)
    {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.scope = scope;
        this.expiry = expiry;
    }
}
