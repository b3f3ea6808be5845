package com.tallavik.synapsesdk;

/**
 * Gender of the user profile. The lower-case names are what UserPrefs stores and reads back with
 * valueOf.
 */
public enum Gender
{
    male,
    female,
    human
}
