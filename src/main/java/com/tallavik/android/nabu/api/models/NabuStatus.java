package com.tallavik.android.nabu.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the band and fitness services to a write: status 1 means accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NabuStatus {

    @JsonProperty("status")
    public int status;
}
