/*
 * Deletes one authorized application for the current user with an authenticated DELETE, first
 * making sure a usable bearer token exists. deleteAuthorizedApp reads the stored access token and,
 * when one is present, asks the token-info API to validate it. On success it deletes using the
 * headers built up front. An empty token or a failed check goes to refreshTokenThenDelete, which
 * gets a new token from the refresh API, saves it and rebuilds the bearer headers before deleting.
 * The caller's callback receives either true or a single error message from the refresh or the
 * HTTP layer.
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
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.api.util.TokenStorage;

import java.util.Map;

public class AuthorizedAppDeleteApi extends BaseRemoteApi {

    /**
     * Base path for the delete. The user id, a slash and the application id are appended per
     * request, so user u1 and app a2 give .../api/1/authorized_apps/u1/a2.
     */
    protected static final String authorizedAppsUrl = Endpoints.authUrl.concat("/api/1/authorized_apps/");

    public void deleteAuthorizedApp(final Context context, final String applicationId, final Callback<Boolean> callback) {

        // The result of getCurrentUser is dereferenced directly, so a signed-in user is a
        // precondition. The id is captured here for use in the async callbacks.
        final String userId = accountService.getCurrentUser(context).GetId();
        accountService.getDeviceId(context);

        // Check for access token
        String accessToken = TokenStorage.getAccessToken(context);
        // These headers are built from the token stored at this moment. They are used only when
        // that token passes validation; the refresh path builds fresh ones after saving the new
        // token.
        final Map<String, String> bearerHeaders = RequestHeaders.getBearerHeaders(context);

        // A null or empty stored token skips the validation request and goes straight to a
        // refresh.
        if (TextUtils.isEmpty(accessToken)) {
            refreshTokenThenDelete(context, userId, applicationId, bearerHeaders, callback);
        } else {
            Callback<Boolean> tCallback = new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    deleteApp(userId, applicationId, bearerHeaders, callback);
                }

                @Override
                public void onError(String error) {
                    // Any failure of the token check, whatever its cause, is treated as a stale
                    // token and triggers a refresh instead of being reported to the caller.
                    refreshTokenThenDelete(context, userId, applicationId, bearerHeaders, callback);
                }
            };
            ServiceLocator.getInstance().getServiceProvider().getTokenInfoApi().checkTokenInfo(context, accessToken, tCallback);
        }
    }

    private void refreshTokenThenDelete(final Context context, final String userId, final String applicationId, final Map<String, String> headers, final Callback<Boolean> callback) {

        Callback<Token> refreshTokenCallback = new Callback<Token>() {

            @Override
            public void onSuccess(Token result) {
                // The new token must be saved before getBearerHeaders runs, because those headers
                // are read back from storage; in the other order the delete would carry the old
                // token.
                TokenStorage.saveToken(context, result);
                deleteApp(userId, applicationId, RequestHeaders.getBearerHeaders(context), callback);
            }

            @Override
            public void onError(String error) {
                // A failed refresh ends the flow: the caller gets the refresh error and no delete
                // is sent.
                callback.onError(error);
            }
        };

        // The application id is passed as the client id of the refresh request.
        ServiceLocator.getInstance().getServiceProvider().getRefreshTokenApi().refreshToken(context, applicationId, refreshTokenCallback);
    }

    /**
     * Only enqueues the request; the result is delivered later through the listeners built in
     * buildDeleteRequest.
     */
    private void deleteApp(String userId, String applicationId, Map<String, String> headers, final Callback<Boolean> callback) {
        Request request = buildDeleteRequest(userId, applicationId, headers, callback);
        requestQueue.add(request);
    }

    private Request buildDeleteRequest(String userId, String applicationId, Map<String, String> headers, final Callback<Boolean> callback) {

        return new HeaderStringRequest(Request.Method.DELETE, authorizedAppsUrl.concat(userId).concat("/").concat(applicationId), headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            // The response body is ignored; reaching the success listener is enough to report
            // true.
            public void handleResponse(String response) {
                callback.onSuccess(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP failures are turned into a message string by ErrorMessages
                // before reaching the caller.
                callback.onError(ErrorMessages.getErrorMessage(error));
            }
        });
    }
}
