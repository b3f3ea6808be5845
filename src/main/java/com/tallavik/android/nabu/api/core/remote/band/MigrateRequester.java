/*
 * Triggers the migrate_nabux endpoint on the fitness server and returns the first status entry of
 * its reply. migrateNabux queues an authenticated POST with no form fields. The listener maps the
 * body as a JSON array of MigrateStatus and hands element 0 to onSuccess, ignoring any further
 * entries. Logging is gated by debugEnabled.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.MigrateStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

public class MigrateRequester extends BaseRemoteApi {
    private static String MIGRATE_URL = Endpoints.fitnessUrl.concat("/api/band/migrate_nabux");
    boolean debugEnabled = false;

    public void migrateNabux(Context context, final Callback<MigrateStatus> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1013, "v5");
        Request request = buildMigrateRequest(MIGRATE_URL, headers, callback);
        requestQueue.add(request);
    }

    private Request buildMigrateRequest(String url, Map<String, String> headers, final Callback<MigrateStatus> callback) {
        return new HeaderStringRequest(Request.Method.POST, url, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                parseMigrateStatus(body);
            }

            public void parseMigrateStatus(String body) {
                if (debugEnabled) Logger.d("download: response: " + body);
                try {
                    MigrateStatus[] statuses = objectMapper.readValue(body, MigrateStatus[].class);
                    // A body of JSON null maps to null and gets the "Empty migrate response"
                    // error. An empty array makes statuses[0] throw, and the catch turns that into
                    // onError.
                    if (statuses != null) {
                        callback.onSuccess(statuses[0]);
                    } else {
                        callback.onError(ErrorMessages.getErrorMessage(new Exception("Empty migrate response")));
                    }
                } catch (Exception e) {
                    callback.onError(ErrorMessages.getErrorMessage(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(debugEnabled) Logger.e(error.getMessage());
                // Passes the VolleyError's own message, which can be null, rather than the
                // ErrorMessages text the other requesters use.
                callback.onError(error.getMessage());
            }
        });
    }
}
