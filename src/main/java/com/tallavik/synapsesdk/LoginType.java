package com.tallavik.synapsesdk;

/**
 * Kind of login id: an e-mail address or a phone number.
 */
public enum LoginType
{
    Email,
    Phone
}
