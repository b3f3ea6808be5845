package com.tallavik.android.nabu.api.service;

import com.tallavik.android.nabu.api.core.AccountServiceImpl;
import com.tallavik.android.nabu.api.core.ApiFactoryImpl;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.api.session.ServiceProvider;

/**
 * Hands out the app's single account API and the provider of the remote APIs. Both are created on
 * first use, so Endpoints must point at the servers before then.
 */
public class ServiceLocator {

    private static ServiceLocator instance;

    private AccountApi accountApi;
    private ServiceProvider serviceProvider;

    private ServiceLocator() {
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public synchronized AccountApi getAccountApi() {
        if (accountApi == null) {
            accountApi = new AccountServiceImpl();
        }
        return accountApi;
    }

    public synchronized ServiceProvider getServiceProvider() {
        if (serviceProvider == null) {
            serviceProvider = new ApiFactoryImpl();
        }
        return serviceProvider;
    }
}
