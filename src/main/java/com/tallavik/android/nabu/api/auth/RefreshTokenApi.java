/*
 * Obtains a new access Token by posting a refresh_token grant to the token endpoint. refreshToken
 * takes the refresh token from accountService.getDeviceId and the client id from the caller, and
 * sends both as form parameters through getParams. The reply body is mapped to Token with the
 * shared objectMapper. The delete and connected-apps flows call a refreshToken of this shape
 * through the service locator and save the token they receive. Errors, both mapping and transport,
 * are converted with getErrorMessageFromVolley.
 */
package com.tallavik.android.nabu.api.auth;

import android.content.Context;

import com.android.volley.AuthFailureError;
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

import java.util.HashMap;
import java.util.Map;

public class RefreshTokenApi extends BaseRemoteApi {

    private static final String tokenUrl = Endpoints.authUrl.concat("/token");

    public void refreshToken(Context context, String refreshClientId, final Callback<Token> callback) {

        // The stored refresh token comes from accountService.getDeviceId; the caller supplies only
        // the client id.
        String refreshToken = accountService.getDeviceId(context);

        Map<String, String> formHeaders = RequestHeaders.getFormHeaders(context);
        final Map<String, String> postParams = new HashMap<>();
        // These are the fields of the standard OAuth 2.0 refresh_token grant.
        postParams.put("grant_type", "refresh_token");
        postParams.put("refresh_token", refreshToken);
        postParams.put("client_id", refreshClientId);

        Request request = buildRequest(postParams, formHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(final Map<String, String> postParams, Map<String, String> headers, final Callback<Token> callback) {

        return new HeaderStringRequest(Request.Method.POST, tokenUrl, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // A body that does not bind to Token goes to onError instead of onSuccess.
                    Token token = objectMapper.readValue(response, Token.class);
                    callback.onSuccess(token);
                } catch (Exception ex) {
                    // Mapping exceptions and Volley errors both go through
                    // getErrorMessageFromVolley here, unlike the other calls, which use
                    // getErrorMessage.
                    callback.onError(ErrorMessages.getErrorMessageFromVolley(ex));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(ErrorMessages.getErrorMessageFromVolley(error));
            }
        }) {
            // getParams supplies the form body, which is the map captured when the request was
            // built.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return postParams;
            }
        };
    }
}
