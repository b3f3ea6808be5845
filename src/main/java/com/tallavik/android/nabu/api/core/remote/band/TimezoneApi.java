/*
 * Sets the timezone on the band API with a form POST and reports whether the server answered with
 * status 1. setTimezone puts the caller's timezone string under the tz form field and attaches
 * auth headers from accountService. buildRequest supplies the form map through getParams. The
 * reply text is bound to NabuStatus, and mapping failures go to onError. The error listener wraps
 * its callback call so that any exception there is printed rather than thrown.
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
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.HashMap;
import java.util.Map;

public class TimezoneApi extends BaseRemoteApi {

    private static final String timezoneUrl = Endpoints.bandApiUrl.concat("/api/timezone.json");

    public void setTimezone(Context context, String timezone, final Callback<Boolean> callback) {

        Map<String, String> authHeaders = RequestHeaders.getAuthHeaders(context, accountService, 1010, "v5");
        final Map<String, String> postParams = new HashMap<>();
        // The timezone string is sent exactly as given, with no format check.
        postParams.put("tz", timezone);

        Request request = buildRequest(postParams, authHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(final Map<String, String> postParams, Map<String, String> headers, final Callback<Boolean> callback) {

        return new HeaderStringRequest(Request.Method.POST, timezoneUrl, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    NabuStatus status = objectMapper.readValue(response, NabuStatus.class);
                    // Any status other than 1 arrives as onSuccess(false), not as an error.
                    callback.onSuccess(status.status == 1);
                } catch (Exception ex) {
                    callback.onError(ErrorMessages.getErrorMessage(ex));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Exceptions from converting the error or from the caller's onError are caught and
                // printed, so this listener never throws back into Volley.
                try {
                    callback.onError(ErrorMessages.getErrorMessage(error));
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }) {
            // Form fields reach the POST body only through this override, using the map captured
            // when the request was built.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return postParams;
            }
        };
    }
}
