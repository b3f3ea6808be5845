/*
 * Describes an application entry read from JSON, sortable by name and passable as a Parcelable.
 * snsLoginUrl is derived rather than read: the store and client_id setters each recompute it, so
 * the result is the same whichever key Jackson meets first. The parcel constructor reads the
 * twelve strings in the order writeToParcel writes them, including the derived URL.
 */
package com.tallavik.android.nabu.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null fields are left out when this object is serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NabuApplication implements Parcelable, Comparable<NabuApplication> {

    @JsonProperty("id")
    public String id = "";

    @JsonProperty("client_id")
    public String clientId = "";

    @JsonProperty("store")
    public String store = "";

    @JsonProperty("scope")
    public String currentScope = "";

    @JsonProperty("download_url")
    public String downloadUrl = "";

    @JsonProperty("configurable")
    public String availableScope = "";

    @JsonProperty("name")
    public String name = "";

    @JsonProperty("description")
    public String description = "";

    @JsonProperty("cover_art")
    public String iconUrl = "";

    @JsonProperty("url_scheme")
    public String urlScheme = "";

    @JsonProperty("app_id")
    public String packageName = "";

    /**
     * When this initializer runs, store is still "", so it yields ""; only the setters below ever
     * make it non-empty.
     */
    public String snsLoginUrl = store.equalsIgnoreCase("virtual")
                                ? "https://app.example/auth/" + clientId
                                : "";

    /**
     * Jackson calls this private setter because of the annotation, so deserializing store also
     * refreshes snsLoginUrl.
     */
    @JsonProperty("store")
    private void setStore(final String store) {
        this.store = store;
        updateSnsLoginUrl();
    }

    @JsonProperty("client_id")
    private void setClientId(final String clientId) {
        this.clientId = clientId;
        updateSnsLoginUrl();
    }

    private void updateSnsLoginUrl() {
        // Calling equalsIgnoreCase on the constant makes a null store give "" instead of throwing;
        // e.g. store "Virtual" with clientId "abc" gives the auth prefix followed by abc.
        snsLoginUrl = "virtual".equalsIgnoreCase(store)
                      ? "https://app.example/auth/" + clientId
                      : "";
    }

    public NabuApplication() { }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private NabuApplication(Parcel parcel) {
        id = parcel.readString();
        clientId = parcel.readString();
        store = parcel.readString();
        currentScope = parcel.readString();
        downloadUrl = parcel.readString();
        availableScope = parcel.readString();
        name = parcel.readString();
        description = parcel.readString();
        iconUrl = parcel.readString();
        urlScheme = parcel.readString();
        packageName = parcel.readString();
        // The URL is taken from the parcel as written, not recomputed from store and clientId.
        snsLoginUrl = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(clientId);
        parcel.writeString(store);
        parcel.writeString(currentScope);
        parcel.writeString(downloadUrl);
        parcel.writeString(availableScope);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(iconUrl);
        parcel.writeString(urlScheme);
        parcel.writeString(packageName);
        parcel.writeString(snsLoginUrl);
    }

    public static final Creator<NabuApplication> CREATOR = new Creator<NabuApplication>() {

        @Override
        public NabuApplication createFromParcel(final Parcel source) {
            return new NabuApplication(source);
        }

        @Override
        public NabuApplication[] newArray(final int size) {
            return new NabuApplication[size];
        }
    };

    @Override
    public int compareTo(final NabuApplication another) {
        // The ordering is case-sensitive String order, so "Zeta" sorts before "alpha"; a null name
        // on this object throws NullPointerException.
        return name.compareTo(another.name);
    }

}
