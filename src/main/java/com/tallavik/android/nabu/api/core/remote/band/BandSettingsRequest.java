/*
 * Downloads one band model's settings as XML: a GET with auth headers goes to the band_setting
 * path plus the model and ".xml". The body is deserialized into NabuSettings by a Persister shared
 * across instances. Unlike the JSON requests, a transport error sends error.getMessage() straight
 * to onError, without ErrorMessages.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.base.db.models.NabuSettings;

import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class BandSettingsRequest extends BaseRemoteApi {

    /**
     * Not final, but assigned only here, when the class loads, from the bandUrl of that moment.
     */
    private static String BAND_SETTINGS_URL = Endpoints.bandUrl.concat("/api/band_setting/");
    /**
     * One Persister is shared by all instances and used from the response callbacks.
     */
    private static final Serializer SERIALIZER = new Persister();
    /**
     * Per instance and false by default; when true, the raw response and error messages are
     * logged.
     */
    boolean DEBUG = false;

    public void fetchBandSettings(Context context, String nabuModel, final Callback<NabuSettings> callback) {
        // Example: nabuModel "N2" gives bandUrl + "/api/band_setting/N2.xml". The model is not
        // trimmed here, unlike the band id in the pairing and status requests.
        String url = BAND_SETTINGS_URL.concat(nabuModel).concat(".xml");
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1012, "v5");
        Request request = buildBandSettingsRequest(url, headers, callback);
        requestQueue.add(request);
    }

    private Request buildBandSettingsRequest(String url, Map<String, String> headers, final Callback<NabuSettings> callback) {
        return new HeaderStringRequest(Request.Method.GET, url,
                headers, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (DEBUG) {
                    Logger.d("download: response: " + response);
                }
                try {
                    // Passing false makes the read non-strict, so XML elements with no matching
                    // NabuSettings field are ignored instead of failing the parse.
                    NabuSettings nabuSettings = SERIALIZER.read(NabuSettings.class, response, false);
                    callback.onSuccess(nabuSettings);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ErrorMessages.getErrorMessage(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (DEBUG) {
                    Logger.e(error.getMessage());
                }
                // The message can be null, so onError may receive null on this path.
                callback.onError(error.getMessage());
            }
        });
    }
}
