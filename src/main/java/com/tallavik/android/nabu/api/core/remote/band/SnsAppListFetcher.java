/*
 * Fetches the list of SNS applications stored under a given key, filtered by platform and by the
 * SIM's country. fetchSnsApplications builds the auth headers and the query URL. The listener maps
 * the reply as a JSON array of SnsApplication and wraps it in an SnsAppList. Any mapping or
 * network failure goes to onError as ErrorMessages text.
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
import com.tallavik.android.nabu.api.models.SnsAppList;
import com.tallavik.android.nabu.api.models.SnsApplication;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.base.util.CommonUtils;

import java.util.Arrays;
import java.util.Map;

public class SnsAppListFetcher extends BaseRemoteApi {
    private static final String SETTING_URL = Endpoints.fitnessUrl.concat("/api/setting/");

    public void fetchSnsApplications(Context context, String snsKey, final Callback<SnsAppList> callback) {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1011, "v5");
        // Uses the SIM country, whereas DataUploader uses CommonUtils.getCountryCode.
        String countryCode = CommonUtils.getSimCountryCode(context);
        Request request = buildFetchRequest(countryCode, snsKey, headers, callback);
        requestQueue.add(request);

    }

    private Request buildFetchRequest(String countryCode, String snsKey, Map<String, String> headers,
                                      final Callback<SnsAppList> callback) {
        // snsKey and the country code are appended without URL encoding. For example, key k1 and
        // country us give <fitnessUrl>/api/setting/k1.json?Os=android&country_code=us.
        return new HeaderStringRequest(Request.Method.GET, SETTING_URL + snsKey + ".json?Os=android&country_code="
                + countryCode, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                parseApplications(body);
            }

            public void parseApplications(String body) {
                try {
                    SnsApplication[] snsApplications = objectMapper.readValue(body, SnsApplication[].class);
                    SnsAppList snsAppList = new SnsAppList();
                    // Arrays.asList returns a fixed-size list backed by the array, so adding or
                    // removing entries on appList throws.
                    snsAppList.appList = Arrays.asList(snsApplications);
                    callback.onSuccess(snsAppList);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ErrorMessages.getErrorMessage(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(ErrorMessages.getErrorMessage(error));
                error.printStackTrace();
            }
        });
    }
}
