/*
 * Base for remote request classes. Its constructor copies the account API, a shared JSON mapper
 * and the request queue from their singletons into protected fields, so subclasses only build
 * requests and enqueue them.
 */
package com.tallavik.android.nabu.api.core.remote;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.network.RequestQueueManager;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;

public abstract class BaseRemoteApi {

    protected ObjectMapper objectMapper;
    protected AccountApi accountService;
    protected RequestQueue requestQueue;

    /**
     * These are read once per instance; replacing them later in the singletons does not reach
     * existing instances.
     */
    protected BaseRemoteApi() {
        accountService = ServiceLocator.getInstance().getAccountApi();
        objectMapper = JsonMapperProvider.getInstance().getObjectMapper();
        requestQueue = RequestQueueManager.getInstance().getRequestQueue();
    }
}
