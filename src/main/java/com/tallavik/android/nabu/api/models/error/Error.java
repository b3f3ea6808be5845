package com.tallavik.android.nabu.api.models.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the error list the band and fitness services answer a failed request with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Error {

    @JsonProperty("error_message")
    public String errorMessage;
}
