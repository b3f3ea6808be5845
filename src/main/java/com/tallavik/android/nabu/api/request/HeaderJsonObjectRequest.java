/*
 * Sends a Volley JSON-object request with a header map supplied by the caller and a longer retry
 * policy with backoff. Body encoding and response parsing are left to JsonObjectRequest.
 */
package com.tallavik.android.nabu.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeaderJsonObjectRequest extends JsonObjectRequest {

    Map<String, String> headers = new HashMap<>();

    public HeaderJsonObjectRequest(int method, String url, String requestBody, Map<String, String> headers,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        // The first timeout is 30 s, with 3 retries and multiplier 2. Volley adds timeout × 2
        // after each failure, so the attempts wait 30, 90, 270 and 810 s.
        setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                3,
                2.0F));
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
