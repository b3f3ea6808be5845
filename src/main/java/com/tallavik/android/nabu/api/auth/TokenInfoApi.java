/*
 * Checks whether an access token is still accepted by querying the tokeninfo endpoint, and reduces
 * the answer to success or failure. checkTokenInfo appends the token to the query URL and sends a
 * GET with form headers. The listener maps the body to Token and reports true when a non-null
 * object comes back. In the delete and connected-apps flows, any failure reported here sends them
 * to a token refresh.
 */
package com.tallavik.android.nabu.api.auth;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

public class TokenInfoApi extends BaseRemoteApi {

    /**
     * The token is appended as is to the query string, with no URL encoding, so token abc gives
     * .../tokeninfo?access_token=abc.
     */
    protected static final String tokenInfoUrl = Endpoints.authUrl.concat("/tokeninfo?access_token=");

    public void checkTokenInfo(Context context, String accessToken, final Callback<Boolean> callback) {

        Map<String, String> formHeaders = RequestHeaders.getFormHeaders(context);
        Request request = buildRequest(accessToken, formHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(String accessToken, Map<String, String> headers, final Callback<Boolean> callback) {

        return new HeaderStringRequest(Request.Method.GET, tokenInfoUrl.concat(accessToken), headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // Only whether a Token is produced matters; none of its fields is inspected.
                    Token token = objectMapper.readValue(response, Token.class);
                    if (token != null) {
                        callback.onSuccess(true);
                    } else {
                        // A body of the JSON literal null maps to a null Token, which is reported
                        // as an error instead of as success.
                        callback.onError(ErrorMessages.getErrorMessage(new VolleyError("Empty token info response")));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Mapping exceptions are wrapped in a VolleyError so they go through the same
                    // message conversion as transport errors.
                    callback.onError(ErrorMessages.getErrorMessage(new VolleyError(ex)));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(ErrorMessages.getErrorMessage(error));
            }
        });
    }
}
