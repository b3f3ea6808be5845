package com.tallavik.android.nabu.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth token of the app's own APIs. The server gives expires_in in seconds, read into expiry as
 * milliseconds from now; TokenStorage turns it into an absolute time and stores it as "expiry".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Token {

    @JsonProperty("access_token")
    public String accessToken;

    @JsonProperty("refresh_token")
    public String refreshToken;

    @JsonProperty("scope")
    public String scope;

    @JsonProperty("expiry")
    public long expiry;

    @JsonProperty("expires_in")
    public void setExpiresIn(long seconds) {
        expiry = seconds * 1000L;
    }
}
