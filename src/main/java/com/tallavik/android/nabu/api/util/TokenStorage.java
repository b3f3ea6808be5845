/*
 * Persists one Token as JSON in NabuPrefs under the key OAUTH_ACCESS_TOKEN. saveToken turns the
 * token's expiry from a duration in milliseconds into an absolute deadline before writing it.
 * loadToken and getAccessToken read the JSON back, and isTokenValid compares the stored deadline
 * with the current time.
 */
package com.tallavik.android.nabu.api.util;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;

import java.io.IOException;

public class TokenStorage {

	public static void saveToken(Context context, final Token token) {
		final ObjectMapper mapper = JsonMapperProvider.getHolder().getMapper();
		try {
			// This changes the caller's object; e.g. expiry 3,600,000 saved at time 1,000,000
			// becomes 4,600,000, and saving the same object again adds the current time once more.
			token.expiry += System.currentTimeMillis();
			final String json = mapper.writeValueAsString(token);
			NabuPrefs.setString(context, "OAUTH_ACCESS_TOKEN", json);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when nothing is stored or the JSON cannot be parsed.
	 */
	public static Token loadToken(Context context) {
		final String json = NabuPrefs.getString2(context, "OAUTH_ACCESS_TOKEN");
		if(!TextUtils.isEmpty(json)) {
			final ObjectMapper mapper = JsonMapperProvider.getHolder().getMapper();
			try {
				return mapper.readValue(json, Token.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Returns "" when nothing is stored or parsing fails; the expiry is not checked here.
	 */
	public static String getAccessToken(Context context) {
		final String json = NabuPrefs.getString2(context, "OAUTH_ACCESS_TOKEN");
		if(!TextUtils.isEmpty(json)) {
			final ObjectMapper mapper = JsonMapperProvider.getHolder().getMapper();
			try {
				final Token token = mapper.readValue(json, Token.class);
				return token.accessToken;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Check in storage if valid token exists
	 * @return TRUE if valid token exists, FALSE otherwise
	 */
	public static boolean isTokenValid(Context context) {
		final Token token = loadToken(context);
		if(token != null) {
			// The token must be non-empty and its deadline still in the future.
			return !TextUtils.isEmpty(token.accessToken) &&
					token.expiry > System.currentTimeMillis();
		}
		return false;
	}

}
