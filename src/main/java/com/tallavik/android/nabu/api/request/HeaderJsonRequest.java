/*
 * Sends a JSON request with headers supplied by the caller and turns the raw response bytes into a
 * JSONObject itself. The constructor passes the body and listeners to JsonRequest. It also sets
 * the same retry policy as the other header requests: 30 s, 3 retries, ×2 backoff. Volley calls
 * getHeaders before sending and parseNetworkResponse once bytes arrive.
 */
package com.tallavik.android.nabu.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderJsonRequest extends JsonRequest<JSONObject> {
    /**
     * The constructor replaces this with its argument, so the empty map only exists until
     * construction ends.
     */
    Map<String, String> headers = new HashMap<>();

    public HeaderJsonRequest(int method, String url, String requestBody
            , Map<String, String> headers
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener,
                errorListener);
        setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                3,
                2.0F));
        this.headers = headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed;
        try {
            // The charset comes from the Content-Type header; Volley's parseCharset falls back to
            // ISO-8859-1 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Text that is not a JSON object throws JSONException, which is reported as a
            // ParseError rather than reaching the listener.
            parsed = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsed = Response.error(new ParseError(je));
        }
        return parsed;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
