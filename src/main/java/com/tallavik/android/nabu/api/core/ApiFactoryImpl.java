/*
 * Hands out the remote request objects behind the ServiceProvider interface. Each getter
 * constructs a new object with no arguments and keeps no reference to it. For the band request
 * classes, that constructor runs BaseRemoteApi's, which captures the account API, the JSON mapper
 * and the request queue from their singletons. Those singletons must therefore be ready before any
 * getter is called. A class's URL constants are built from Endpoints when that class is first
 * loaded, which happens on its first getter call.
 */
package com.tallavik.android.nabu.api.core;

import com.tallavik.android.nabu.api.core.remote.band.BandPairingRequest;
import com.tallavik.android.nabu.api.core.remote.band.BandSettingApi;
import com.tallavik.android.nabu.api.core.remote.band.BandSettingsRequest;
import com.tallavik.android.nabu.api.core.remote.band.BandDetailsRequest;
import com.tallavik.android.nabu.api.core.remote.band.BandStatusRequest;
import com.tallavik.android.nabu.api.core.remote.band.DeviceTokenRequest;
import com.tallavik.android.nabu.api.core.remote.band.FacebookTokenRequest;
import com.tallavik.android.nabu.api.core.remote.band.GoalsFetcher;
import com.tallavik.android.nabu.api.core.remote.band.GoalsUpdater;
import com.tallavik.android.nabu.api.core.remote.band.HandshakeRequester;
import com.tallavik.android.nabu.api.core.remote.band.MigrateRequester;
import com.tallavik.android.nabu.api.core.remote.band.SnsAppListFetcher;
import com.tallavik.android.nabu.api.core.remote.band.SnsSettingsUpdater;
import com.tallavik.android.nabu.api.core.remote.band.SleepDataDeleter;
import com.tallavik.android.nabu.api.core.remote.band.TimezoneApi;
import com.tallavik.android.nabu.api.health.FitnessApi;
import com.tallavik.android.nabu.api.health.FitnessHistoryApi;
import com.tallavik.android.nabu.api.health.SleepApi;
import com.tallavik.android.nabu.api.health.SleepHistoryApi;
import com.tallavik.android.nabu.api.auth.RefreshTokenApi;
import com.tallavik.android.nabu.api.auth.RevokeApi;
import com.tallavik.android.nabu.api.auth.TokenInfoApi;
import com.tallavik.android.nabu.api.session.ServiceProvider;

/**
 * Holds no state, so one instance can serve every caller; two calls to the same getter return two
 * distinct objects.
 */
public class ApiFactoryImpl implements ServiceProvider {

    @Override
    public SleepDataDeleter getSleepDataDeleter() {
        return new SleepDataDeleter();
    }

    @Override
    public BandPairingRequest getBandPairingRequest() {
        return new BandPairingRequest();
    }

    @Override
    public BandStatusRequest getBandStatusRequest() {
        return new BandStatusRequest();
    }

    @Override
    public BandDetailsRequest getBandDetailsRequest() {
        return new BandDetailsRequest();
    }

    @Override
    public DeviceTokenRequest getDeviceTokenRequest() {
        return new DeviceTokenRequest();
    }

    @Override
    public BandSettingsRequest getBandSettingsRequest() {
        // The settings request parses XML rather than JSON and has a per-instance DEBUG flag that
        // starts false on every new object.
        return new BandSettingsRequest();
    }

    @Override
    public BandSettingApi getBandSettingApi() {
        // Like every other getter here, it returns a new object and passes no arguments to its
        // constructor.
        return new BandSettingApi();
    }

    @Override
    public HandshakeRequester getHandshakeRequester() {
        return new HandshakeRequester();
    }

    @Override
    public SnsSettingsUpdater getSnsSettingsUpdater() {
        return new SnsSettingsUpdater();
    }

    @Override
    public SnsAppListFetcher getSnsAppListFetcher() {
        return new SnsAppListFetcher();
    }

    @Override
    public TimezoneApi getTimezoneApi() {
        return new TimezoneApi();
    }

    @Override
    public FitnessHistoryApi getFitnessHistoryApi() {
        return new FitnessHistoryApi();
    }

    @Override
    public FitnessApi getFitnessApi() {
        return new FitnessApi();
    }

    @Override
    public SleepHistoryApi getSleepHistoryApi() {
        return new SleepHistoryApi();
    }

    @Override
    public SleepApi getSleepApi() {
        return new SleepApi();
    }

    @Override
    public GoalsFetcher getGoalsFetcher() {
        return new GoalsFetcher();
    }

    @Override
    public GoalsUpdater getGoalsUpdater() {
        return new GoalsUpdater();
    }

    @Override
    public FacebookTokenRequest getFacebookTokenRequest() {
        return new FacebookTokenRequest();
    }

    @Override
    public MigrateRequester getMigrateRequester() {
        return new MigrateRequester();
    }

    @Override
    public RefreshTokenApi getRefreshTokenApi() {
        return new RefreshTokenApi();
    }

    @Override
    public TokenInfoApi getTokenInfoApi() {
        return new TokenInfoApi();
    }

    @Override
    public RevokeApi getRevokeApi() {
        return new RevokeApi();
    }
}
