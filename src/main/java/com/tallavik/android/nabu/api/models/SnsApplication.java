/*
 * Describes an application's link state with an id, a status and a token flag, serializable to
 * JSON without nulls and passable as a Parcelable. Two instances are equal when their appId values
 * match ignoring case, and the other fields do not affect equality.
 */
package com.tallavik.android.nabu.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnsApplication implements Parcelable {

    @JsonProperty("app_id")
    public String appId;

    @JsonProperty("status")
    public int status;

    /**
     * An int flag from JSON; the three-argument constructor sets it to 0.
     */
    @JsonProperty("has_token")
    public int hasToken;

    public String name = "";

    public SnsApplication() { }

    private SnsApplication(Parcel in) {
        appId = in.readString();
        status = in.readInt();
        hasToken = in.readInt();
        name = in.readString();
    }

    /**
     * status and hasToken stay 0 and name stays "".
     */
    public SnsApplication(String appId) {
        super();
        this.appId = appId;
    }

    public SnsApplication(String appId, int status, String name) {
        super();
        this.appId = appId;
        this.status = status;
        hasToken = 0;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(appId);
        out.writeInt(status);
        out.writeInt(hasToken);
        out.writeString(name);
    }

    public static final Parcelable.Creator<SnsApplication> CREATOR = new Parcelable.Creator<SnsApplication>() {

        @Override
        public SnsApplication createFromParcel(Parcel in) {
            return new SnsApplication(in);
        }

        @Override
        public SnsApplication[] newArray(int size) {
            return new SnsApplication[size];
        }
    };


    /**
     * "FB" equals "fb". A null appId on this object throws NullPointerException, while a null
     * appId on the other object gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SnsApplication) {
            return this.appId.equalsIgnoreCase(((SnsApplication) o).appId);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // hasToken and name are left out of this text.
        return "SnsApplication [appId=" + appId + ", status=" + status + "]";
    }

}
