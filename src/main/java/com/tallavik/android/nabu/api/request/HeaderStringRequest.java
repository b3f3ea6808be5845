/*
 * Sends a Volley string request with headers supplied by the caller and the shared retry policy
 * (30 s, 3 retries, ×2 backoff), and logs the URL and header names when built.
 */
package com.tallavik.android.nabu.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class HeaderStringRequest extends StringRequest {
    Map<String, String> headers = new HashMap<>();

    public HeaderStringRequest(int method, String url, Map<String, String> headers, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                3,
                2.0F));

        this.headers = headers;
        // only header names are logged, values may carry credentials
        VolleyLog.d("url: " + url + "\n headers: " + (headers == null ? null : headers.keySet()));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map given to the constructor becomes a fresh empty map here, so Volley is handed
        // a non-null header map.
        return headers == null ? new HashMap<>() : headers;
    }
}
