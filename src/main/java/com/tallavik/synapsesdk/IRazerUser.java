package com.tallavik.synapsesdk;

/**
 * Identity sent with every COP request: the account id and the session token.
 */
public interface IRazerUser
{
    String GetId();

    String GetToken();
}
