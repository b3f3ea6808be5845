/*
 * Exchanges a refresh token for a new Token at the misoauth endpoint with a form-encoded POST.
 * refreshMisoToken fills four form fields: a fixed grant_type of miso_utility plus the caller's
 * refresh token, client id and scope. buildRequest returns these fields from getParams, so Volley
 * encodes them as the body. A successful reply is bound to Token by the shared objectMapper, and
 * both mapping failures and transport errors reach the callback's onError as messages.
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

public class MisoAuthApi extends BaseRemoteApi {

    protected static final String misoAuthUrl = Endpoints.authUrl.concat("/misoauth");

    public void refreshMisoToken(Context context, String refreshToken, String refreshClientId, String refreshScope, final Callback<Token> callback) {

        // Form headers match the body that getParams produces, which Volley sends form-encoded.
        Map<String, String> formHeaders = RequestHeaders.getFormHeaders(context);
        // Values are stored exactly as given; none is checked for null or empty here.
        final Map<String, String> postParams = new HashMap<>();
        postParams.put("grant_type", "miso_utility");
        postParams.put("refresh_token", refreshToken);
        postParams.put("client_id", refreshClientId);
        postParams.put("scope", refreshScope);

        Request request = buildRequest(postParams, formHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(final Map<String, String> postParams, Map<String, String> headers, final Callback<Token> callback) {

        // Fixed endpoint: every call posts to the same URL, and only the form fields vary.
        return new HeaderStringRequest(Request.Method.POST, misoAuthUrl, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // A body that cannot be mapped to Token is reported through onError rather
                    // than onSuccess.
                    Token token = objectMapper.readValue(response, Token.class);
                    callback.onSuccess(token);
                } catch (Exception ex) {
                    callback.onError(ErrorMessages.getErrorMessage(ex));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(ErrorMessages.getErrorMessage(error));
            }
        }) {
            // Overriding getParams is how the form fields reach the POST body; the map captured
            // when the request is built is the one sent.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return postParams;
            }
        };
    }
}
