package com.tallavik.synapsesdk;

/**
 * Unit system of a height or weight value in the user profile.
 */
public enum FitnessUnit
{
    Metric,
    Imperial
}
