package com.tallavik.android.nabu.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to a handshake post: status 1 means the handshake was recorded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HandshakeResponse {

    @JsonProperty("status")
    public int status;
}
