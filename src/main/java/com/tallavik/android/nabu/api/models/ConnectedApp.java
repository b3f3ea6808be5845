package com.tallavik.android.nabu.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An application the user has authorized to use the account, as the authorized_apps list gives
 * it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectedApp {

    @JsonProperty("id")
    public String id = "";

    @JsonProperty("client_id")
    public String clientId = "";

    @JsonProperty("name")
    public String name = "";

    @JsonProperty("scope")
    public String scope = "";

    @JsonProperty("cover_art")
    public String iconUrl = "";

    @JsonProperty("authorized_at")
    public long authorizedAt;
}
