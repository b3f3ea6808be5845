/*
 * Describes a paired band device as returned in JSON, and carries it between components as a
 * Parcelable. The fields have no defaults, so absent keys leave strings null and the two times 0.
 * writeToParcel and the private parcel constructor must use the same order: eight strings, then
 * two longs.
 */
package com.tallavik.android.nabu.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NabuBand implements Parcelable {

	@JsonProperty("band_id")
	public String bandId;
	
	@JsonProperty("model")
	public String model;

	@JsonProperty("name")
	public String name;
	
	@JsonProperty("serial_number")
	public String serialNumber;

	@JsonProperty("hardware_version")
	public String hardwareVersion;

	@JsonProperty("firmware_version")
	public String softwareVersion;

	@JsonProperty("passcode")
	public String pin;

	@JsonProperty("mac_address")
	public String macAddress;

	/**
	 * lastUpdated and lastMerged are read from last_data_time and last_merge_time; they stay 0
	 * when those keys are missing.
	 */
	@JsonProperty("last_data_time")
	public long lastUpdated;

	@JsonProperty("last_merge_time")
	public long lastMerged;

	@Override
	public String toString() {
		return "NabuBand{" +
				"bandId='" + bandId + '\'' +
				", model='" + model + '\'' +
				", name='" + name + '\'' +
				", serialNumber='" + serialNumber + '\'' +
				", hardwareVersion='" + hardwareVersion + '\'' +
				", softwareVersion='" + softwareVersion + '\'' +
				", pin='" + pin + '\'' +
				", macAddress='" + macAddress + '\'' +
				", lastUpdated=" + lastUpdated +
				", lastMerged=" + lastMerged +
				'}';
	}

	public NabuBand() { }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Null strings can be written and are read back as null, so unset fields survive the round
		// trip.
		out.writeString(bandId);
		out.writeString(model);
		out.writeString(name);
		out.writeString(serialNumber);
		out.writeString(hardwareVersion);
		out.writeString(softwareVersion);
		out.writeString(pin);
		out.writeString(macAddress);
		out.writeLong(lastUpdated);
		out.writeLong(lastMerged);
	}

	/**
	 * createFromParcel relies on the private constructor below, which is the only way to rebuild a
	 * band from a parcel.
	 */
	public static final Parcelable.Creator<NabuBand> CREATOR = new Parcelable.Creator<NabuBand>() {
		public NabuBand createFromParcel(Parcel in) {
			return new NabuBand(in);
		}
		
		public NabuBand[] newArray(int size) {
			return new NabuBand[size];
		}
	};
			
	/**
	 * Reads the eight strings and then the two longs in the writeToParcel order; changing one side
	 * without the other shifts every later field.
	 */
	private NabuBand(Parcel in) {
		bandId = in.readString();
		model = in.readString();
		name = in.readString();
		serialNumber = in.readString();
		hardwareVersion = in.readString();
		softwareVersion = in.readString();
		pin = in.readString();
		macAddress = in.readString();
		lastUpdated = in.readLong();
		lastMerged = in.readLong();
	}
}
