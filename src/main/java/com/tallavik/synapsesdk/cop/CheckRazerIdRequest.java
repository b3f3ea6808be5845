/*
 * Sends a GET check for a Razer ID to the COP server and turns the plain-text reply into a
 * boolean.
 */
package com.tallavik.synapsesdk.cop;

import com.tallavik.synapsesdk.HttpUtility;
import com.tallavik.synapsesdk.Logger;

import java.net.URLEncoder;

import okhttp3.Request;

public class CheckRazerIdRequest {
    private static CheckRazerIdRequest instance = null;
    private CheckRazerIdRequest(){ }

    public static CheckRazerIdRequest getInstance(){
        if (instance == null){
            instance = new CheckRazerIdRequest();
        }
        return instance;
    }

    public boolean CheckRazerId(final String razerId){
        // Starts true, so any exception, including a null ID or a failed request, returns true;
        // only a body of exactly 0 gives false.
        boolean result = true;
        try {
            String url = CopRequest.URL + "/check?rzrid=";
            // URL-encodes the ID so characters such as spaces or & cannot break the query string.
            url += URLEncoder.encode(razerId, "UTF-8");
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            String response = HttpUtility.getInstance().getStringResponse(request);
            result = !response.equals("0");

        } catch (Exception ex) {
            Logger.e("CheckRazerIdRequest", "CheckRazerId failed", ex);
        }
        return result;
    }

}
