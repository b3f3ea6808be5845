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
 * Every method builds a new object per call and keeps no reference to it, so two calls never share
 * an instance or its state. Callers get the type named in each return signature.
 */
public class ApiFactoryImpl implements ServiceProvider {

    @Override
    public SleepDataDeleter createBandSyncApi() {
        return new SleepDataDeleter();
    }

    /**
     * BandPairingRequest, BandStatusRequest, BandDetailsRequest, DeviceTokenRequest and
     * BandSettingsRequest extend BaseRemoteApi. Constructing one reads the account API, JSON
     * mapper and request queue from their singletons, so those must be set up before these factory
     * methods run.
     */
    @Override
    public BandPairingRequest createBandPairingApi() {
        return new BandPairingRequest();
    }

    @Override
    public BandStatusRequest createBandStatusApi() {
        return new BandStatusRequest();
    }

    @Override
    public BandDetailsRequest createBandDetailsApi() {
        return new BandDetailsRequest();
    }

    @Override
    public DeviceTokenRequest createDeviceTokenApi() {
        return new DeviceTokenRequest();
    }

    @Override
    public BandSettingsRequest createBandSettingsApi() {
        return new BandSettingsRequest();
    }

    @Override
    public BandSettingApi createBandFirmwareApi() {
        return new BandSettingApi();
    }

    @Override
    public HandshakeRequester createBandAlarmApi() {
        return new HandshakeRequester();
    }

    @Override
    public SnsSettingsUpdater createBandNotificationApi() {
        return new SnsSettingsUpdater();
    }

    @Override
    public SnsAppListFetcher createBandProfileApi() {
        return new SnsAppListFetcher();
    }

    @Override
    public TimezoneApi createBandDataApi() {
        return new TimezoneApi();
    }

    /**
     * The health and auth objects from here on are also created fresh on each call.
     */
    @Override
    public FitnessHistoryApi createUserApi() {
        return new FitnessHistoryApi();
    }

    @Override
    public FitnessApi createUserProfileApi() {
        return new FitnessApi();
    }

    @Override
    public SleepHistoryApi createUserAvatarApi() {
        return new SleepHistoryApi();
    }

    @Override
    public SleepApi createUserPreferenceApi() {
        return new SleepApi();
    }

    @Override
    public GoalsFetcher createDeviceApi() {
        return new GoalsFetcher();
    }

    @Override
    public GoalsUpdater createRazerIdApi() {
        return new GoalsUpdater();
    }

    /**
     * FacebookTokenRequest is a BaseRemoteApi too, so the same singleton setup must already be
     * done.
     */
    @Override
    public FacebookTokenRequest createFacebookTokenApi() {
        return new FacebookTokenRequest();
    }

    @Override
    public MigrateRequester createSocialApi() {
        return new MigrateRequester();
    }

    @Override
    public RefreshTokenApi createActivityApi() {
        return new RefreshTokenApi();
    }

    @Override
    public TokenInfoApi createFitnessApi() {
        return new TokenInfoApi();
    }

    @Override
    public RevokeApi createSleepApi() {
        return new RevokeApi();
    }
}
