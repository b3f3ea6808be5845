/*
 * Revokes the device's refresh token with a form POST to the revoke endpoint. revokeToken sends
 * the refresh token from accountService.getDeviceId, a device_id made of the app code and name,
 * and Endpoints.PREFS_NAME as the client id, all through getParams. The callback may be null: both
 * listeners check it, so a revoke can be sent without waiting for the result. The reply body is
 * ignored, and a successful response reports true.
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
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.HashMap;
import java.util.Map;

public class RevokeApi extends BaseRemoteApi {

    protected static final String revokeUrl = Endpoints.authUrl.concat("/revoke");

    public void revokeToken(Context context, String appCode, String appName, final Callback<Boolean> callback) {

        Map<String, String> formHeaders = RequestHeaders.getFormHeaders(context);
        final Map<String, String> postParams = new HashMap<>();
        // The token to revoke is read from accountService.getDeviceId at call time.
        postParams.put("refresh_token", accountService.getDeviceId(context));
        // The two parts are joined with a comma and no escaping, so appCode A1 and appName Phone
        // give device_id A1,Phone.
        postParams.put("device_id", appCode + "," + appName);
        postParams.put("client_id", Endpoints.PREFS_NAME);

        Request request = buildRequest(postParams, formHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(final Map<String, String> postParams, Map<String, String> headers, final Callback<Boolean> callback) {

        return new HeaderStringRequest(Request.Method.POST, revokeUrl, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // A null callback is allowed here, so the result can simply be dropped.
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The same null check keeps an error response from throwing when no callback was
                // given.
                if (callback != null) {
                    callback.onError(ErrorMessages.getErrorMessage(error));
                }
            }
        }) {
            // Form fields reach the POST body only through this override.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return postParams;
            }
        };
    }
}
