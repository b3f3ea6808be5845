/*
 * Drives one Bluetooth sync with the selected wearable as a chain of bus events: a start command
 * triggers a scan, the scan result leads to a connect, a connect leads to PIN authentication, then
 * alarm reads for one model, settings and profile writes, a battery request, and a wait for recent
 * fitness data before the daily summary is reconciled with the local database. Each step is
 * started by a handler method that reacts to an event from the step before it. Each wait has a
 * delayed handler runnable that calls failSync if the expected event does not arrive in time. The
 * in-progress flag lives in NabuPrefs, so it survives the service being recreated, while the other
 * booleans are per-instance. The pending-address set in PairingManager marks links that have
 * passed authentication, and most steps check it before going on.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.models.Alarm;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.event.BLEScanCompletedEvent;
import com.tallavik.android.nabu.ble.event.GattConnectionStateChangedEvent;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.ble.util.ScanStarter;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.event.DeviceNameEvent;
import com.tallavik.android.nabu.controller.event.SystemInfoReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.StatusFlagsEvent;
import com.tallavik.android.nabu.controller.event.FitnessDataEvent;
import com.tallavik.android.nabu.controller.event.ConnectionResultEvent;
import com.tallavik.android.nabu.controller.event.AlarmSettingEvent;
import com.tallavik.android.nabu.controller.event.RecentFitnessEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationFailedEvent;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceConnectedEvent;
import com.tallavik.android.nabu.controller.event.DeviceProfileEvent;
import com.tallavik.android.nabu.controller.event.DeviceStateEvent;
import com.tallavik.android.nabu.controller.event.DeviceCharacteristicEvent;
import com.tallavik.android.nabu.controller.event.SyncStateEvent;
import com.tallavik.android.nabu.controller.event.FitnessHistoryEvent;
import com.tallavik.android.nabu.controller.event.TaggedPayload;
import com.tallavik.android.nabu.controller.event.StatusPacket;
import com.tallavik.android.nabu.controller.event.KeyValuePacket;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.tape.exception.InvalidPinException;
import com.tallavik.android.nabu.controller.tape.server.tasks.CompletedTask;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.WhiteListChecker;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Started-only service; onBind returns null, so clients drive it with startService and observe it
 * through the SyncStateEvent values it posts: 0 when a sync begins, 1 from completeSync, 2 on
 * failure or disconnect, and 4 after a battery read.
 */
public class SyncService extends Service{

    /**
     * Cleared before each connect request and set by DeviceStateEvent; the 30 s connection timeout
     * checks it.
     */
    boolean isConnected = false;
    /**
     * Set only in AuthenticationSuccessEvent; the 20 s authentication timeout and the
     * duplicate-success guard both read it.
     */
    boolean isAuthenticated = false;
    /**
     * True from the end of startSync until RecentFitnessEvent arrives; events of that type are
     * ignored while it is false.
     */
    boolean isAwaitingFitnessSync = false;
    /**
     * True only while the band is asked for the current summary; the FitnessDataEvent handler and
     * summaryTimeout act only while it is set.
     */
    boolean isAwaitingSummary = false;
    /**
     * Set when the three alarm reads are requested; cleared by the index-2 alarm, the alarm
     * timeout, a disconnect or failSync.
     */
    boolean isReadingAlarms = false;
    /**
     * Holds the WhiteListChecker.isEnabled result taken at sync start; startSync fails the sync
     * when both this and isBackgroundSyncEnabled are false.
     */
    boolean isAppInForeground = true;
    boolean isBackgroundSyncEnabled = true;
    boolean isLoggingEnabled = true;
    /**
     * Fires 10 s after the alarm requests; it moves on to the settings writes even if fewer than
     * three alarms arrived. It does so only when a selected address exists; otherwise it asks for
     * a disconnect and fails the sync.
     */
    Runnable alarmReadTimeout = new Runnable() {
        @Override
        public void run() {
            if(isReadingAlarms && isSyncInProgress()){
                String address = deviceRepository.getSelectedAddress(SyncService.this);
                isReadingAlarms = false;
                if(!TextUtils.isEmpty(address)){
                    writeDeviceSettings();
                }else{
                    bleClient.sendDisconnect(SyncService.this, address);
                    failSync();
                }

            }
        }
    };
    /**
     * Scheduled only when WhiteListChecker is enabled, it reschedules itself every 90 s while
     * RecentFitnessEvent is still awaited and the selected device is connected. Example: last
     * update 120 s ago is over 90,000 ms, so the band is disconnected and the sync fails; 40 s ago
     * reposts the check.
     */
    Runnable liveDataTimeout = new Runnable() {
        @Override
        public void run() {
            if(isAwaitingFitnessSync && deviceRepository.getConnectedAddresses().contains(deviceRepository.getSelectedAddress(SyncService.this))){
                long lastUpdateTime = DateTimeUtils.getCalendar(SyncService.this).getTimeInMillis() - deviceRepository.getLastUpdateMillis();
                if(lastUpdateTime > 90 * 1000){
                    if(isLoggingEnabled) Logger.d("Live data is not comming every 90 sec, disconnect and sync failed");
                    bleClient.sendDisconnect(SyncService.this, deviceRepository.getSelectedAddress(SyncService.this));
                    failSync();
                }else{
                    handler.postDelayed(liveDataTimeout, 90000);
                }
            }
        }
    };
    /**
     * Posted with a 30 s delay after the current summary is requested; if FitnessDataEvent has not
     * cleared isAwaitingSummary by then, the sync fails.
     */
    Runnable summaryTimeout = new Runnable() {
        @Override
        public void run() {
            if(isAwaitingSummary){
                if(isLoggingEnabled) Logger.d("Reading current day summary time out");
                failSync();
            }
        }
    };
    /**
     * Shared singletons: PairingManager holds the paired devices, the selected device and the
     * pending-address set, and BleCommandSender issues every band command used here.
     */
    PairingManager deviceRepository = PairingManager.getInstance();
    AccountApi uuidStore = ServiceLocator.getInstance().getAccountApi();
    EventBusWrapper bleManager = EventBusWrapper.getInstance();
    BleCommandSender bleClient = BleCommandSender.getInstance();
    ServiceProvider apiClient = ServiceLocator.getInstance().getServiceProvider();
    /**
     * Created without a Looper argument, so it uses the thread that constructs the service. Every
     * timeout runnable is posted here, which lets removeCallbacksAndMessages(null) cancel all of
     * them at once.
     */
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bleManager.register(this);
    }

    @Override
    public void onDestroy() {
        bleManager.unregister(this);
        setSyncInProgress(false);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(isLoggingEnabled) Logger.d("Sync: Sync service started");
        // Reloads the singleton if the field is null; every later step reads the selected device
        // through it.
        if(deviceRepository == null) deviceRepository = PairingManager.getInstance();
        try {
            if (deviceRepository.getSelectedDevice(this) != null) {
                // Fail a sync that is in progress while not connecting and whose last sync is over 10 minutes old
                if (isSyncInProgress() && (deviceRepository.getSelectedDevice(this).connectionState != BluetoothGatt.STATE_CONNECTING)
                        && (System.currentTimeMillis() - deviceRepository.getSelectedDevice(this).lastSyncDate) > 10 * 60 * 1000)
                    failSync();

                // Start scanning if no sync is in progress
                if (!isSyncInProgress()) {
                    // With Bluetooth off, only a state-2 event with an empty address is posted,
                    // and the in-progress flag is left unset.
                    if (CommonUtils.isBluetoothEnabled(this)) {
                        if(isLoggingEnabled) Logger.d("Sync: Scanning...");
                        // Marked in progress before the scan starts, so a second start command
                        // that arrives during the scan does not start another one.
                        setSyncInProgress(true);
                        isAppInForeground = WhiteListChecker.isEnabled(this);
                        NabuSettings settings = NabuSettingsManager.getInstance().getSettings(this);
                        // Only a BackgroundSync value of exactly 1 enables background sync; null
                        // settings or any other value disable it.
                        if (settings != null && settings.BackgroundSync == 1) {
                            isBackgroundSyncEnabled = true;
                        } else {
                            isBackgroundSyncEnabled = false;
                        }
                        // Marking the device as connecting keeps the stale-sync check above from
                        // failing this sync while the scan and connect are under way.
                        deviceRepository.getSelectedDevice(this).connectionState = BluetoothGatt.STATE_CONNECTING;
                        bleManager.postEvent(new SyncStateEvent(deviceRepository.getSelectedAddress(this), 0));
                        ScanStarter.startScan(this, WearableDevice.DEFAULT_UUID, 1000);
                    } else  {
                        if(isLoggingEnabled) Logger.d("Sync: BLE is off!");
                        bleManager.postEvent(new SyncStateEvent("", 2));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reacts to scan completion only while a sync is in progress. A selected device found in the
     * scan loses its pending mark and gets a fresh connect. A device still marked pending, meaning
     * still authenticated and not seen in this scan, goes straight to startSync.
     */
    public void onEventBackgroundThread(BLEScanCompletedEvent event) {
        final WearableDevice wearableDevice;
        if (isSyncInProgress()) {
            if (event.getWearableDevices() != null && event.getWearableDevices().contains(deviceRepository.getSelectedDevice(this))) {
                deviceRepository.getPendingAddresses().remove(deviceRepository.getSelectedDevice(this).address);
            }
            // Read after the removal above, so the pending check below sees the updated set.
            wearableDevice = deviceRepository.getSelectedDevice(this);
            if (wearableDevice != null) {
                if (!deviceRepository.getPendingAddresses().contains(wearableDevice.address)) {
                    if(isLoggingEnabled) Logger.d("Sync: Connecting...");
                    wearableDevice.connectionState = BluetoothGatt.STATE_CONNECTING;
                    isConnected = false;
                    bleClient.sendConnect(this, wearableDevice.address, wearableDevice.getUuid());
                    // Connection timeout: if no DeviceStateEvent sets isConnected within 30 s, the
                    // sync fails. That handler cancels this runnable by clearing every callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isConnected) {
                                if(isLoggingEnabled) Logger.d("Sync: Connection time out!");
                                failSync();
                            }
                        }
                    }, 30000);
                } else {
                    if(isLoggingEnabled) Logger.d("Sync: Nabu is Connected");
                    startSync();
                }
            } else {
                // With no selected device there is nothing to sync, so the flag is cleared and the
                // service stops itself.
                setSyncInProgress(false);
                stopSelf();
            }
        }
    }

    /**
     * A connected link for a paired device starts authentication; a connect that was not started
     * by a scan also begins a sync here, reading the background setting from that device's own
     * settings. Unknown addresses stop the service.
     */
    public void onEventBackgroundThread(DeviceStateEvent event) {
        WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
        if (device != null) {
            if(isLoggingEnabled) Logger.d("Sync: Connect Success " + event.getAddress() + " isSyncInProgress: " + isSyncInProgress());
            if (!isSyncInProgress()) {
                setSyncInProgress(true);
                bleManager.postEvent(new SyncStateEvent(deviceRepository.getSelectedAddress(this), 0));
                isAppInForeground = WhiteListChecker.isEnabled(this);
                NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(this, device.deviceId);
                if (settings != null && settings.BackgroundSync == 1) {
                    isBackgroundSyncEnabled = true;
                } else {
                    isBackgroundSyncEnabled = false;
                }
            }
            isConnected = true;
            // Removes every pending runnable, including the 30 s connection timeout, before
            // authentication posts its own 20 s timeout.
            handler.removeCallbacksAndMessages(null);
            authenticateDevice(device);

        } else {
            if(isLoggingEnabled) Logger.d("Sync: connect success, device is not in the paired list. " + event.getAddress());
            stopSelf();
        }

    }

    /**
     * Sends the device PIN and arms a 20 s timeout that AuthenticationSuccessEvent clears. An
     * InvalidPinException from the sender fails the sync at once, with no timeout posted.
     */
    private void authenticateDevice(WearableDevice device) {
        try {
            isAuthenticated = false;
            bleClient.setDevicePin(this, device.address, device);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAuthenticated) {
                        if(isLoggingEnabled) Logger.d("Sync: Authentication time out!");
                        failSync();
                    }
                }
            }, 20000);
        } catch (InvalidPinException e) {
            failSync();
            e.printStackTrace();
        }
    }

    /**
     * A success for an address that is already pending while isAuthenticated is true is ignored,
     * so a repeated event does not restart the settings writes. Otherwise the address is marked
     * pending, which later steps require.
     */
    public void onEventBackgroundThread(AuthenticationSuccessEvent event) {
        if(isLoggingEnabled) Logger.d("Sync: Auth Success " + event.getAddress());
        if (isAuthenticated && deviceRepository.getPendingAddresses().contains(event.getAddress())) {
            Logger.d("Sync: Auth Success recived while band has already authenticated.");
            return;
        }
        WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
        if (device != null) {
            isAuthenticated = true;
            handler.removeCallbacksAndMessages(null);
            deviceRepository.getPendingAddresses().add(event.getAddress());

            // Stores the current daylight-saving state; startSync compares it with the state at
            // that time and asks the band for a time sync when the two differ.
            NabuPrefs.setBoolean(this, "DAYLIGHT_SAVING_FLAG", isDaylightSavingTime());
            // Allows one automatic reconnect; scheduleRetryConnection clears this flag when it
            // uses it.
            NabuPrefs.setBoolean(this, "NEED_RETRY_CONNECTION", true);

            setSyncInProgress(true);

            bleManager.postEvent(new SyncStateEvent(deviceRepository.getSelectedAddress(this), 0));

            // For this model the three alarms at indexes 0, 1 and 2 are read back before any
            // settings are written, with a 10 s fallback; other models wait 500 ms and then write.
            if (device.model.equals("04")) {
                isReadingAlarms = true;
                bleClient.requestAlarm(this, event.getAddress(), 0);
                bleClient.requestAlarm(this, event.getAddress(), 1);
                bleClient.requestAlarm(this, event.getAddress(), 2);
                handler.postDelayed(alarmReadTimeout, 10000);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeDeviceSettings();
                    }
                }, 500);
            }
        }else{
            Logger.d("Sync: Device is null ");
            stopSelf();
        }
    }

    /**
     * Copies each alarm the band reports into the saved settings at its index, if the list is long
     * enough, and posts DeviceConnectedEvent. The reply for index 2 ends the reading phase,
     * cancels the alarm timeout and writes settings 500 ms later. An event for another model, or
     * one with no alarm, fails the sync; no selected device stops the service.
     */
    public void onEventBackgroundThread(AlarmSettingEvent event) {
        WearableDevice device = deviceRepository.getSelectedDevice(this);
        if(device != null){
            if(device.model.equals("04") && event != null && event.getAlarm() != null){
                if(isLoggingEnabled) Logger.d("Sync: Alarm read success, index: " + event.getAlarm().Index);
                Alarm alarm = event.getAlarm();
                NabuSettings settings = NabuSettingsManager.getInstance().getSettings(this);
                if (settings != null && settings.Alarms.List.size() > alarm.Index) {
                    settings.Alarms.List.set(alarm.Index, alarm);
                    NabuSettingsManager.getInstance().saveSettingsLegacy(this, settings, true);
                }
                bleManager.postEvent(new DeviceConnectedEvent(event.getAddress()));
                // Reading ends only on index 2, and only while reading is still flagged, so a late
                // reply after the timeout does not trigger a second settings write.
                if (alarm.Index == 2 && isReadingAlarms && isSyncInProgress()) {
                    isReadingAlarms = false;
                    try {
                        handler.removeCallbacks(alarmReadTimeout);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeDeviceSettings();
                        }
                    }, 500);
                }
            }else{
                failSync();
            }
        }else{
            stopSelf();
        }

    }

    /**
     * Writes the display unit and user profile. It reads older data only when the last sync was
     * before 00:15 today, then starts the device features and hands over to startSync. Each write
     * handles its own failure.
     */
    private void writeDeviceSettings() {
        WearableDevice wearableDevice = deviceRepository.getSelectedDevice(this);
        if (wearableDevice != null) {
            if(isLoggingEnabled) {
                Logger.d("Sync: writing settings...");
            }
            writeDisplayUnit(wearableDevice.address);
            writeUserProfile(wearableDevice.address);
            // Only hour and minute are set, so seconds and milliseconds keep the current values.
            // Example: a last sync yesterday at 23:50 is earlier than today 00:15, so the past
            // seven days and the system info are read; a sync today at 00:20 skips both.
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 15);
            if (wearableDevice.lastSyncDate < instance.getTimeInMillis()) {
                if(isLoggingEnabled) Logger.d("Sync: Need to read daily summary and system info");
                readPastWeekSummaries();
                bleClient.requestSystemInfo(this, wearableDevice.address);
            }
            bleClient.startFindMe(this, wearableDevice.address);
            bleClient.startMusicControl(this, wearableDevice.address);
            bleClient.stopMusicControl(this, wearableDevice.address);
            // Live data is started only for an address PairingManager lists as connected.
            if(deviceRepository.getConnectedAddresses().contains(wearableDevice.address))
                bleClient.startLiveData(this, wearableDevice.address);
            startSync();
        }
    }

    /**
     * Checks run in this order: authenticated, daylight-saving change, synced within the last 60 s
     * (completes without reading), background or foreground allowed, session token present. Only
     * after all of them does the service request fresh data and wait for RecentFitnessEvent.
     */
    private void startSync() {
        if(isLoggingEnabled) Logger.d("Sync: Sync Started");
        WearableDevice device = deviceRepository.getSelectedDevice(this);
        if (device == null || !deviceRepository.getPendingAddresses().contains(device.address)) {
            if(isLoggingEnabled) Logger.e("Sync: Failed cause: device is not connected.");
            failSync();
            return;
        }
        boolean saveTimeLightMode = NabuPrefs.getBoolean2(this, "DAYLIGHT_SAVING_FLAG");
        // XOR is true only when the saved and current daylight states differ. Example: false saved
        // at authentication, true now, gives true, so a sync request is sent. When this runs from
        // the scan path without a new authentication, the saved value is from an earlier session.
        boolean isDaylightModeChanged = saveTimeLightMode ^ isDaylightSavingTime();
        if (isDaylightModeChanged) {
            bleClient.sendSyncRequest(this, device.address);
        }
        // A sync finished within the last 60,000 ms counts as done, which stops repeated start
        // commands from pulling the same data again.
        if ((System.currentTimeMillis() - device.lastSyncDate) <= 60 * 1000) {
            if(isLoggingEnabled) Logger.d("Sync: It has already synced less than 1 minute");
            completeSync();
            return;
        } else {
            // With neither background sync nor the whitelist check allowing it, the sync fails.
            // Find-me is stopped first only when the device is not in the connected list.
            if (!isBackgroundSyncEnabled && !isAppInForeground) {
                if(isLoggingEnabled) Logger.d("Sync: Sync failed, neither bgSync or AppInForeground are not enabled");
                if (!deviceRepository.getConnectedAddresses().contains(device.address))
                    bleClient.stopFindMe(this, device.address);
                failSync();
                return;
            }
        }

        if (!isBackgroundSyncEnabled) {
            bleClient.startFindMe(this, device.address);
        }

        // Persists STATE_CONNECTED before the token check so the saved device list matches the
        // live link even if the check fails.
        device.connectionState = BluetoothGatt.STATE_CONNECTED;
        deviceRepository.savePairedDevices(this);

        // Without a session token nothing can be uploaded later, so the sync fails before any data
        // is requested.
        if (TextUtils.isEmpty(uuidStore.getSessionToken(this))) {
            if(isLoggingEnabled) Logger.e("Sync: UUID is empty");
            failSync();
            return;
        }

        isAwaitingFitnessSync = true;
        if(isLoggingEnabled) Logger.d("Sync: Waiting for sync Nabu data");
        // Only the battery level is requested here; the fitness data itself is expected to arrive
        // as a RecentFitnessEvent, and this service requests it nowhere.
        bleClient.requestBatteryStatus(this, device.address);
        if (WhiteListChecker.isEnabled(this)) {
            handler.postDelayed(liveDataTimeout, 90000);
        }
    }

    /**
     * Handles only the first RecentFitnessEvent of a sync, since the awaiting flag is cleared at
     * once. It starts the upload service when a network is present and then gets today's summary
     * from live data or from the band.
     */
    public void onEventBackgroundThread(RecentFitnessEvent event) {
        if (!isSyncInProgress() || !isAwaitingFitnessSync) {
            return;
        }
        isAwaitingFitnessSync = false;
        handler.removeCallbacks(liveDataTimeout);
        if(isLoggingEnabled) Logger.d("Sync: fitness data synced, upload to server: last time stamp: " + event.getTimestamp());
        if (CommonUtils.isNetworkConnected(this)) {
            startService(new Intent(this, FitnessUploadService.class));
        } else if(isLoggingEnabled){
            Logger.d("Sync: No internet connection to upload data to server");
        }

        // Use the live data if it was updated within the last 30 seconds,
        // otherwise read the current summary from the band
        if (deviceRepository.getLastUpdateMillis() > (DateTimeUtils.getCalendar(this).getTimeInMillis() - 30 * 1000)) {
            uploadDailySummary();
        } else {
            if(isLoggingEnabled) Logger.d("Sync: Read current summary from band");
            isAwaitingSummary = true;
            bleClient.sendEnableFeature(this, deviceRepository.getSelectedAddress(this));
            handler.postDelayed(summaryTimeout, 30000);
        }
    }

    /**
     * The band's answer to the summary request: the details are stored first, so
     * uploadDailySummary reads them through getFitnessDetails.
     */
    public void onEventBackgroundThread(FitnessDataEvent event) {
        if (!isSyncInProgress() || !isAwaitingSummary) {
            return;
        }
        isAwaitingSummary = false;

        deviceRepository.setFitnessDetails(this, event.getFitnessDetails());
        handler.removeCallbacks(summaryTimeout);
        uploadDailySummary();
    }

    /**
     * Records when the last successful upload finished; a failed upload leaves the stored time
     * unchanged.
     */
    public void onEventBackgroundThread(ConnectionResultEvent event) {
        if(isLoggingEnabled) Logger.d("Sync: Upload finished! " + event.isSuccess());
        if (event.isSuccess()) {
            NabuPrefs.setLong(this, "UPLOAD_FITNESS_TIMESTAMP", System.currentTimeMillis());
        }
    }

    /**
     * Compares today's live totals from the band with today's totals in the database; the larger
     * source becomes the day's figures and supplies the goal message. A live total that is not
     * larger, with a non-zero database total, pushes the database figures to the band. Both totals
     * zero changes nothing.
     */
    private void uploadDailySummary() {
        String lastMessage = null;
        if (!isSyncInProgress() || !deviceRepository.getPendingAddresses().contains(deviceRepository.getSelectedAddress(this))) {
            if(isLoggingEnabled) Logger.e("Sync: Failed cause: device is not connected or sync is not in progress");
            failSync();
            return;
        }
        FitnessHistory liveData = new FitnessHistory();
        NabuFitnessDetails details = deviceRepository.getFitnessDetails();
        int liveTotal = 0;
        if (details != null) {
            // Total is a plain sum of four unlike units, used only to decide which side is ahead.
            // Example: 5000 steps, 3000 distance, 200 calories and 40 minutes give 8240; a
            // database total of 7500 means live wins.
            liveTotal = details.steps + details.distanceWalked + details.calories + details.activeMinutes;
            if(isLoggingEnabled) Logger.d("Sync: Live Summary: " + details.toString() + " Total: " + liveTotal);
        }
        Cursor cur = null;
        try {
            FitnessHistoryDao deviceDao = DatabaseProvider.getInstance().getDeviceDao(SyncService.this);

            cur = deviceDao.queryTotals(DateTimeUtils.getTodayStart(this), DateTimeUtils.getTodayEnd(this));
            if (cur != null && cur.moveToFirst()) {
                liveData.steps = cur.getInt(0);
                liveData.distanceWalked = cur.getInt(1);
                liveData.calories = cur.getInt(2);
                liveData.activeMins = cur.getInt(3);
                int dbTotal = liveData.steps + liveData.distanceWalked + liveData.calories + liveData.activeMins;
                if(isLoggingEnabled) Logger.d("Sync: DB Summary: " + liveData.toString() + " Total: " + dbTotal);

                // A zero live total, from missing details, never wins, so the database values are
                // sent to the band instead whenever they are non-zero.
                if (liveTotal != 0 && liveTotal > dbTotal) {
                    if(isLoggingEnabled) Logger.d("Sync: Live Data > DB Data ==> Done");
                    liveData.steps = details.steps;
                    liveData.distanceWalked = details.distanceWalked;
                    liveData.calories = details.calories;
                    liveData.activeMins = details.activeMinutes;
                    lastMessage = NotificationHelper.getGoalMessage(SyncService.this, liveData);
                } else if (dbTotal != 0) {
                    if(isLoggingEnabled) Logger.d("Sync: DB Data > Live data ==> Update Nabu");
                    // Sends the database figures to the band with a trailing 0 and copies them
                    // into the stored live details, so both sides agree after the sync.
                    bleClient.setActivityTargets(this, deviceRepository.getSelectedAddress(this), liveData.steps, liveData.distanceWalked, liveData.calories, liveData.activeMins, 0);
                    if (details != null) {
                        details.steps = liveData.steps;
                        details.distanceWalked = liveData.distanceWalked;
                        details.calories = liveData.calories;
                        details.activeMinutes = liveData.activeMins;
                        deviceRepository.setFitnessDetails(SyncService.this, details);
                    }
                    lastMessage = NotificationHelper.getGoalMessage(SyncService.this, liveData);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed here even when a query or read throws, since the catch above
            // only prints the exception.
            if (cur != null) cur.close();
        }

        // A goal message is shown as a notification only when the user has push notifications on,
        // but it is posted to the bus whenever it is non-empty.
        if (!TextUtils.isEmpty(lastMessage)) {
            if (deviceRepository.getUserData(this) != null &&
                    deviceRepository.getUserData(this).IsPushNotificationEnabled()) {
                NotificationHelper.showMessageNotification(SyncService.this, lastMessage);
            }
            bleManager.postEvent(new KeyValuePacket(deviceRepository.getSelectedAddress(this), lastMessage));
        }
        // Badge processing and completeSync run even when the comparison threw, so a database
        // error does not fail the sync.
        startService(new Intent(this, BadgeIntentService.class));
        completeSync();
    }

    /**
     * Finishes the sync only if the selected device is still pending; otherwise it becomes a
     * failure. The new lastSyncDate feeds the 60 s skip in startSync, the 00:15 check in
     * writeDeviceSettings and the 10 minute stale check in onStartCommand.
     */
    private void completeSync() {
        WearableDevice device = deviceRepository.getSelectedDevice(this);
        if (device == null || !deviceRepository.getPendingAddresses().contains(device.address)) {
            failSync();
        } else {
            if(isLoggingEnabled) Logger.d("Sync: Sync Done");
            device.connectionState = BluetoothGatt.STATE_DISCONNECTING;
            device.lastSyncDate = System.currentTimeMillis();
            deviceRepository.savePairedDevices(this);
            bleManager.postEvent(new SyncStateEvent(device.address, 1));
            setSyncInProgress(false);
            isAwaitingFitnessSync = false;
            // Clears every remaining timeout so that none of them fails the sync after it has
            // completed.
            handler.removeCallbacksAndMessages(null);
            if (!WhiteListChecker.isEnabled(this)) {
                startService(new Intent(this, DynamicIconProcessService.class));
            }
        }
    }

    /**
     * A failed connect marks the device disconnected; unlike a dropped link, it does not schedule
     * a reconnect when no sync is running.
     */
    public void onEventBackgroundThread(DeviceProfileEvent event) {
        if(isLoggingEnabled) Logger.d("Sync: Connect Failed: " + event.getAddress());
        WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
        if (device != null) {
            device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
            deviceRepository.savePairedDevices(this);
            if (isSyncInProgress()) failSync();
            else {
                bleManager.postEvent(new SyncStateEvent(device.address, 2));
            }
        }
    }


    /**
     * Only the disconnected state is handled. It drops the pending mark and resets the link flags,
     * so a later scan has to reconnect and reauthenticate.
     */
    public void onEventBackgroundThread(GattConnectionStateChangedEvent event) {
        switch (event.getNewState()) {
            case BluetoothGatt.STATE_DISCONNECTED:
                if(isLoggingEnabled) Logger.d("Sync: On Disconnected " + event.getAddress());
                deviceRepository.getPendingAddresses().remove(event.getAddress());
                isConnected = false;
                isAuthenticated = false;
                isReadingAlarms = false;
                WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
                if (device != null) {
                    device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
                    deviceRepository.savePairedDevices(this);
                    // During a sync, failSync handles the retry itself, because the address is no
                    // longer pending; outside a sync a state-2 event is posted and one retry is
                    // scheduled.
                    if (isSyncInProgress()) failSync();
                    else{
                        bleManager.postEvent(new SyncStateEvent(device.address, 2));
                        scheduleRetryConnection();
                    }
                }
                break;
        }
    }

    /**
     * Reconnects at most once per successful authentication: the flag is cleared here before the
     * retry is posted. The failSync call inside the retry then finds it false and cannot schedule
     * another, so no loop forms.
     */
    private void scheduleRetryConnection() {
        if (NabuPrefs.getBoolean2(this, "NEED_RETRY_CONNECTION")) {
            NabuPrefs.setBoolean(this, "NEED_RETRY_CONNECTION", false);
            if (handler != null) handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isLoggingEnabled) Logger.d("Sync: Retry connection called!");
                    // Failing first clears the persisted in-progress flag; without that, the start
                    // command would see a sync already running and would not scan.
                    failSync();
                    startService(new Intent(SyncService.this, SyncService.class));
                }
            }, 5000);
        }
    }

    /**
     * Stores the reported battery level on the device and posts state 4. At 15 or below, the
     * low-battery notice is shown once, guarded by a user preference that this code only ever
     * sets.
     */
    public void onEventBackgroundThread(BatteryStatusReadSuccessEvent event) {
        WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
        if (device != null) {
            device.mtuSize = event.getBatteryLevel();
            deviceRepository.savePairedDevices(this);
            bleManager.postEvent(new SyncStateEvent(deviceRepository.getSelectedAddress(this), 4));
            if (device.mtuSize <= 15 && !UserPrefs.isBatteryNotificationEnabled(this)) {
                UserPrefs.enableBatteryNotification(this);
                NotificationHelper.showLowBatteryNotification(this);
                bleManager.postEvent(new DeviceNameEvent(event.getAddress()));
            }
        }
    }

    public void onEventBackgroundThread(SystemInfoReadSuccessEvent event) {
        if(isLoggingEnabled) Logger.d("Sync: Read System Info Success");
        WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
        if (device != null) {
            // The software version is saved only when it changed, which avoids rewriting the
            // paired list on every system-info read.
            if (!TextUtils.equals(device.softwareVersion, event.getSoftwareVersion())) {
                device.softwareVersion = event.getSoftwareVersion();
                PairingManager.getInstance().savePairedDevices(this);
            }
            // The update check uses the selected device rather than the device matched by address,
            // and notifies only when WhiteListChecker is enabled.
            if (FirmwareManifestUtils.hasFirmwareUpdate(this, deviceRepository.getSelectedDevice(this)) && WhiteListChecker.isEnabled(this))
                NotificationHelper.showFirmwareUpdateNotification(this);
        } else {
            Logger.d("onSystemInfoSuccess: address is not matched");
        }
    }

    /**
     * Mirrors the disconnect handling: the pending mark is dropped, and a retry is scheduled only
     * when no sync was running.
     */
    public void onEventBackgroundThread(AuthenticationFailedEvent event) {
        if(isLoggingEnabled) Logger.d("Sync: Auth Failed " + event.getAddress());
        deviceRepository.getPendingAddresses().remove(event.getAddress());
        WearableDevice device = deviceRepository.findDeviceByAddress(this, event.getAddress());
        if (device != null) {
            device.connectionState = BluetoothGatt.STATE_DISCONNECTED;
            deviceRepository.savePairedDevices(this);
            if (isSyncInProgress()) failSync();
            else {
                bleManager.postEvent(new SyncStateEvent(device.address, 2));
                scheduleRetryConnection();
            }
        }
    }

    /**
     * Forwards raw characteristic data to DataPersistanceService with the address, a fixed
     * characteristic UUID and the paired-device key for that address; nothing is parsed here.
     */
    public void onEventBackgroundThread(DeviceCharacteristicEvent event) {
        Intent charIntent = new Intent(this, DataPersistanceService.class);
        charIntent.putExtra("EXTRA_ADDRESS", event.getAddress());
        charIntent.putExtra("EXTRA_UUID", BleUuids.NABU_3A01_UUID);
        charIntent.putExtra("EXTRA_DATA", event.getData());
        charIntent.putExtra("EXTRA_DEVICE_ID", PairingManager.getInstance().getKeyByAddress(this, event.getAddress()));
        startService(charIntent);
    }

    /**
     * The event tag is used as the band address for HandshakeService, together with its
     * paired-device key.
     */
    public void onEventBackgroundThread(TaggedPayload event) {
        Intent intent = new Intent(this, HandshakeService.class);
        intent.putExtra("BAND_MAC_ADDRESS_HANDSHAKE", event.getTag());
        intent.putExtra("BAND_ID_HANDSHAKE", PairingManager.getInstance().getKeyByAddress(this, event.getTag()));
        startService(intent);
    }

    /**
     * Turns band button packets into media commands: intensity 2 with flag 1 toggles between pause
     * and play based on AudioManager.isMusicActive, 2 skips to the next track and 3 to the
     * previous one. All other values are ignored.
     */
    public void onEventBackgroundThread(StatusPacket event) {
        int eventType = event.getIntensity();
        int keyBehavior = event.getFlags();
        event.getState();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (eventType == 2) {
            Intent intent = new Intent("com.android.music.musicservicecommand");
            switch (keyBehavior) {
                case 1:
                    if (am.isMusicActive()) {
                        // pause
                        intent.putExtra("command", "pause");
                        sendBroadcast(intent);
                    } else {
                        //play
                        try {
                            // Before play, the service tries to open a music player activity; a
                            // failure is printed and the play broadcast is still sent.
                            Intent musicPlayerIntent = new Intent("android.intent.action.MUSIC_PLAYER");
                            musicPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(musicPlayerIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("command", "play");
                        sendBroadcast(intent);
                    }
                    break;
                case 2:
                    //next
                    intent.putExtra("command", "next");
                    sendBroadcast(intent);
                    break;
                case 3:
                    //previous
                    intent.putExtra("command", "previous");
                    sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests seven past days from the band in fixed 86,400,000 ms steps. Example: with today's
     * start at T, setDate gets T minus 1 day, then T minus 2 days, down to T minus 7 days; today
     * is not included.
     */
    private void readPastWeekSummaries() {
        long oneDay = 24 * 60 * 60 * 1000;
        long yesterday = DateTimeUtils.getTodayStart(this) - oneDay;
        String address = deviceRepository.getSelectedAddress(this);
        for (int i = 0; i < 7; i++) {
            bleClient.setDate(this, address, yesterday);
            yesterday -= oneDay;
        }
    }

    /**
     * Replies to band flag packets only when WhiteListChecker is not enabled and settings exist
     * for the device. The two flags from the packet are echoed back along with the date order and
     * time format.
     */
    public void onEventBackgroundThread(StatusFlagsEvent event) {
        if (WhiteListChecker.isEnabled(this)) return;

        NabuSettings settings = null;
        String deviceId = PairingManager.getInstance().getKeyByAddress(this, event.getAddress());
        if (!TextUtils.isEmpty(deviceId)) settings = NabuSettingsManager.getInstance().loadSettings(this, deviceId);

        if (settings == null) return;

        // Time format starts at 1. Automatic time sync takes the phone's 24-hour flag; otherwise a
        // WatchTimeFormat of 1 gives 0.
        int format = 1;
        if (settings.AutomaticTimeSync == 1) {
            format = CommonUtils.get24HourFlag(this);
        } else if (settings.WatchTimeFormat == 1) {
            format = 0;
        }
        int dateFormat = CommonUtils.getDateOrderFlag(this);

        bleClient.sendFlags(this, event.getAddress(),
                event.isHighBitFlag(), dateFormat, format,
                event.isBit10Flag(), false);
    }

    /**
     * Stores one day's summary read from the band, but only when its total beats the database
     * total for that day; CompletedTask is posted after every read, whether or not anything was
     * written. Unknown addresses are skipped.
     */
    public void onEventBackgroundThread(FitnessHistoryEvent event) {
        if (deviceRepository.findDeviceByAddress(this, event.getAddress()) == null) return;
        try {
            NabuFitnessDetails details = event.getFitnessDetails();
            FitnessHistory history = new FitnessHistory();
            history.timestamp = event.getTimestamp();
            // recordDate is in seconds and timestamp in milliseconds. activeMins divides by 60
            // with truncation, so 1800 becomes 30 and 59 becomes 0.
            history.recordDate = event.getTimestamp()/1000;
            history.steps = details.steps;
            history.calories = details.calories;
            history.distanceWalked = details.distanceWalked;
            history.activeMins = details.activeMinutes/60;
            int total = history.steps + history.calories + history.activeMins + history.distanceWalked;
            Date dbDate = new Date();
            dbDate.setTime(history.timestamp);
            if(isLoggingEnabled) Logger.d("Sync: Summary read success: " + dbDate.toString() + " " + history.toString());
            FitnessHistoryDao deviceDao = DatabaseProvider.getInstance().getDeviceDao(this);
            Cursor cur = deviceDao.queryTotals(history.timestamp, DateTimeUtils.endOfDay(this, history.timestamp));
            int dbTotal = 0;
            FitnessHistory fitnessHistory = null;
            // Each row overwrites dbTotal, so the value compared below comes from the last row of
            // the cursor.
            while (cur.moveToNext()) {
                fitnessHistory = new FitnessHistory();
                fitnessHistory.steps = cur.getInt(0);
                fitnessHistory.distanceWalked = cur.getInt(1);
                fitnessHistory.calories = cur.getInt(2);
                fitnessHistory.activeMins = cur.getInt(3);
                dbTotal = fitnessHistory.steps + fitnessHistory.distanceWalked + fitnessHistory.calories + fitnessHistory.activeMins;
                Logger.d("Sync: total from db " + fitnessHistory.toString());
            }
            if (cur != null) {
                cur.close();
            }

            // Example: a band total of 9000 against a database total of 8000 writes the band
            // record; an equal or smaller band total leaves the database as it is.
            if (total > dbTotal) { //if nabu data is bigger replace db by nabu data
                List<FitnessHistory> list = new ArrayList<FitnessHistory>(1);
                list.add(history);

                deviceDao.putHistoryList(list);
            }
            bleManager.postEvent(new CompletedTask(null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets every wait flag and timeout, then picks a follow-up by link state: an unauthenticated
     * link resets the link flags and may schedule the single retry, while an authenticated one
     * starts FitnessProcessService unless WhiteListChecker is enabled. The device's state is then
     * saved as 4 and a state-2 event is posted.
     */
    private void failSync() {
        if(isLoggingEnabled) Logger.d("Sync: Failed!");
        setSyncInProgress(false);
        isAwaitingSummary = false;
        isAwaitingFitnessSync = false;
        isReadingAlarms = false;
        handler.removeCallbacksAndMessages(null);
        WearableDevice device = deviceRepository.getSelectedDevice(this);
        if (device != null) {
            if (!deviceRepository.getPendingAddresses().contains(device.address)) {
                isConnected = false;
                isAuthenticated = false;
                scheduleRetryConnection();
            } else {
                if (!WhiteListChecker.isEnabled(this))
                    startService(new Intent(SyncService.this, FitnessProcessService.class));
            }
            device.connectionState = 4;
            deviceRepository.savePairedDevices(this);
            bleManager.postEvent(new SyncStateEvent(device.address, 2));
        }
    }

    /**
     * Sets DisplayUnit to 1 when the user's height unit is imperial and 0 otherwise, then syncs
     * the device's settings. Missing user data throws inside the try and fails the sync.
     */
    private void writeDisplayUnit(String address) {
        try {

            NabuSettings settings = null;
            String deviceId = PairingManager.getInstance().getKeyByAddress(this, address);
            if (!TextUtils.isEmpty(deviceId)) settings = NabuSettingsManager.getInstance().loadSettings(this, deviceId);
            if (settings != null) {
                settings.DisplayUnit = deviceRepository.getUserData(this).GetHeightFitnessUnit() == FitnessUnit.Imperial ?
                        1 : 0;
                bleClient.syncSettings(this, address, settings);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            failSync();
        }
    }

    private void writeUserProfile(String address) {
        try {
            UserDataV7 userData = PairingManager.getInstance().getUserData(this);
            Goals goals = PairingManager.getInstance().getGoals(this);
            if (userData != null) {
                // Height and weight are cast to int, which truncates; 172.8 becomes 172.
                bleClient.setHeightAndWeight(this, address, (int) userData.GetHeight(), (int) userData.GetWeight());
            }
            if (goals != null) {
                // The goals are sent in full, followed by the main goal on its own as a
                // single-byte command.
                bleClient.setGoals(this, address, goals);
                bleClient.sendSingleByte(this, address, goals.mainGoal);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            failSync();
        }
    }

    /**
     * Backed by a persisted preference rather than a field, so the value outlives this service
     * instance and is shared by every start command.
     */
    private boolean isSyncInProgress() {
        return NabuPrefs.getBoolean2(this, "SYNC_IN_PROGRESS");
    }

    private void setSyncInProgress(Boolean inProgress) {
        NabuPrefs.setBoolean(this, "SYNC_IN_PROGRESS", inProgress);
    }

    /**
     * Uses the user's stored time zone when it has one, otherwise the default; Java's
     * TimeZone.getTimeZone returns GMT for an unknown ID instead of throwing. The time checked
     * comes from DateTimeUtils.getCalendar.
     */
    private boolean isDaylightSavingTime() {
        TimeZone tz;
        UserDataV7 userData = deviceRepository.getUserData(this);
        if (userData != null && !TextUtils.isEmpty(userData.GetTimezone())) {
            try {
                tz = TimeZone.getTimeZone(userData.GetTimezone());
            } catch (Exception ex) {
                tz = TimeZone.getDefault();
            }
        } else {
            tz = TimeZone.getDefault();
        }
        return tz.inDaylightTime(DateTimeUtils.getCalendar(this).getTime());
    }
}
