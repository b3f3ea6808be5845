package com.tallavik.android.nabu.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the migrate_nabux reply: a result code and its text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrateStatus {

    @JsonProperty("code")
    public int code;

    @JsonProperty("status")
    public String status;
}
