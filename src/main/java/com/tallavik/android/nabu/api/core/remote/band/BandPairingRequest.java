/*
 * Pairs a band by sending an authenticated PUT. The band's passcode, MAC address, serial number
 * and hardware and firmware versions travel as form parameters, the model travels as a Nabu-Model
 * header, and the URL ends with the trimmed band id plus ".json". The JSON reply is read as
 * NabuStatus, and only status 1 turns into true.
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

public class BandPairingRequest extends BaseRemoteApi {

    /**
     * A prefix ending in "/api/band/", fixed at class load; the band id and ".json" are appended
     * on each request.
     */
    private static final String BASE_URL_BAND = Endpoints.bandUrl.concat("/api/band/");

    public void pairBand(Context context, String bandId, String nabuModel, String passcode, String macAddress, String serialNo, String hardwareVersion, String firmwareVersion, final Callback<Boolean> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1010, "v5");
        // Adds to the map returned by getAuthHeaders, so that map must accept new entries.
        headers.put("Nabu-Model", nabuModel);
        // Declared final so the anonymous getParams override can return it.
        final Map<String, String> params = new HashMap<>();
        params.put("passcode", passcode);
        params.put("mac_address", macAddress);
        params.put("serial_no", serialNo);
        params.put("hardware_version", hardwareVersion);
        params.put("firmware_version", firmwareVersion);
        Request volleyRequest = buildPairingRequest(bandId, params, headers, callback);
        requestQueue.add(volleyRequest);
    }

    private Request buildPairingRequest(String bandId,
                                        final Map<String, String> params, Map<String, String> headers, final Callback<Boolean> callback) {
        // Example: bandId " AB12 " gives bandUrl + "/api/band/AB12.json"; a null bandId throws
        // here, before anything is enqueued.
        return new HeaderStringRequest(
                Request.Method.PUT, BASE_URL_BAND.concat(bandId.trim()).concat(".json"),
                headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    NabuStatus nabuStatus = objectMapper.readValue(response, NabuStatus.class);
                    // Any status other than 1 still goes to onSuccess, as false, rather than to
                    // onError.
                    callback.onSuccess(nabuStatus.status == 1);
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
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the map captured from pairBand as the request's form parameters.
                return params;
            }
        };
    }

}
