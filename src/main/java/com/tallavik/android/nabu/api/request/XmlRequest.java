/*
 * Sends a request whose reply is XML, maps it onto a given class with a shared Simple XML
 * Persister, and passes the result to the listener. The Context constructor makes a POST with
 * RequestHeaders' default headers and a UTF-8 XML body. The other constructor takes the method and
 * headers directly and leaves the body null, so no body bytes are sent. No retry policy is set
 * here, so Volley's default applies.
 */
package com.tallavik.android.nabu.api.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlRequest<T> extends Request<T> {
    private static final Serializer serializer = new Persister();

    private static final String CONTENT_TYPE = String.format(
            "application/xml; charset=%s", "utf-8");

    private final Class<T> responseClass;
    private final Response.Listener<T> listener;

    private final Map<String, String> headers;

    private String body;

    public XmlRequest(Context context, String url, String body, Class<T> responseClass,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, responseClass, RequestHeaders.getDefaultHeaders(context), listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        try {
            // Encoded as UTF-8 to match CONTENT_TYPE; a null body yields null, meaning no body.
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, "utf-8");
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    public XmlRequest(int method, String url, Class<T> responseClass, Map<String, String> headers,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's base headers, which are empty.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        this.listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String xmlString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Non-strict read, so XML elements the class does not map are skipped instead of
            // failing the parse.
            return Response.success(
                    serializer.read(this.responseClass, xmlString, false),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e) {
            // Any other failure, such as an XML mapping error, is reported as a plain VolleyError
            // holding only the message.
            return Response.error(new VolleyError(e.getMessage()));
        }
    }

}
