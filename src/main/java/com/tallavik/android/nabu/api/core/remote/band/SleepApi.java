/*
 * Posts a sleep record to the band API as a JSON body and reports whether the server accepted it.
 * uploadSleep attaches auth headers from accountService and enqueues a HeaderJsonObjectRequest,
 * whose listener receives an already parsed JSONObject. The listener turns it back into text and
 * maps it to NabuStatus, and the callback gets true only when status equals 1.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderJsonObjectRequest;
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

import org.json.JSONObject;

public class SleepApi extends BaseRemoteApi {

    private static final String sleepUrl = Endpoints.bandApiUrl.concat("/api/sleep.json");

    /**
     * The body is expected to be JSON text already; it is passed through without any check here.
     */
    public void uploadSleep(Context context, String body, final Callback<Boolean> callback) {

        // Auth headers are built the same way as for settings and timezone, with the values given
        // here.
        Map<String, String> authHeaders = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");

        Request request = buildRequest(sleepUrl, body, authHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(String url, String body, Map<String, String> headers, final Callback<Boolean> callback) {
        return new HeaderJsonObjectRequest(Request.Method.POST, url, body, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // The JSONObject is turned back into text so the shared objectMapper can bind
                    // it. A status field of 1 gives true, and 0 or any other value gives false.
                    NabuStatus status = objectMapper.readValue(response.toString(), NabuStatus.class);
                    callback.onSuccess(status.status == 1);
                } catch (Exception ex) {
                    // A reply that does not bind to NabuStatus is reported as an error rather than
                    // as false.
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
