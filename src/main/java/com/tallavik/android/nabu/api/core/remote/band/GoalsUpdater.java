/*
 * Saves the user's goals with an authenticated PUT of their JSON form to the same per-token goal
 * URL that GoalsFetcher reads. saveGoals serializes first, so a serialization error reaches
 * onError and nothing is queued. The request built in buildSaveGoalsRequest sends that JSON as its
 * body and reports true only when the server's status field equals 1.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

public class GoalsUpdater extends BaseRemoteApi {
    private static String GOAL_URL = Endpoints.fitnessUrl.concat("/api/goal/");

    public void saveGoals(Context context, Goals goals, final Callback<Boolean> callback) {
        // For a session token abc the URL is <fitnessUrl>/api/goal/abc.json.
        String url = GOAL_URL.concat(accountService.getSessionToken(context)).concat(".json");
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        try {
            String json = objectMapper.writeValueAsString(goals);
            Request request = buildSaveGoalsRequest(url, json, headers, callback);
            requestQueue.add(request);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            callback.onError(ErrorMessages.getErrorMessage(e));
        }
    }

    private Request buildSaveGoalsRequest(String url, final String body, Map<String, String> headers, final Callback<Boolean> callback) {
        return new HeaderStringRequest(Request.Method.PUT, url, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                parseStatus(body);
            }

            public void parseStatus(String body) {
                try {
                    NabuStatus status = objectMapper.readValue(body, NabuStatus.class);
                    // A reply with status 0 is a success carrying false, not an error; only a
                    // transport or mapping failure calls onError.
                    callback.onSuccess(status.status == 1);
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

            // Inside this override, body is the JSON captured from saveGoals, not the response
            // string that the listener's parameter of the same name holds. getBytes uses the
            // platform default charset.
            @Override
            public byte[] getBody() throws AuthFailureError {
                return body == null ? null : body.getBytes();
            }
        };
    }
}
