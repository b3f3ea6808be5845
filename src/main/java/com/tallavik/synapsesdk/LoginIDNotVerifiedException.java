package com.tallavik.synapsesdk;

/**
 * The login id has not been verified yet. The registration key is what a new verification e-mail
 * is requested with.
 */
public class LoginIDNotVerifiedException extends Exception
{
    private final String m_registrationKey;

    public LoginIDNotVerifiedException(String message, String registrationKey)
    {
        super(message);
        m_registrationKey = registrationKey;
    }

    public String GetRegistrationKey()
    {
        return m_registrationKey;
    }
}
