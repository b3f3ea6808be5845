/*
 * Fetches the user's goals from the fitness server and hands them to the caller as a Goals object.
 * fetchGoals builds the URL from the session token, adds auth headers and queues a GET. The
 * listener maps the body with the inherited objectMapper, and a mapping failure or a Volley error
 * reaches callback.onError as ErrorMessages text.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

public class GoalsFetcher extends BaseRemoteApi {
    private static final String GOAL_URL = Endpoints.fitnessUrl.concat("/api/goal/");

    public void fetchGoals(Context context, final Callback<Goals> callback) {
        // For a session token abc the URL is <fitnessUrl>/api/goal/abc.json.
        String url = GOAL_URL.concat(accountService.getSessionToken(context)).concat(".json");
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1013, "v5");
        Request request = buildGoalsRequest(url, headers, callback);
        requestQueue.add(request);
    }

    private Request buildGoalsRequest(String url, Map<String, String> headers, final Callback<Goals> callback) {
        return new HeaderStringRequest(Request.Method.GET, url, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                parseGoals(body);
            }

            public void parseGoals(String body) {
                try {
                    // onSuccess runs inside the try, so an exception thrown by the caller's
                    // callback is also reported through onError.
                    Goals goals = objectMapper.readValue(body, Goals.class);
                    callback.onSuccess(goals);
                } catch (Exception e) {
                    callback.onError(ErrorMessages.getErrorMessage(e));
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
