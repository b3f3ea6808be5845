/*
 * Fetches daily fitness history records, selected either by a number of days or by a time range,
 * and delivers them to a callback as a NabuFitnessHistory array. Both public entry points build a
 * query map and pass it to ensureTokenAndFetch. When the stored access token is not valid, that
 * method refreshes and saves it before enqueue and buildRequest send an authenticated GET to the
 * fitness history path. Headers come from RequestHeaders.getAuthHeaders with the account service,
 * and no current-user check is made. The reply is parsed from JSON, with an empty array giving an
 * empty result.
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
import com.tallavik.android.nabu.base.db.models.NabuFitnessHistory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FitnessHistoryApi extends BaseRemoteApi {
    /**
     * use_local is always sent, as "true" or "false". For example, days 7, bandId "b1", model null
     * and useLocal false give days=7, band_id=b1 and use_local=false.
     */
    public void fetchByDays (Context context, int days, String bandId, String model, boolean useLocal, final Callback<NabuFitnessHistory[]> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("days", String.valueOf(days));
        // Null or empty band and model values are left out of the query entirely.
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
     * Follows the same parameter rules as fetchByDays but is bounded by start_time and end_time
     * instead of days, so the two keys are never mixed in one request.
     */
    public void fetchByTimeRange (Context context, long startTime, long endTime, String bandId, String model, boolean useLocal, final Callback<NabuFitnessHistory[]> callback) {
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

    private void ensureTokenAndFetch (final Context context, final Map<String, String> params, final Callback<NabuFitnessHistory[]> callback) {
        boolean isTokenValid = TokenStorage.isTokenValid(context);
        // Headers are computed once, before any refresh, and the same map is used on both branches
        // below.
        final Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        String prefsName = Endpoints.PREFS_NAME;
        if (isTokenValid) {
            enqueue(params, headers, callback);
        } else {
            // The request is queued only after the refresh succeeds. A refresh failure reaches the
            // caller with the refresh API's own message, and no fetch is made.
            ServiceLocator.getInstance().getServiceProvider().getRefreshTokenApi().refreshToken(context, prefsName, new Callback<Token>() {
                @Override
                public void onSuccess(Token token) {
                    // The new token is stored before queuing so that later calls see it as valid.
                    // The headers passed on are the ones built before the refresh.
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

    private void enqueue (final Map<String, String> params, final Map<String, String> headers, final Callback<NabuFitnessHistory[]> callback) {
        Request request = buildRequest(params, headers, callback);
        requestQueue.add(request);
    }

    /**
     * Returns the request unsent. enqueue adds it to the inherited queue, and one of the two
     * listeners answers the callback when Volley completes it.
     */
    private Request buildRequest (final Map<String, String> params, final Map<String, String> headers, final Callback<NabuFitnessHistory[]> callback) {
        String url = CommonUtils.buildUrl(Endpoints.fitnessUrl.concat("/api/fitness_history.json"), params);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, url, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            // Constructing a JSONArray throws for a body that is not a JSON array,
                            // which routes it to the catch as an error.
                            JSONArray jsonResponse = new JSONArray(response);
                            // An empty array yields a zero-length result without running the
                            // mapper.
                            if (jsonResponse == null || jsonResponse.length() == 0)
                                callback.onSuccess(new NabuFitnessHistory[0]);
                            else {
                                NabuFitnessHistory[] result = objectMapper.readValue(response, NabuFitnessHistory[].class);
                                callback.onSuccess(result);
                            }
                        } catch (Exception e) {
                            // Exceptions from parsing, from mapping or from the caller's own
                            // onSuccess all end here and are turned into a message by
                            // ErrorMessages.
                            callback.onError(ErrorMessages.getErrorMessage(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and non-success HTTP responses reported by Volley are
                        // converted to a message the same way.
                        callback.onError(ErrorMessages.getErrorMessage(error));
                    }
                });
        return request;
    }
}
