/*
 * Fetches the applications connected to the current user's account, refreshing the access token
 * first when the stored one is missing or rejected. fetchConnectedApps validates the stored token
 * through the token-info API. It then either requests the list with headers built from that token,
 * or falls back to fetchWithToken. That method obtains a new token from the refresh API, stores
 * it, and requests the list with rebuilt headers. The GET reply is parsed as a JSON array into
 * ConnectedApp objects with the shared objectMapper, and the callback receives either the array or
 * one error message.
 */
package com.tallavik.android.nabu.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.ConnectedApp;
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.api.util.TokenStorage;

import java.util.Map;

import org.json.JSONArray;

public class ConnectedAppsApi extends BaseRemoteApi {

    /**
     * Same base path as the delete call, but only the user id is appended, so user u1 yields
     * .../api/1/authorized_apps/u1.
     */
    protected static final String appsUrl = Endpoints.authUrl.concat("/api/1/authorized_apps/");

    public void fetchConnectedApps(Context context, final String applicationId, final Callback<ConnectedApp[]> callback) {

        // getCurrentUser is dereferenced directly, so a signed-in user must exist before this is
        // called.
        final String userId = accountService.getCurrentUser(context).GetId();
        final String refreshToken = accountService.getDeviceId(context);

        // Check for access token
        String accessToken = TokenStorage.getAccessToken(context);
        // These headers reflect the token stored now and are used only on the path where that
        // token passes validation.
        final Map<String, String> bearerHeaders = RequestHeaders.getBearerHeaders(context);

        // A null or empty token means no validation request; the flow goes straight to a refresh.
        if (TextUtils.isEmpty(accessToken)) {
            fetchWithToken(context, applicationId, userId, refreshToken, bearerHeaders, callback);
        } else {
            ServiceLocator.getInstance().getServiceProvider().getTokenInfoApi().checkTokenInfo(context, accessToken, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    requestApps(userId, bearerHeaders, callback);
                }

                @Override
                public void onError(String error) {
                    // Any validation failure leads to a refresh rather than to an error for the
                    // caller.
                    fetchWithToken(context, applicationId, userId, refreshToken, bearerHeaders, callback);
                }
            });
        }
    }

    private void fetchWithToken(Context context, final String applicationId, final String userId, String refreshToken, final Map<String, String> bearerHeaders, final Callback<ConnectedApp[]> callback) {
        Callback<Token> refreshCallback = new Callback<Token>() {
            @Override
            public void onSuccess(Token result) {
                // Saving first matters: getBearerHeaders reads the token back from storage, so the
                // retried list request carries the new token.
                TokenStorage.saveToken(context, result);
                requestApps(userId, RequestHeaders.getBearerHeaders(context), callback);
            }

            @Override
            public void onError(String error) {
                // A failed refresh ends the flow; the caller gets the refresh error and no list
                // request is made.
                callback.onError(error);
            }
        };

        ServiceLocator.getInstance().getServiceProvider().getRefreshTokenApi().refreshToken(context, applicationId, refreshCallback);
    }

    private void requestApps(String userId, Map<String, String> headers, final Callback<ConnectedApp[]> callback) {
        Request request = buildRequest(userId, headers, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(String userId, Map<String, String> headers, final Callback<ConnectedApp[]> callback) {

        return new HeaderStringRequest(Request.Method.GET, appsUrl.concat(userId), headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // Parsing into a JSONArray first means a body that is not a JSON array throws
                    // here and ends up in the catch as an error.
                    JSONArray jsonArray = new JSONArray(response);

                    if (jsonArray == null || jsonArray.length() == 0) {
                        // An empty array short-circuits to a zero-length result, so the caller
                        // gets an empty array and the mapper is not used.
                        callback.onSuccess(new ConnectedApp[] {});
                    } else {
                        // The body is parsed a second time, this time by the mapper, to bind each
                        // element to ConnectedApp.
                        ConnectedApp[] connectedApps = objectMapper.readValue(response, ConnectedApp[].class);
                        callback.onSuccess(connectedApps);
                    }
                } catch (Exception ex) {
                    // Any parse or binding failure is reported through onError, so a malformed
                    // body never reaches onSuccess.
                    callback.onError(ErrorMessages.getErrorMessage(ex));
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
