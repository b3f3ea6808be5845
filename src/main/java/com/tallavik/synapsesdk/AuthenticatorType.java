package com.tallavik.synapsesdk;

/**
 * Second-factor authenticator used by the account. NONE signs in with login id and password only.
 */
public enum AuthenticatorType
{
    NONE
}
