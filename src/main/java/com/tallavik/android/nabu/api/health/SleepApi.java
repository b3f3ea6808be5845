/*
 * Fetches sleep records for a time range and returns them to a callback as a NabuSleep array.
 * fetchByTimeRange does all the preparation itself: it reads token validity, builds the query and
 * the OAuth headers from the stored access token, and requires a current user. It then either
 * queues the request directly or refreshes the token first. enqueue and buildRequest create the
 * GET against the sleep path and map the JSON reply with the inherited objectMapper, so results
 * and failures arrive asynchronously through the callback.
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
import com.tallavik.android.nabu.base.db.models.NabuSleep;
import com.tallavik.synapsesdk.RazerUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SleepApi extends BaseRemoteApi {
    /**
     * Returns immediately. The callback fires later, or synchronously with "User is null" when no
     * current user is found.
     */
    public void fetchByTimeRange(final Context context, long startTime, long endTime, String bandId,
                                 String model, final Callback<NabuSleep[]> callback) {
        // Validity is captured once here, before the user check and before any refresh, and it
        // selects the branch below.
        boolean otp = TokenStorage.isTokenValid(context);
        final Map<String, String> params = new HashMap<>();
        // For example, startTime 1000 and endTime 2000 become start_time=1000 and end_time=2000.
        // band_id and model follow only when non-empty.
        params.put("start_time", Long.toString(startTime));
        params.put("end_time", Long.toString(endTime));
        if (!TextUtils.isEmpty(bandId)) {
            params.put("band_id", bandId);
        }
        if (!TextUtils.isEmpty(model)) {
            params.put("model", model);
        }
        // These headers use the token stored now and are sent only when that token is already
        // valid.
        final Map<String, String> headers = RequestHeaders.getOAuthHeaders(context, TokenStorage.getAccessToken(context), "v5");
        RazerUser rUser = accountService.getCurrentUser(context);

        // Returning here means no request and no refresh are made, and the headers and parameters
        // built above are discarded.
        if (rUser == null){
            callback.onError("User is null");
            return;
        }
        String MUserId = rUser.GetId();
        String userToken = rUser.GetToken();
        String ClientId = Endpoints.PREFS_NAME;
        final String[] scopes = Endpoints.SCOPES;

        if (otp) {
            enqueue(params, headers, callback);
        } else {
            // The refresh runs asynchronously and the fetch is queued only on its success. Its
            // failure message is forwarded unchanged.
            ServiceLocator.getInstance().getServiceProvider().getRefreshTokenApi().refreshToken(context, ClientId, new Callback<Token>() {
                @Override
                public void onSuccess(Token token) {
                    TokenStorage.saveToken(context, token);
                    // Headers are rebuilt after saving, so the request carries the refreshed token
                    // instead of the one read at the start.
                    enqueue(params, RequestHeaders.getOAuthHeaders(context, TokenStorage.getAccessToken(context), "v5"), callback);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }
    }

    private void enqueue(final Map<String, String> params, final Map<String, String> headers, final Callback<NabuSleep[]> callback) {
        Request request = buildRequest(params, headers, callback);
        requestQueue.add(request);
    }

    /**
     * Creates the unsent GET. The success listener parses the body, the error listener reports
     * Volley failures, and each one calls the callback.
     */
    private Request buildRequest(final Map<String, String> params, final Map<String, String> headers, final Callback<NabuSleep[]> callback) {
        String url = CommonUtils.buildUrl(Endpoints.fitnessUrl.concat("/api/sleep.json"), params);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, url, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            // A body that is not an array makes this constructor throw, and the
                            // catch turns that into an onError call.
                            JSONArray jsonResponse = new JSONArray(response);
                            // An empty array returns a zero-length NabuSleep array without using
                            // the mapper.
                            if (jsonResponse == null || jsonResponse.length() == 0)
                                callback.onSuccess(new NabuSleep[0]);
                            else {
                                NabuSleep[] result = objectMapper.readValue(response, NabuSleep[].class);
                                callback.onSuccess(result);
                            }
                        } catch (Exception e) {
                            // Any exception in the try, including one from the caller's onSuccess,
                            // is reported here, so onError can follow onSuccess.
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
