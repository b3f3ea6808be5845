package com.tallavik.synapsesdk;

/**
 * A call that needs a signed-in user was made with no current user.
 */
public class NotLoggedInException extends Exception
{
    public NotLoggedInException()
    {
        super("Not logged in");
    }
}
