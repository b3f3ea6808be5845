/*
 * Uploads a NabuSettings object for one band as XML with a PUT, and parses the XML reply into
 * UploadSettingResponse. uploadSettings builds the band-specific URL, authentication headers from
 * accountService, and a body from XmlSerializer. It logs the body, then enqueues the request.
 * getBody sends the serialized string, and the listener reads the reply with a Simple XML
 * Persister in non-strict mode. Parse failures and transport errors reach the callback as
 * messages, and transport errors are also logged.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.models.xml.UploadSettingResponse;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.api.util.XmlSerializer;
import com.tallavik.android.nabu.base.db.models.NabuSettings;

import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class BandSettingApi extends BaseRemoteApi {

    /**
     * One static Persister, shared by all instances, reads replies; writing the body uses the
     * separate XmlSerializer below.
     */
    private static final Serializer xmlSerializer = new Persister();
    /**
     * Base path: uploadSettings appends the band id and .xml, so band b7 gives
     * .../api/band_setting/b7.xml.
     */
    private static String bandSettingUrl = Endpoints.bandApiUrl.concat("/api/band_setting/");

    private XmlSerializer settingsConverter = new XmlSerializer();

    public void uploadSettings(Context context, String bandId, final NabuSettings settings, final Callback<UploadSettingResponse> callback) {
        String url = bandSettingUrl.concat(bandId).concat(".xml");

        // Auth headers come from RequestHeaders using the account service and the values given
        // here; the sleep and timezone calls pass different values to the same method.
        final Map<String, String> authHeaders = RequestHeaders.getAuthHeaders(context, accountService, 1012, "v5");
        final String body = settingsConverter.serialize(settings);
        // The full serialized settings body is written to the debug log on every upload.
        Logger.d("Settings upload body: " + body);

        Request request = buildRequest(url, body, authHeaders, callback);
        requestQueue.add(request);
    }

    private Request buildRequest(String url, final String body, Map<String, String> headers, final Callback<UploadSettingResponse> callback) {

        return new HeaderStringRequest(Request.Method.PUT, url, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // With strict set to false, the reply may contain elements or attributes that
                    // UploadSettingResponse does not declare without failing the read.
                    UploadSettingResponse uploadSettingResponse = xmlSerializer.read(UploadSettingResponse.class, response, false);
                    callback.onSuccess(uploadSettingResponse);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError(ErrorMessages.getErrorMessage(ex));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error message is logged before being converted for the caller.
                Logger.e(error.getMessage());
                callback.onError(ErrorMessages.getErrorMessage(error));
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // A null body sends no payload; otherwise the string is encoded with the platform
                // default charset, which on Android is UTF-8.
                return body == null ? null : body.getBytes();
            }
        };
    }
}
