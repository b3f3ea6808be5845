/*
 * Holds an access token response parsed by Jackson and passes it between Android components as a
 * Parcelable. Jackson sends expires_in through setExp, which also records the current time.
 * isValid measures the lifetime from that recorded time. The parcel constructor must read fields
 * in the same order writeToParcel writes them.
 */
package com.tallavik.android.nabu.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Atok implements Parcelable {

	@JsonProperty("access_token")
	public String aT = "";

	/**
	 * With the defaults (timeStamp 0, exp -1), isValid returns false, because the current time is
	 * never below -1000.
	 */
	@JsonProperty("expires_in")
	public int exp = -1;

	@JsonProperty("token_type")
	public String tokenType = "";

	@JsonProperty("scope")
	public String scope;

	/**
	 * Epoch milliseconds taken when setExp ran; this is the start of the lifetime that isValid
	 * checks.
	 */
	public long timeStamp;

	@JsonProperty("open_id")
	public String userID = "";

	public Atok() {}

	/**
	 * Reads String, int, String, String, long, String, matching writeToParcel exactly; a mismatch
	 * shifts every later field.
	 */
	private Atok(Parcel parcel) {
		aT = parcel.readString();
		exp = parcel.readInt();
		tokenType = parcel.readString();
		scope = parcel.readString();
		timeStamp = parcel.readLong();
		userID = parcel.readString();
	}

	/**
	 * tokenType is not set here and keeps its "" default.
	 */
	public Atok(String aT, int exp, String scope, long timeStamp, String userID) {
		super();
		this.aT = aT;
		this.exp = exp;
		this.scope = scope;
		this.timeStamp = timeStamp;
		this.userID = userID;
	}

	/**
	 * Jackson routes expires_in here, so the start time is the moment the response is
	 * deserialized, not when the server issued the token.
	 */
	@JsonProperty("expires_in")
	public void setExp(int exp) {
		this.exp = exp;
		this.timeStamp = System.currentTimeMillis();
	}

	public boolean isValid() {
		synchronized (this) {
			// exp is in seconds and is multiplied by 1000L in long arithmetic; e.g. timeStamp
			// 1,000,000 with exp 3600 stays valid until 4,600,000 ms.
			return System.currentTimeMillis() < timeStamp + exp * 1000L;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the private parcel constructor.
		parcel.writeString(aT);
		parcel.writeInt(exp);
		parcel.writeString(tokenType);
		parcel.writeString(scope);
		parcel.writeLong(timeStamp);
		parcel.writeString(userID);
	}

	public static final Creator<Atok> CREATOR = new Creator<Atok>() {
		@Override
		public Atok createFromParcel(final Parcel source) {
			return new Atok(source);
		}

		@Override
		public Atok[] newArray(final int size) {
			return new Atok[size];
		}
	};

	@Override
	public String toString() {
		return "Atok [aT=" + aT + ", exp=" + exp
				+ ", tokenType=" + tokenType + ", scope=" + scope
				+ ", timeStamp=" + timeStamp + ", userID=" + userID + "]";
	}

}
