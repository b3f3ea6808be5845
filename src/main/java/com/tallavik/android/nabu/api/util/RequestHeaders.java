/*
 * Builds HTTP header maps for API requests, starting from a new HashMap on each call. Most
 * builders finish in addUserAgent, which adds a User-Agent value taken from AppPrefs.
 * getOAuthHeaders, and getAuthHeaders when there is no current user, return without User-Agent.
 */
package com.tallavik.android.nabu.api.util;

import android.content.Context;
import android.text.TextUtils;

import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.synapsesdk.RazerUser;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {

	public static Map<String, String> getDefaultHeaders(Context context) {
		return addUserAgent(context, new HashMap<>());
	}
	
	public static Map<String, String> getFormHeaders(Context context) {
		Map<String, String> headers =  new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return addUserAgent(context, headers);
	}
	/**
	 * The accept codes are 1010 for form, 1011 for JSON and 1012 for XML; any other value sets no
	 * Content-Type. With no current user, the map has neither Authorization nor User-Agent.
	 */
	public static Map<String, String> getAuthHeaders(Context context, AccountApi accountApi, int accept,
													 String apiVersion) {
		Map<String, String> headers = new HashMap<>();
        // content type chosen by the caller's type code
        switch (accept) {
            case 1010:
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                break;
            case 1011:
                headers.put("Content-Type", "application/json");
                break;
            case 1012:
                headers.put("Content-Type", "application/xml");
                break;
        }

		// Accept-Version is added only for a non-empty apiVersion.
		if(!TextUtils.isEmpty(apiVersion))
			headers.put("Accept-Version", apiVersion);
		RazerUser user = accountApi.getCurrentUser(context);
		if(user != null) {
			// For example, id 42 with token t gives: Emily uuid="42" token="t".
			headers.put("Authorization", CommonUtils.concat("Emily uuid=\"", user.GetId(),
                    "\" token=\"", user.GetToken(), "\""));
			return addUserAgent(context, headers);
		} else {
			return headers;
		}
	}
	public static Map<String, String> getBearerHeaders(Context context) {
		// When no token is stored, getAccessToken returns "", so the header becomes "Bearer " with
		// nothing after it; Accept-Version is always v5 here.
		final String token = TokenStorage.getAccessToken(context);
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept-Version", "v5");
		headers.put("Authorization", CommonUtils.concat("Bearer ", token));
		return addUserAgent(context, headers);
	}
	public static Map<String, String> getOAuthHeaders(Context context, String token, String apiVersion) {
		Map<String, String> headers = new HashMap<>();
		// Unlike getAuthHeaders, this puts apiVersion even when it is null or empty.
		headers.put("Accept-Version", apiVersion);
		headers.put("Authorization", CommonUtils.concat("OAuth token=\"", token,  "\""));
		return headers;
	}
	public static Map<String, String> addUserAgent(Context context, Map<String, String> headers) {
		// A null map is replaced by a new one; otherwise the caller's map is changed in place and
		// returned.
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("User-Agent", getUserAgent(context));
		return headers;
	}
	
	private static String getUserAgent(Context context) {
		return AppPrefs.getUserAgent(context);
	}
}
