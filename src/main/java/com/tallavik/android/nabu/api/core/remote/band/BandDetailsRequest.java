/*
 * Fetches the account's band list. fetchBandDetails builds auth headers, wraps them in a GET to
 * the band details URL and enqueues it, then returns at once. Later, the JSON body is parsed as a
 * NabuBand array and handed to onSuccess. Parse failures and network errors both end in onError
 * with a message from ErrorMessages.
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
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.util.Map;

public class BandDetailsRequest extends BaseRemoteApi {

    /**
     * Built once when the class loads, from the bandUrl of that moment.
     */
    private static final String BAND_DETAILS_URL = Endpoints.bandUrl.concat("/api/band/details.json");

    public void fetchBandDetails(Context context, final Callback<NabuBand[]> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        Request volleyRequest = buildBandDetailsRequest(headers, callback);
        requestQueue.add(volleyRequest);

    }

    private Request buildBandDetailsRequest(Map<String, String> headers, final Callback<NabuBand[]> callback) {
        return new HeaderStringRequest(Request.Method.GET, BAND_DETAILS_URL,
                headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // An empty JSON array gives an empty array to onSuccess. An exception thrown
                    // by onSuccess itself is also caught here, so the callback can then receive
                    // onError as well.
                    NabuBand[] nabuBand = objectMapper.readValue(response, NabuBand[].class);
                    callback.onSuccess(nabuBand);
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
