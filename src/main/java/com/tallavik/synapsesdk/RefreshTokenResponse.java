/*
 * RefreshToken answers INVALID_REFRESH_TOKEN for a missing token or an HTTP 400 or 401 reply, and
 * FAILED for other errors.
 */
package com.tallavik.synapsesdk;

/**
 * Outcome of SynapseSDK.RefreshToken.
 */
public enum RefreshTokenResponse
{
    SUCCESS,
    INVALID_REFRESH_TOKEN,
    FAILED
}
