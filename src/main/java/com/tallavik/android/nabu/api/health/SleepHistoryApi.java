/*
 * Fetches sleep history records, by a count of days or by a time range, and passes them to a
 * callback as a NabuSleepHistory array. Both public methods build a query map and call
 * ensureTokenAndFetch. That method builds headers through RequestHeaders.getAuthHeaders and
 * requires a current user. When the stored access token is not valid, it refreshes and saves the
 * token before queuing the request. enqueue and buildRequest issue the GET against the sleep
 * history path, and the reply is parsed from JSON, with an empty array giving an empty result.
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
import com.tallavik.android.nabu.base.db.models.NabuSleepHistory;
import com.tallavik.synapsesdk.RazerUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SleepHistoryApi extends BaseRemoteApi {
    /**
     * use_local is always present, as "true" or "false". For example, days 30, bandId null, model
     * "m2" and useLocal true give days=30, model=m2 and use_local=true.
     */
    public void fetchByDays (Context context, int days, String bandId, String model, boolean useLocal, final Callback<NabuSleepHistory[]> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("days", String.valueOf(days));
        // TextUtils.isEmpty covers both null and "", so neither one produces an empty band_id
        // value.
        if (!TextUtils.isEmpty(bandId)) {
            params.put("band_id", bandId);
        }
        if (!TextUtils.isEmpty(model)) {
            params.put("model", model);
        }
        params.put("use_local", String.valueOf(useLocal));
        ensureTokenAndFetch(context, params, callback);
    }

    /**
     * Uses the same optional filters as fetchByDays, with start_time and end_time in place of
     * days.
     */
    public void fetchByTimeRange (Context context, long startTime, long endTime, String bandId, String model, boolean useLocal, final Callback<NabuSleepHistory[]> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("start_time", String.valueOf(startTime));
        params.put("end_time", String.valueOf(endTime));
        if (!TextUtils.isEmpty(bandId)) {
            params.put("band_id", bandId);
        }
        if (!TextUtils.isEmpty(model)) {
            params.put("model", model);
        }
        params.put("use_local", String.valueOf(useLocal));
        ensureTokenAndFetch(context, params, callback);
    }

    private void ensureTokenAndFetch (final Context context, final Map<String, String> params, final Callback<NabuSleepHistory[]> callback) {
        // The validity check happens before the user lookup and before any refresh, and it picks
        // the branch below.
        boolean isTokenValid = TokenStorage.isTokenValid(context);
        // Headers are built once here and reused unchanged on both branches, including after a
        // refresh.
        final Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        RazerUser rUser = accountService.getCurrentUser(context);
        // With no current user, neither a request nor a refresh is started. The error report is
        // skipped when the callback is null, while the other paths call the callback without this
        // check.
        if (rUser == null){
            if(callback != null) callback.onError("User Data was not found!");
            return;
        }
        final String userId = rUser.GetId();
        final String userToken = rUser.GetToken();
        String prefsName = Endpoints.PREFS_NAME;
        final String[] scopes = Endpoints.SCOPES;
        if (isTokenValid) {
            enqueue(params, headers, callback);
        } else {
            // The fetch is queued only from the refresh success callback. A refresh error is
            // forwarded to the caller unchanged.
            ServiceLocator.getInstance().getServiceProvider().getRefreshTokenApi().refreshToken(context, prefsName, new Callback<Token>() {
                @Override
                public void onSuccess(Token token) {
                    // Storing the new token first lets later calls find a valid token and skip the
                    // refresh.
                    TokenStorage.saveToken(context, token);
                    enqueue(params, headers, callback);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }
    }

    private void enqueue (final Map<String, String> params, final Map<String, String> headers, final Callback<NabuSleepHistory[]> callback) {
        Request request = buildRequest(params, headers, callback);
        requestQueue.add(request);
    }

    /**
     * Returns the request unsent. enqueue hands it to the inherited request queue, and Volley
     * later calls one of the two listeners.
     */
    private Request buildRequest (final Map<String, String> params, final Map<String, String> headers, final Callback<NabuSleepHistory[]> callback) {
        String url = CommonUtils.buildUrl(Endpoints.fitnessUrl.concat("/api/sleep_history.json"), params);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, url, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            // A body that is not a JSON array makes this constructor throw and
                            // ends in the catch below.
                            JSONArray jsonResponse = new JSONArray(response);
                            // An empty array short-circuits to a zero-length result and skips the
                            // mapper.
                            if (jsonResponse == null || jsonResponse.length() == 0)
                                callback.onSuccess(new NabuSleepHistory[0]);
                            else {
                                NabuSleepHistory[] result = objectMapper.readValue(response, NabuSleepHistory[].class);
                                callback.onSuccess(result);
                            }
                        } catch (Exception e) {
                            // Parsing and mapping errors, and any exception thrown by the caller's
                            // onSuccess, are all turned into a single onError message.
                            callback.onError(ErrorMessages.getErrorMessage(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and failed HTTP statuses that Volley reports are passed
                        // on as a message from ErrorMessages.
                        callback.onError(ErrorMessages.getErrorMessage(error));
                    }
                });
        return request;
    }
}
