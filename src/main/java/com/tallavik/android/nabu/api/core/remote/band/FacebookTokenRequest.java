/*
 * Sends a Facebook user id, access token and expiry time to the band service. The body is first
 * built as a JSON string, and only a non-empty body is POSTed with auth headers through
 * HeaderJsonObjectRequest. The JSON object reply is written back to text and read as NabuStatus,
 * and status 1 means success. A failure to build the body never reaches the network.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderJsonObjectRequest;
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class FacebookTokenRequest extends BaseRemoteApi {

    /**
     * The full path including ".json", fixed at class load from the bandUrl of that moment.
     */
    private static final String FACEBOOK_TOKEN_URL = Endpoints.bandUrl.concat("/api/facebook_token.json");

    /**
     * The body is built before the request. If building fails, the empty string from
     * buildFacebookTokenBody is reported to the callback as an error and nothing is sent.
     */
    public void sendFacebookToken(Context context, String facebookUID, String facebookAccessToken, Date facebookTokenExpiry, final Callback<Boolean> callback) {
        // Headers are fetched before the body check, so they are built even when nothing is sent.
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        String body = buildFacebookTokenBody(facebookUID, facebookAccessToken, facebookTokenExpiry);
        if (body.isEmpty()) {
            callback.onError(ErrorMessages.getErrorMessage(
                    new IllegalArgumentException("Could not build the Facebook token body")));
            return;
        }
        Request request = buildFacebookTokenRequest(FACEBOOK_TOKEN_URL, body, headers, callback);
        requestQueue.add(request);
    }

    private Request buildFacebookTokenRequest(String url, String json, Map<String, String> headers,
                                              final Callback<Boolean> callback) {
        return new HeaderJsonObjectRequest(Request.Method.POST, url,
                json, headers, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply object is serialized back to text so the shared Jackson mapper can
                    // read it into NabuStatus.
                    NabuStatus nabuStatus = objectMapper.readValue(response.toString(), NabuStatus.class);
                    callback.onSuccess(nabuStatus.status == 1);
                } catch (Exception e) {
                    callback.onError(ErrorMessages.getErrorMessage(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(ErrorMessages.getErrorMessage(error));
            }
        });
    }

    /**
     * The initial "" doubles as the failure signal that sendFacebookToken checks with isEmpty. A
     * null expiry throws inside the try and yields "". A null uid or token makes JSONObject.put
     * drop that key, so the body stays non-empty.
     */
    public String buildFacebookTokenBody(String facebookUID, String facebookAccessToken, Date facebookTokenExpiry) {
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", facebookUID);
            jsonObject.put("access_token", facebookAccessToken);
            // Milliseconds are turned into whole seconds by integer division; for example,
            // 1500000000123 becomes 1500000000, and the 123 ms are dropped.
            jsonObject.put("token_expires_at", facebookTokenExpiry.getTime() / 1000L);
            json = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            json = "";
        }
        return json;
    }

}
