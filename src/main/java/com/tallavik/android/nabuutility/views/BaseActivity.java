/*
 * Fetches the account API and service provider from the ServiceLocator singleton in onCreate,
 * before super.onCreate, and keeps them in protected fields for subclasses.
 */
package com.tallavik.android.nabuutility.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.api.session.ServiceProvider;

public class BaseActivity extends AppCompatActivity
{
    protected AccountApi apiService;
    protected ServiceProvider apiCache;

    protected void onCreate(Bundle savedInstanceState) {
        apiService = ServiceLocator.getInstance().getAccountApi();
        apiCache = ServiceLocator.getInstance().getServiceProvider();

        super.onCreate(savedInstanceState);
    }
}
