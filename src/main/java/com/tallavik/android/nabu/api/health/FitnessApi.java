/*
 * Fetches fitness records for a time range from the fitness service and hands them to a callback
 * as a NabuFitness array. The public method turns its arguments into query parameters.
 * ensureTokenAndFetch then makes sure a usable access token exists, refreshing and saving it first
 * when the stored one is not valid. enqueue and buildRequest send an authenticated GET through the
 * inherited request queue. The JSON reply is mapped with the inherited objectMapper, and outcomes,
 * including a missing user, reach the caller only through the callback's onSuccess or onError.
 */
package com.tallavik.android.nabu.api.health;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.api.util.TokenStorage;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.db.models.NabuFitness;
import com.tallavik.synapsesdk.RazerUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FitnessApi extends BaseRemoteApi {
    /**
     * Optional filters are sent only when non-empty: startTime 1000, endTime 2000, bandId "" and
     * model null give just start_time=1000 and end_time=2000. The call returns at once, and the
     * result arrives later through the callback.
     */
    public void fetchByTimeRange (Context context, long startTime, long endTime, String bandId, String model, final Callback<NabuFitness[]> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("start_time", String.valueOf(startTime));
        params.put("end_time", String.valueOf(endTime));
        // TextUtils.isEmpty treats null and "" alike, so either one leaves band_id out of the
        // query.
        if (!TextUtils.isEmpty(bandId)) {
            params.put("band_id", bandId);
        }
        if (!TextUtils.isEmpty(model)) {
            params.put("model", model);
        }

        ensureTokenAndFetch(context, params, callback);
    }

    private void ensureTokenAndFetch (final Context context, final Map<String, String> params, final Callback<NabuFitness[]> callback) {
        // Validity is read before the user lookup and before any refresh, so it reflects the token
        // stored at the time of the call.
        final boolean isTokenValid = TokenStorage.isTokenValid(context);
        RazerUser user = accountService.getCurrentUser(context);
        // Without a current user no request or refresh is made, and the caller gets the fixed
        // message "User is null".
        if (user == null) {
            callback.onError("User is null");
            return;
        }
        final String userId = user.GetId();
        final String userToken = user.GetToken();
        String prefsName = Endpoints.PREFS_NAME;
        final String[] scopes = Endpoints.SCOPES;
        // These headers carry the currently stored access token and are only used on the branch
        // where that token is valid.
        final Map<String, String> headers = RequestHeaders.getOAuthHeaders(context, TokenStorage.getAccessToken(context), "v5");
        if (isTokenValid) {
            enqueue(params, headers, callback);
        } else {
            // The refresh is asynchronous. The fetch is queued only from its success callback, and
            // a refresh failure passes its message straight to the caller.
            ServiceLocator.getInstance().getServiceProvider().getRefreshTokenApi().refreshToken(context, prefsName, new Callback<Token>() {
                @Override
                public void onSuccess(Token token) {
                    // Saving first matters, because the headers on the next line read the token
                    // back from storage and so carry the refreshed one rather than the stale one.
                    TokenStorage.saveToken(context, token);
                    enqueue(params, RequestHeaders.getOAuthHeaders(context, TokenStorage.getAccessToken(context), "v5"), callback);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }
    }

    private void enqueue (final Map<String, String> params, final Map<String, String> headers, final Callback<NabuFitness[]> callback) {
        Request request = buildRequest(params, headers, callback);
        requestQueue.add(request);
    }

    /**
     * Builds the request but does not send it. The response listener runs when Volley delivers the
     * body, and the error listener covers network and HTTP failures.
     */
    private Request buildRequest (final Map<String, String> params, final Map<String, String> headers, final Callback<NabuFitness[]> callback) {
        String url = CommonUtils.buildUrl(Endpoints.fitnessUrl.concat("/api/fitness.json"), params);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, url, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            // Parsing as a JSONArray first rejects bodies that are not arrays,
                            // such as an object, by throwing into the catch below.
                            JSONArray jsonResponse = new JSONArray(response);
                            // An empty array short-circuits to a zero-length result without
                            // invoking the mapper.
                            if (jsonResponse == null || jsonResponse.length() == 0)
                                callback.onSuccess(new NabuFitness[0]);
                            else {
                                NabuFitness[] result = objectMapper.readValue(response, NabuFitness[].class);
                                callback.onSuccess(result);
                            }
                        } catch (Exception e) {
                            // The catch also covers mapping failures and any exception thrown from
                            // the caller's onSuccess, so in that case onError follows onSuccess.
                            callback.onError(ErrorMessages.getErrorMessage(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(ErrorMessages.getErrorMessage(error));
                    }
                });
        return request;
    }
}
