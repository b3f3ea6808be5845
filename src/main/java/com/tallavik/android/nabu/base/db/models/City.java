/*
 * Describes a city with its time zone, country and offset, and moves it between a JSON object, an
 * Android Parcel and Simple XML elements. The JSON form uses snake_case keys, which init reads and
 * toJsonString writes. The Parcel form writes and reads the same six fields in one fixed order.
 * Equality, hashing and sorting all depend on cityName alone.
 */
package com.tallavik.android.nabu.base.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root()
public class City implements Parcelable, Comparable<City> {

	/**
	 * optString returns an empty string for a missing key, so absent keys leave blank fields
	 * rather than null. _id is not read from JSON and stays 0.
	 */
	public static City init(JSONObject json) {
		City city = new City();
		city.timeZoneID = json.optString("timezone_id");
		city.cityName = json.optString("city_name");
		city.countryName = json.optString("country_name");
		city.countryISO = json.optString("country_iso");
		city.timezoneOffset = json.optString("offset");
		return city;
	}

	public static final Creator<City> CREATOR = new Creator<City>() {
		@Override
		public City createFromParcel(Parcel in) {
			return new City(in);
		}

		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};

	@Element(required = false)
	public long _id;
	@Element(required = false)
	public String timeZoneID;
	@Element(required = false)
	public String cityName;
	@Element(required = false)
	public String countryName;
	@Element(required = false)
	public String countryISO;
	@Element(required = false)
	public String timezoneOffset;

	/**
	 * Blank defaults give a city built empty a non-null cityName, which equals, hashCode and
	 * compareTo dereference.
	 */
	public City() {
		timeZoneID = "";
		cityName = "";
		countryName = "";
		countryISO = "";
		timezoneOffset = "";
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
	 * the other shifts every later field.
	 */
	protected City(Parcel in) {
		_id = in.readLong();
		timeZoneID = in.readString();
		cityName = in.readString();
		countryName = in.readString();
		countryISO = in.readString();
		timezoneOffset = in.readString();
	}

	@Override
	public String toString() {
		return "City{" +
				"_id=" + _id +
				", timeZoneID='" + timeZoneID + '\'' +
				", cityName='" + cityName + '\'' +
				", countryName='" + countryName + '\'' +
				", countryISO='" + countryISO + '\'' +
				", timezoneOffset='" + timezoneOffset + '\'' +
				'}';
	}

	/**
	 * Writes the same keys init reads, so init(new JSONObject(toJsonString())) restores every
	 * field except _id. On a JSONException it prints the trace and returns an empty string.
	 */
	public String toJsonString() {
		String result = "";
		JSONObject json = new JSONObject();
		try {
			json.put("timezone_id", timeZoneID);
			json.put("city_name", cityName);
			json.put("country_name", countryName);
			json.put("country_iso", countryISO);
			json.put("offset", timezoneOffset);
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Two cities with the same name but different time zones or countries count as equal here.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof City))
			return false;
		return cityName.equals(((City) o).cityName);
	}

	@Override
	public int hashCode() {
		return cityName.hashCode();
	}

	/**
	 * Sorts with String.compareTo on cityName, which compares character codes, so upper-case ASCII
	 * letters sort before lower-case ones.
	 */
	@Override
	public int compareTo(City another) {
		return cityName.compareTo(another.cityName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(timeZoneID);
		dest.writeString(cityName);
		dest.writeString(countryName);
		dest.writeString(countryISO);
		dest.writeString(timezoneOffset);
	}
}
