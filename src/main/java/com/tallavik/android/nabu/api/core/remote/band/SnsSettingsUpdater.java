/*
 * Replaces the SNS application settings stored under a user id with an authenticated JSON PUT.
 * updateSnsApplications serializes the list to a JSON array and builds the request against the
 * setting URL with mode=test in the query. The listener reduces the JSON object reply to a boolean
 * from its status field. Mapping and network failures go to onError.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderJsonRequest;
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.models.SnsApplication;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SnsSettingsUpdater extends BaseRemoteApi {
    private static final String SETTING_URL = Endpoints.fitnessUrl.concat("/api/setting/");

    public void updateSnsApplications(Context context, String uid, List<SnsApplication> snsApplications,
                                      final Callback<Boolean> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService,
                1011, "v5");
        // On a serialization failure this is null, and the request is still queued with that null
        // body.
        final String body = serializeSnsApplications(snsApplications);
        Request request = buildUpdateRequest(uid, body, headers, callback);
        requestQueue.add(request);
    }

    private Request buildUpdateRequest(String uid, final String body, Map<String, String> headers,
                                       final Callback<Boolean> callback) {
        // For example, uid 42 gives <fitnessUrl>/api/setting/42.json?mode=test.
        return new HeaderJsonRequest(Request.Method.PUT, SETTING_URL.concat(uid).concat(".json?mode=test"),
                body, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                parseStatus(result);
            }

            public void parseStatus(JSONObject result) {
                try {
                    // The JSONObject from HeaderJsonRequest is written back to a string so the
                    // shared objectMapper can map it. Status 1 gives true and any other value
                    // gives false.
                    NabuStatus status = objectMapper.readValue(result.toString(), NabuStatus.class);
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
        });
    }

    /**
     * Returns null instead of throwing when Jackson cannot write the list; the stack trace is only
     * printed.
     */
    protected String serializeSnsApplications(List<SnsApplication> snsApplications) {
        String json = null;
        try {
            json = objectMapper.writeValueAsString(snsApplications);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return json;
    }
}
