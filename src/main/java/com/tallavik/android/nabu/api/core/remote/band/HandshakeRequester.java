/*
 * Posts a band's id and version to the fitness server's handshake endpoint and reduces the reply
 * to a boolean. checkHandshake puts the two values into a form map and builds the request, and
 * getParams returns that map as the POST form. The listener maps the reply into HandshakeResponse
 * and passes status == 1 to onSuccess. Mapping and network failures go to onError as ErrorMessages
 * text.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.HandshakeResponse;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.HashMap;
import java.util.Map;

public class HandshakeRequester extends BaseRemoteApi {
    private static final String HANDSHAKE_URL = Endpoints.fitnessUrl.concat("/api/handshake");

    public void checkHandshake(Context context, String bandId, String bandVersion, final Callback<Boolean> callback) {
        final Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1010, "v5");
        final Map<String, String> params = new HashMap<>();
        // The server field names are band_id1 and band_id2; the second carries bandVersion, not a
        // second id.
        params.put("band_id1", bandId);
        params.put("band_id2", bandVersion);
        Request request = buildHandshakeRequest(params, headers, callback);
        requestQueue.add(request);
    }

    private Request buildHandshakeRequest(final Map<String, String> params, Map<String, String> headers, final Callback<Boolean> callback) {
        return new HeaderStringRequest(Request.Method.POST, HANDSHAKE_URL, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                parseHandshake(body);
            }

            public void parseHandshake(String body) {
                try {
                    HandshakeResponse response = objectMapper.readValue(body, HandshakeResponse.class);
                    // A status other than 1 gives onSuccess(false). An exception from the callback
                    // itself is caught and turned into onError.
                    callback.onSuccess(response.status == 1);
                } catch (Exception e) {
                    callback.onError(ErrorMessages.getErrorMessage(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(ErrorMessages.getErrorMessage(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
    }
}
