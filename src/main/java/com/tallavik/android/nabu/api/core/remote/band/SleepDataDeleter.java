/*
 * Deletes the user's sleep records between two times by sending a form-encoded HTTP DELETE to the
 * per-token sleep URL. Unlike the Volley-based requesters, it builds the call with OkHttp on
 * HttpUtility's shared client and copies the auth headers and form fields in one by one. The reply
 * body is mapped to NabuStatus, and status == 1 goes to onSuccess; connection failures and mapping
 * errors go to onError. OkHttp runs both callback methods on its own background thread, not on the
 * thread that called deleteSleepRange.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;
import android.os.Handler;

import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.core.remote.BaseRemoteApi;
import com.tallavik.android.nabu.api.models.NabuStatus;
import com.tallavik.android.nabu.api.util.ErrorMessages;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.synapsesdk.HttpUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SleepDataDeleter extends BaseRemoteApi {
    private static final String SLEEP_URL = Endpoints.fitnessUrl.concat("/api/sleep/");
    Handler handler = new Handler();

    public void deleteSleepRange(final Context context, final long startMillis, final long endMillis, final Callback<Boolean> callback) {
        final Map<String, String> params = new HashMap<>();
        // Milliseconds become whole seconds by truncating division, so 90999 ms becomes 90 s.
        long startTimeSeconds = startMillis / 1000L;
        params.put("start_time", Long.toString(startTimeSeconds));
        long endTimeSeconds = endMillis / 1000L;
        params.put("end_time", Long.toString(endTimeSeconds));
        params.put("delete_type", "range");
        String url = SLEEP_URL.concat(accountService.getSessionToken(context)).concat(".json");
        final Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountService, 1010, "v5");
        OkHttpClient client = HttpUtility.getInstance().getOkHttpClient();
        Request.Builder builder = new Request.Builder()
                .url(url);
        // HashMap iteration order is unspecified, so header and field order can vary between
        // calls.
        for (String headerName : headers.keySet()) {
            builder.addHeader(headerName, headers.get(headerName));
        }
        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
        for (String postName : params.keySet()) {
            formBuilder.add(postName, params.get(postName));
        }
        builder.delete(formBuilder.build());
        client.newCall(builder.build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        callback.onError(ErrorMessages.getErrorMessage(e));
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // The body is read whatever the HTTP status code is. An error page that
                        // does not map to NabuStatus ends in onError.
                        String body = response.body().string();
                        try {
                            NabuStatus status = objectMapper.readValue(body, NabuStatus.class);
                            callback.onSuccess(status.status == 1);
                        } catch (Exception e) {
                            callback.onError(ErrorMessages.getErrorMessage(e));
                        }
                    }
                });

    }
}
