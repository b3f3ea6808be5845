/*
 * Gives callers one place to obtain each remote API client the app uses. These cover band pairing,
 * status, details, settings and tokens, Sns settings and apps, timezone, fitness and sleep, and
 * goals. They also cover a Facebook token, migration, and token refresh, info and revoke. Each
 * getter takes no arguments and returns one client type, so how instances are created and shared
 * is left to the implementation.
 */
package com.tallavik.android.nabu.api.session;

import com.tallavik.android.nabu.api.auth.RefreshTokenApi;
import com.tallavik.android.nabu.api.auth.RevokeApi;
import com.tallavik.android.nabu.api.auth.TokenInfoApi;
import com.tallavik.android.nabu.api.core.remote.band.BandDetailsRequest;
import com.tallavik.android.nabu.api.core.remote.band.BandPairingRequest;
import com.tallavik.android.nabu.api.core.remote.band.BandSettingApi;
import com.tallavik.android.nabu.api.core.remote.band.BandSettingsRequest;
import com.tallavik.android.nabu.api.core.remote.band.BandStatusRequest;
import com.tallavik.android.nabu.api.core.remote.band.DeviceTokenRequest;
import com.tallavik.android.nabu.api.core.remote.band.FacebookTokenRequest;
import com.tallavik.android.nabu.api.core.remote.band.GoalsFetcher;
import com.tallavik.android.nabu.api.core.remote.band.GoalsUpdater;
import com.tallavik.android.nabu.api.core.remote.band.HandshakeRequester;
import com.tallavik.android.nabu.api.core.remote.band.MigrateRequester;
import com.tallavik.android.nabu.api.core.remote.band.SleepDataDeleter;
import com.tallavik.android.nabu.api.core.remote.band.SnsAppListFetcher;
import com.tallavik.android.nabu.api.core.remote.band.SnsSettingsUpdater;
import com.tallavik.android.nabu.api.core.remote.band.TimezoneApi;
import com.tallavik.android.nabu.api.health.FitnessApi;
import com.tallavik.android.nabu.api.health.FitnessHistoryApi;
import com.tallavik.android.nabu.api.health.SleepApi;
import com.tallavik.android.nabu.api.health.SleepHistoryApi;

public interface ServiceProvider {

    // Nabu
    // bandRequests
    BandPairingRequest getBandPairingRequest();
    /**
     * The band getters return types from the core.remote.band package. So do the getters for Sns,
     * timezone, sleep data deletion, goals, the Facebook token and migration.
     */
    BandStatusRequest getBandStatusRequest();
    BandDetailsRequest getBandDetailsRequest();
    DeviceTokenRequest getDeviceTokenRequest();
    BandSettingsRequest getBandSettingsRequest();

    BandSettingApi getBandSettingApi();
    HandshakeRequester getHandshakeRequester();
    SnsSettingsUpdater getSnsSettingsUpdater();

    SnsAppListFetcher getSnsAppListFetcher();

    // Timezone info
    TimezoneApi getTimezoneApi();

    /**
     * The fitness and sleep history and data clients come from the health package.
     */
    FitnessHistoryApi getFitnessHistoryApi();
    FitnessApi getFitnessApi();

    // Sleep related operation
    SleepHistoryApi getSleepHistoryApi();
    SleepApi getSleepApi();
    SleepDataDeleter getSleepDataDeleter();

    // Goals
    GoalsFetcher getGoalsFetcher();
    GoalsUpdater getGoalsUpdater();

    // Facebook
    FacebookTokenRequest getFacebookTokenRequest();

    // Migration
    MigrateRequester getMigrateRequester();

    // auth
    RefreshTokenApi getRefreshTokenApi();
    /**
     * The three auth getters return RefreshTokenApi, TokenInfoApi and RevokeApi from the auth
     * package.
     */
    TokenInfoApi getTokenInfoApi();
    RevokeApi getRevokeApi();


}
