/*
 * Posts a file plus form fields as multipart/form-data and reads the XML reply into an instance of
 * a given class. The constructor fills an OkHttp multipart builder with every param and then the
 * file, and builds the body once. getBody, getBodyContentType and getHeaders all read that one
 * built body, so the boundary in Content-Type matches the bytes sent. The shared Persister parses
 * the reply and the listener receives the object.
 */
package com.tallavik.android.nabu.api.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.util.RequestHeaders;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MultipartRequest<T> extends Request<T> {
    private static final Serializer serializer = new Persister();
    /**
     * Held weakly, so a queued request does not keep the context alive; get() returns null once it
     * has been collected.
     */
    protected WeakReference<Context> contextRef;
    MultipartBody.Builder builder = new MultipartBody.Builder();
    RequestBody requestBody = null;
    boolean debug = false;

    private final Response.Listener<T> listener;
    private final Map<String, String> params;
    private final Class<T> responseClass;
    private final File file;


    public MultipartRequest(Context context, String url, File file,
                            Map<String, String> params,
                            Class<T> responseClass,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        contextRef = new WeakReference<>(context);

        this.params = params;
        this.responseClass = responseClass;
        // Twice the first timeout of the header requests: 60 s, then 180, 540 and 1620 s across 3
        // retries with multiplier 2.
        setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                3,
                2.0F));
        this.file = file;
        this.listener = listener;

        addParams();
        attachFile();

        // Built after both parts are added; anything added to the builder later would not reach
        // this body.
        requestBody = builder.build();
    }


    /**
     * Volley's default getBody would encode these as a URL form, but getBody is overridden below,
     * so params are sent only as multipart parts.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (debug) {
            Logger.e("get params");
        }
        return params;
    }

    private void addParams() {
        builder.setType(MultipartBody.FORM);

        // params must be non-null; each entry becomes one text part, in the map's iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
            if (debug) {
                Logger.e(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Buffer buff = new Buffer();

        try {
            // Serialises the whole body, file included, into one in-memory byte array. A write
            // failure is rethrown as AuthFailureError, the checked type getBody may throw.
            requestBody.writeTo(buff);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new AuthFailureError("Could not write multipart body", e);
        }


        return buff.readByteArray();
    }

    private void attachFile() {
        // The part is named "file" with filename "file" and no media type, whatever the real file
        // is called.
        builder.addFormDataPart("file", "file", RequestBody.create(null, file));
    }

    @Override
    public String getBodyContentType() {
        return requestBody.contentType().toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", getBodyContentType());
        return RequestHeaders.addUserAgent(contextRef.get(), headers);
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

            return Response.success(
                    serializer.read(this.responseClass, xmlString, false),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e) {
            return Response.error(new VolleyError(e.getMessage()));
        }
    }

}
