package com.tallavik.android.nabuutility;

import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.stubserver.StubServer;
import com.tallavik.synapsesdk.Feedback;

/** Starts the local replacement of the account and cloud servers once, and points the app at it. */
public final class Cloud {
    private Cloud() {
    }

    public static synchronized String start() {
        try {
            if (StubServer.baseUrl() == null) {
                StubServer.start(0);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        String url = StubServer.baseUrl();
        Endpoints.serverUrl = url;
        Endpoints.authUrl = url;
        Endpoints.bandUrl = url;
        Endpoints.bandApiUrl = url;
        Endpoints.fitnessUrl = url;
        Feedback.SUBMIT_URL = url + "/report/submit";
        return url;
    }
}
