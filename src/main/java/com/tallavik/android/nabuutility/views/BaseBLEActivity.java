/*
 * While resumed, the activity is registered on EventBusWrapper with priority 1, and it is
 * unregistered on pause, so device events reach subclasses only in the foreground. The constructor
 * captures the BleCommandSender and PairingManager singletons plus the service provider and
 * account API, and most methods below send one or two device commands per call. A few do more:
 * connectDevice starts a scan instead of connecting, and pairDevice updates the local connection
 * state. registerDevice and unregisterDevice keep PairingManager's connected-address set in step
 * with the live-data commands.
 */
package com.tallavik.android.nabuutility.views;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.util.ScanStarter;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.tape.exception.InvalidPinException;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Base for screens that talk to a wearable over BLE. Each method forwards to BleCommandSender with
 * this activity as context.
 */
public abstract class BaseBLEActivity extends BaseActivity
{
    /**
     * Singletons captured at construction and shared by every subclass.
     */
    public BleCommandSender bleController;
    public PairingManager deviceManager;
    public ServiceProvider serviceProvider;
    public AccountApi accountApi;

    /**
     * Runs when the activity object is created, before onCreate, so these four fields are set
     * earlier than BaseActivity's apiService and apiCache, which come from the same
     * ServiceLocator.
     */
    public BaseBLEActivity()
    {
        bleController = BleCommandSender.getInstance();
        deviceManager = PairingManager.getInstance();
        serviceProvider = ServiceLocator.getInstance().getServiceProvider();
        accountApi = ServiceLocator.getInstance().getAccountApi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusWrapper.getInstance().registerWithPriority(this, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An exception from unregistering is printed and swallowed, so a failed unregister does
        // not propagate out of onPause.
        try{
            EventBusWrapper.getInstance().unregister(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void connectDevice (UUID uuid){
        // Starts a scan through ScanStarter for the given UUID rather than sending a connect
        // command; 3000 is passed through unchanged.
        ScanStarter.startScan(this, uuid, 3000);
    }

    public void pairDevice (String address, UUID uuid){
        bleController.sendConnect(this, address, uuid);
        // After the connect is sent, the device record known to PairingManager is marked
        // STATE_CONNECTING; an address with no record gets only the connect.
        WearableDevice device = PairingManager.getInstance().findDeviceByAddress(this, address);
        if (device!=null){
            device.connectionState = BluetoothGatt.STATE_CONNECTING;
        }
    }

    public void sendReset(String address){
        bleController.sendReset(this, address);
    }

    public void sendPin (String address, int[] pincode){
        try {
            // An InvalidPinException from setPin is logged and not rethrown, so callers get no
            // failure signal.
            bleController.setPin(this, address, pincode,0);
        } catch (InvalidPinException e) {
            Logger.e(e.getMessage());
        }
    }

    public void requestSerialNumber(String address){
        bleController.requestSerialNumber(this, address);
    }

    public void requestFirmwareVersion(String address){
        bleController.requestFirmwareVersion(this, address);
    }

    public void requestSystemInfo(String address){
        bleController.requestSystemInfo(this, address);
    }

    public void enterBootloader(WearableDevice currentDevice) {
        bleController.enterBootloader(this, currentDevice);
    }

    public void disconnectDevice(String address) {
        bleController.sendDisconnect(this, address);
    }

    public void requestBatteryStatus(String address) {
        bleController.requestBatteryStatus(this, address);
    }

    public void readBatteryLevel(String address) {
        bleController.readBatteryLevel(this, address);
    }

    public void setLocaleSettings(String address, NabuSettings nabuSettings){
        bleController.setLocaleSettings(this, address, nabuSettings);
    }

    public void setLocaleAndVibrationSettings(String address, NabuSettings nabuSettings){
        // Two separate commands built from the same settings, locale first and then vibration.
        bleController.setLocaleSettings(this, address, nabuSettings);
        bleController.setVibrationSettings(this, address, nabuSettings);
    }

    public void setNotificationConfig(String address, NotificationItemConfig itemConfig){
        // Sends the default-notification command for itemConfig; enableNotifications is the method
        // that calls sendNotificationConfig.
        bleController.sendDefaultNotification(this, address, itemConfig);
    }

    public void enableNotifications(String address, NotificationItemConfig itemConfig){
        bleController.sendNotificationConfig(this, address, itemConfig);
    }

    public void applyModelSettings(String address, NabuSettings settings)
    {
        // settings must be non-null, but Model may be null since TextUtils.equals is null-safe.
        // Models "03" and "04" get a brightness command, "02" gets wake options with true, and any
        // other model sends nothing.
        if (TextUtils.equals(settings.Model, "03") || TextUtils.equals(settings.Model, "04")){
            bleController.setBrightness(this, address, settings);
        }else if(TextUtils.equals(settings.Model, "02")){
            bleController.setWakeOptions(this, address, true, settings);
        }
    }

    public void setScrollingSpeed(String address, NabuSettings settings){
        bleController.setScrollingSpeed(this, address, settings);
    }

    public void setScreenTimeout(String address, NabuSettings settings){
        bleController.setScreenTimeout(this, address, settings);
    }

    public void setGoals(String address, Goals goals){
        bleController.setGoals(this, address, goals);
        // Goals are sent first, then goals.mainGoal as a single byte.
        bleController.sendSingleByte(this, address, goals.mainGoal);
    }

    public void setUserProfile(String address, UserDataV7 userProfile) {
        try {
            // Height and weight are cast to int, dropping any fraction (175.9 becomes 175). Any
            // exception, including one from the getters, is printed and swallowed.
            bleController.setHeightAndWeight(this, address, (int) userProfile.GetHeight(), (int) userProfile.GetWeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pushSettings(String address, NabuSettings settings){
        bleController.syncSettings(this, address, settings);
    }

    /**
     * Sent in order: menu order, music control, then the remote-control command from setRemoteControl.
     */
    public void restoreSettings(String address, NabuSettings nabuSettings){
        bleController.setMenuOrder(this, address, nabuSettings);
        bleController.startMusicControl(this, address);
        setRemoteControl(address, nabuSettings);
    }

    public void registerDevice(String address){
        // The check is on the selected device's address being pending, not on the address
        // argument. Background sync counts as enabled unless settings exist with BackgroundSync ==
        // 0. Only then is find-me started, and it is always sent before live data.
        if(deviceManager.getSelectedDevice(this) !=null && deviceManager.getPendingAddresses().contains(deviceManager.getSelectedDevice(this).address)){
            NabuSettings settings = NabuSettingsManager.getInstance().getSettings(this);
            boolean backgroundSyncEnabled = true;
            if(settings != null && settings.BackgroundSync == 0){
                backgroundSyncEnabled = false;
            }
            if(!backgroundSyncEnabled)
                bleController.startFindMe(BaseBLEActivity.this, address);
            bleController.startLiveData(this, address);
        }

        // The address is added to the connected set whether or not the commands above were sent.
        deviceManager.getConnectedAddresses().add(address);
    }

    /**
     * stopLiveData follows the same pending check as registerDevice; the address is always
     * removed from the connected set.
     */
    public void unregisterDevice(String address) {
        if (deviceManager.getSelectedDevice(this) != null && deviceManager.getPendingAddresses().contains(deviceManager.getSelectedDevice(this).address))
            bleController.stopLiveData(this, address);

        deviceManager.getConnectedAddresses().remove(address);
    }

    public void setAlarms(String address, NabuSettings settings){
        bleController.setAlarms(this, address, settings);
    }

    public void setRemoteControl(String address, NabuSettings settings){
        bleController.setRemoteControl(this, address, settings);
    }

    public void cancelPending(String address){
        bleController.requestInfo(this, address);
    }


    public void setDoubleTapAction(String address, NabuSettings nabuSettings){
        bleController.setDoubleTapAction(this, address, nabuSettings);
    }

    public void sendNotificationConfig(String address, NotificationItemConfig notificationItemConfig){
        // Alarm notification first, then the notification config flag, both with true.
        bleController.sendAlarmNotification(this, address, true, notificationItemConfig);
        bleController.sendNotificationConfigFlag(this, address, true, notificationItemConfig);
    }

    public void setWatchFlags(String address, boolean clockOnFly, int dateFormat, int clockFormat, boolean autoReturn)
    {
        // The last argument to sendFlags is fixed to true; the other four values go through as
        // given.
        bleController.sendFlags(this, address, clockOnFly, dateFormat, clockFormat, autoReturn, true);
    }

    public void stopAlarm(String address)
    {
        bleController.sendSyncRequest(this, address);
    }

    public void setWatchTime(String address, int year, int month, int day, int hourOfDay, int minute, int second, int dayOfWeek, TimeZone timeZone)
    {
        // The date and time fields and the time zone go through unchanged with a fixed true flag;
        // any conversion is left to BleCommandSender.
        bleController.setWatchTime(this, address, true, year, month, day, hourOfDay, minute, second, dayOfWeek, timeZone);
    }

    public void setWorldTime(String address, int year, int month, int day, int hourOfDay, int minute, int second, int dayOfWeek, TimeZone timeZone)
    {
        bleController.setWorldTime(this, address, true, year, month, day, hourOfDay, minute, second, dayOfWeek, timeZone);
    }

    public void requestWatchFlags(String address){
        bleController.requestWatchFlags(this, address);
    }

    public void requestWatchTime(String address){
        bleController.requestWatchTime(this, address);
    }

    public void requestWorldTime(String address){
        bleController.requestWorldTime(this, address);
    }

    public void requestAlarm(String address, int alarmIndex){
        // alarmIndex is passed through without range checking.
        bleController.requestAlarm(this, address, alarmIndex);
    }
}
