/*
 * Sends an authenticated HTTP DELETE for one band resource, named by the trimmed nabuModel
 * argument, and reports whether the JSON reply's status equals 1. It is the only request here that
 * accepts a null callback: every callback use is guarded, so the request can be sent without
 * listening for the result.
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
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

public class BandStatusRequest extends BaseRemoteApi {

    /**
     * The same prefix as the pairing request, fixed at class load; the argument and ".json" are
     * appended per call.
     */
    private static final String BASE_URL_BAND = Endpoints.bandUrl.concat("/api/band/");

    public void fetchBandStatus(Context context, String nabuModel, final Callback<Boolean> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        Request volleyRequest = buildBandStatusRequest(nabuModel, headers, callback);
        requestQueue.add(volleyRequest);
    }

    private Request buildBandStatusRequest(final String nabuModel, Map<String, String> headers, final Callback<Boolean> callback) {
        // Example: nabuModel "X1 " gives bandUrl + "/api/band/X1.json"; a null nabuModel throws
        // before the request is enqueued.
        return new HeaderStringRequest(Request.Method.DELETE,
                BASE_URL_BAND.concat(nabuModel.trim()).concat(".json"),
                headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    NabuStatus nabuStatus = objectMapper.readValue(response, NabuStatus.class);
                    // With a null callback the reply is still parsed, but the result is dropped.
                    if (callback != null) {
                        // Status 1 gives true, and any other value gives false through onSuccess,
                        // not through onError.
                        callback.onSuccess(nabuStatus.status == 1);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(ErrorMessages.getErrorMessage(e));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(ErrorMessages.getErrorMessage(error));
                }
            }
        });
    }

}
