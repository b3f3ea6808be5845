package com.tallavik.synapsesdk;

/**
 * The session token was refused by the server and could not be renewed.
 */
public class InvalidTokenException extends Exception
{
    public InvalidTokenException()
    {
        super("Invalid token");
    }
}
