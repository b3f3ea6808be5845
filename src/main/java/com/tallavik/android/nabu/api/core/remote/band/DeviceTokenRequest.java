/*
 * Registers a device token and a store string with the band service. registerDeviceToken puts both
 * into form parameters and POSTs them with auth headers to the device_token URL. The JSON reply is
 * read as NabuStatus, and status 1 becomes true for the callback. Parse failures and network
 * errors both end in onError.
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

public class DeviceTokenRequest extends BaseRemoteApi {

    /**
     * Unlike the other band URLs, this one has no ".json" suffix; it is fixed at class load.
     */
    private static final String DEVICE_TOKEN_URL = Endpoints.bandUrl.concat("/api/device_token");

    public void registerDeviceToken(Context context, String deviceToken, String store, final Callback<Boolean> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1010, "v5");
        // Declared final so the anonymous getParams override can return it; null values are stored
        // as given because HashMap accepts them.
        final Map<String, String> params = new HashMap<>();
        params.put("device_token", deviceToken);
        params.put("store", store);
        Request request = buildDeviceTokenRequest(params, headers, callback);
        requestQueue.add(request);
    }

    private Request buildDeviceTokenRequest(final Map<String, String> params,
                                            Map<String, String> headers, final Callback<Boolean> callback) {
        return new HeaderStringRequest(Request.Method.POST, DEVICE_TOKEN_URL,
                headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    NabuStatus nabuStatus = objectMapper.readValue(response, NabuStatus.class);
                    // An exception thrown by onSuccess is caught below, so the callback can also
                    // receive onError.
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
                // Returns the map built in registerDeviceToken as the request's form parameters.
                return params;
            }
        };
    }

}
