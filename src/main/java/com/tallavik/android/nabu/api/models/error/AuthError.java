package com.tallavik.android.nabu.api.models.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth error body: the error code (for example invalid_token) and its description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthError {

    @JsonProperty("error")
    public String errorCode;

    @JsonProperty("error_description")
    public String errorDesc;
}
