package com.tallavik.synapsesdk;

/**
 * Sign-in or registration failed; the message is the server's reason.
 */
public class AuthenticationException extends Exception
{
    public AuthenticationException(String message)
    {
        super(message);
    }
}
