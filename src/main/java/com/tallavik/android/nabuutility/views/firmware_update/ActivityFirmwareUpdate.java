/*
 * Runs a firmware update of the selected wearable as a state machine kept in updateState. The
 * tutorial's Next checks that the band is connected and reads its battery. A good reading puts the
 * band into its bootloader, and the activity then disconnects, derives the bootloader address and
 * starts DfuService through Nordic's DfuServiceInitiator. Results arrive as event-bus callbacks,
 * most of which act only in the state they expect, with 30 s timeouts on the battery and
 * bootloader steps. Any failure goes through onError, which resets the state to 0. Flags saved in
 * NabuPrefs on destroy let a relaunched activity reopen the progress or done screen.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.event.GattConnectionStateChangedEvent;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceAddressEvent;
import com.tallavik.android.nabu.controller.event.DeviceConnectionEvent;
import com.tallavik.android.nabu.controller.holders.IntValue;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.DfuService;
import com.tallavik.android.nabu.controller.services.FitnessProcessService;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.DfuProgressEvent;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.ActivityEnableLocationAccess;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.guide.ActivityGuide;
import com.tallavik.android.nabuutility.views.main.ActivityMain;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.internal.scanner.BootloaderScannerFactory;

/**
 * Represents the Firmware Update screen for the current wearable.
 */
public class ActivityFirmwareUpdate extends BaseBLEActivity implements F_Tutorial_2.TutorialListener,
        F_Update_Done.DoneListener, F_Update_Firmware.FirmwareUpdateListener {
    private Uri firmwareFileUri;
    private WearableDevice device;
    private Handler handler = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address handed to the DFU run; empty means none yet, and onError sets it back to empty so a
     * later attempt starts over.
     */
    private String dfuAddress = "";
    /**
     * Cached lookup of the progress fragment by its class-name tag; it is looked up again while
     * null and set back to null whenever that fragment is removed.
     */
    private F_Update_Firmware firmwareFragment = null;

    /**
     * Set from the device-detail extra or its saved pref; when true, leaving by back skips opening
     * ActivityMain and onDone skips the guide.
     */
    private boolean fromNotification = false;
    /**
     * Set from the dashboard extra or its saved pref; it also skips ActivityMain on back and is
     * passed to the tutorial and done fragments.
     */
    private boolean fromDashboard = false;
    /**
     * True only when onCreate resumed an update left by a destroyed instance; it blocks Next and
     * sends both back and Done straight to ActivityMain.
     */
    private boolean destroyedDuringUpdate = false;
    /**
     * Starts true so that devices below API 23, where the provider check is skipped, count as
     * having location enabled.
     */
    boolean locationEnabled = true;

    private int updateState = 0;
    /**
     * Holds the last error dialog so that onError can dismiss it before showing a new one.
     */
    private AlertDialog progressDialog = null;

    /**
     * Firmware update status, ranges between 0 to 7
     * 0:Initial state
     * 2:Update screen shown, wait for the battery status call back
     * 3:Battery requirement met, activate the bootloader
     * 4:Bootloader activated, scan for dfuAddress
     * 5:Start dfu service and update firmware
     * 6:DFU successfully completed, going to show done screen.
     * 7:Done screen is shown, wait for user click. After that we finish firmware activity
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_firmware_update);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateState = 0;
        this.device = PairingManager.getInstance().getSelectedDevice(this);
        if (device == null) {
            Logger.e("Current device is null!");
            finish();
        }

        // Screens are chosen only on a fresh launch; when recreated with saved state, the fragment
        // manager restores the fragments itself.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS")) {
                int progress = getIntent().getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS", -1);

                // Resuming needs both a real progress value and the flag onDestroy writes when
                // destroyed before state 7. The flag is cleared at once so it is used only once,
                // and the entry flags are read back from the prefs saved with it.
                if ((progress != -1) && NabuPrefs.getBoolean2(this, "ACTIVITY_FW_DESTROYED_DURING_UPDATE")) {
                    NabuPrefs.setBoolean(this, "ACTIVITY_FW_DESTROYED_DURING_UPDATE", false);
                    destroyedDuringUpdate = true;
                    fromNotification = NabuPrefs.getBoolean2(this, PrefKeys.extraFromDeviceDetail);
                    fromDashboard = NabuPrefs.getBoolean2(this, "EXTRA_FROM_DASHBOARD");
                    switch (progress) {
                        // -6 is the value onEventMainThread(DfuProgressEvent) takes as completion,
                        // so the done screen is shown at state 7, which lets back work and stops
                        // onDestroy from saving the flag again.
                        case -6:
                            getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                                    .replace(R.id.container, new F_Update_Done(),
                                            F_Update_Done.class.getSimpleName())
                                    .commit();
                            updateState = 7;
                            break;
                        // Any other progress means the DFU is still running, so state 5 blocks
                        // back while the progress fragment waits for further DfuProgressEvents.
                        default:
                            updateState = 5;
                            getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                                    .replace(R.id.container, new F_Update_Firmware(),
                                            F_Update_Firmware.class.getSimpleName())
                                    .addToBackStack(F_Update_Firmware.class.getSimpleName())
                                    .commit();
                            break;
                    }
                } else if (progress != -1) {
                    finish();
                    return;
                }
            }

            // Extras on the launching intent can turn these flags on in addition to the values
            // read back from prefs.
            if (getIntent().hasExtra(PrefKeys.extraFromDeviceDetail)) {
                fromNotification = true;
            }

            if (getIntent().hasExtra("EXTRA_FROM_DASHBOARD")) {
                fromDashboard = true;
            }

            // A normal start shows the tutorial and clears the resume flag and the saved entry
            // prefs, so a stale flag cannot make a later progress launch resume.
            if(!destroyedDuringUpdate) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, F_Tutorial_2.newInstance(fromDashboard), F_Tutorial_2.class.getSimpleName())
                        .addToBackStack(F_Tutorial_2.class.getSimpleName())
                        .commit();

                NabuPrefs.remove(this, "ACTIVITY_FW_DESTROYED_DURING_UPDATE");

                NabuPrefs.remove(this, PrefKeys.extraFirstSetup);
                NabuPrefs.remove(this, PrefKeys.extraFromDeviceDetail);
                NabuPrefs.remove(this, "EXTRA_FROM_DASHBOARD");

                // SDK_INT above LOLLIPOP_MR1 means API 23 or later; either the GPS or the network
                // provider counts as location enabled.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    locationEnabled = gps_enabled || network_enabled;
                }

                if (!locationEnabled)
                    startLocationSettings();
            }
        }

        // The URI is only checked for null here; the DFU itself loads a raw resource chosen by
        // model in startDfuService.
        firmwareFileUri = FirmwareManifestUtils.getFirmwareFileUri(this, device);

        if (firmwareFileUri == null) { //If no Firmware file founded, popup a message.
            Logger.e("No FW File founded!");
            Toast.makeText(this, getString(R.string.no_firmware_found), Toast.LENGTH_SHORT).show();
            finish();
        }
        // Created on the main thread, so every timeout and delayed step runs there, and the
        // timeouts can be removed from this same handler.
        handler = new Handler();

        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void startLocationSettings() {
        Intent locationIntent = new Intent(this, ActivityEnableLocationAccess.class);
        locationIntent.putExtra("EXTRA_TITLE", "UpdateFirmware");
        // Request code 152 is matched in onActivityResult, where any result other than OK closes
        // the activity.
        startActivityForResult(locationIntent, 152);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // States 2 to 6 cover the battery read, bootloader, scan and DFU, so back is ignored until
        // the run ends or fails; states 0 and 7 allow it.
        if (updateState > 1 && updateState < 7)
            return;

        if(destroyedDuringUpdate)
        {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
            return;
        }

        // With more than one back-stack entry, back returns to the previous fragment; only back on
        // the first entry leaves the activity.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // If the manifest still reports an update, the user must confirm leaving, and cancel
            // keeps the activity open. Leaving restarts SyncService and opens ActivityMain only
            // when the screen was not entered from the dashboard or device detail.
            if (FirmwareManifestUtils.hasFirmwareUpdate(this, device)) {
                DialogHelper.showConfirmDialog(this, "",
                        getString(R.string.update_firmware_needs_to_be_done), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                            @Override
                            public void onPositive() {
                                startService(new Intent(ActivityFirmwareUpdate.this, SyncService.class));
                                if (!fromDashboard && !fromNotification) {
                                    startActivity(new Intent(ActivityFirmwareUpdate.this, ActivityMain.class));
                                }
                                finish();
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            } else {
                startService(new Intent(this, SyncService.class));
                if (!fromDashboard && !fromNotification) {
                    startActivity(new Intent(this, ActivityMain.class));
                }
                finish();
            }
        }
    }

    @Override
    public void onNextClicked() {
        // Ignores repeat taps once a run has left state 0, and every tap in a resumed session.
        if (destroyedDuringUpdate || updateState > 0)
            return;

        // Location is checked again because it may have been switched off after onCreate; without
        // it, the location screen opens instead of the update.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            locationEnabled = gps_enabled || network_enabled;
        }
        if (!locationEnabled)
            startLocationSettings();
        else {
            // The update starts only if this band's address is among deviceManager's pending
            // addresses, which the code treats as connected.
            if (deviceManager.getPendingAddresses().contains(device.address)) {   //connected
                updateState = 2;

                //Show to user we are started
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                        .replace(R.id.container, new F_Update_Firmware(),
                                F_Update_Firmware.class.getSimpleName())
                        .addToBackStack(F_Update_Firmware.class.getSimpleName())
                        .commit();

                // The battery status is asked for before the update. The next step waits for the
                // reading, with a 30 s limit.
                super.requestBatteryStatus(device.address);

                // stateTwoTimeout re-checks the state when it fires, and the battery handler also
                // removes it, so a reading that arrives in time cancels the error.
                handler.postDelayed(stateTwoTimeout, 30000);
            } else {
                startService(new Intent(this, SyncService.class));
                onError(R.string.device_is_not_connected_);
            }
        }
    }

    /**
     * Timeout for {@link #updateState} == 2  which times out after 30 seconds
     */
    Runnable stateTwoTimeout = new Runnable() {
        @Override
        public void run() {
            // Raises the error only while still waiting for the battery reading.
            if (updateState == 2)
                onError(R.string.update_fw_general_error_msg_);
        }
    };

    /**
     * Acts only in state 2 and for this band's address; readings from other bands are logged and
     * ignored.
     */
    public void onEventMainThread(BatteryStatusReadSuccessEvent event) {
        if (updateState == 2) {
            if (TextUtils.equals(event.getAddress(), device.address)) {
                handler.removeCallbacks(stateTwoTimeout);
                // Re-checks the connection through PairingManager after the reading, since the
                // band may have dropped in the meantime.
                if (PairingManager.getInstance().getPendingAddresses().contains(device.address)) {
                    // Fails only when not charging and below 50: 45% on the charger passes, 45%
                    // off it fails, and 50% passes.
                    if (!event.isCharging() && event.getBatteryLevel() < 50) {
                        onError(R.string.fw_battey_requirement_);
                    } else {
                        // State 3 waits for the bootloader answer: DeviceConnectionEvent moves on,
                        // DeviceAddressEvent fails, and stateThreeTimeout fails after 30 s.
                        updateState = 3;
                        showScanningMessage(R.string.scanning_);
                        activateBootloader(device);
                        handler.postDelayed(stateThreeTimeout, 30000);
                    }
                } else {
                    onError(R.string.device_is_not_connected_);
                }
            } else {
                Logger.d("onBatteryRead: device address is not matched");
            }
        }
    }

    Runnable stateThreeTimeout = new Runnable() {
        @Override
        public void run() {
            // Raises the error only if the bootloader answer never came.
            if (updateState == 3)
                onError(R.string.update_fw_general_error_msg_);
        }
    };

    public void onEventMainThread(DeviceConnectionEvent event) {
        Logger.d("on Activate Bootloader Success");
        // Cancels the timeout, stops the sync and fitness services and marks the update in
        // progress. After 1 s it disconnects the band, drops it from the pending addresses and
        // starts scanning.
        if (updateState == 3) {
            handler.removeCallbacks(stateThreeTimeout);
            stopService(new Intent(this, SyncService.class));
            stopService(new Intent(this, FitnessProcessService.class));
            NabuPrefs.setBoolean(this, "IS_FIRMWARE_UPDATE_IN_PROGRESS", true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectDevice(device.address);
                    PairingManager.getInstance().getPendingAddresses().remove(device.address);
                    startScanning();
                }
            }, 1000);
        }
    }

    /**
     * Handled as a failed bootloader activation in any state, showing device-not-found.
     */
    public void onEventMainThread(DeviceAddressEvent event) {
        Logger.d("on Activate Bootloader Fail");
        onError(R.string.device_not_found);
    }

    public void onEventMainThread(GattConnectionStateChangedEvent event) {
        switch (event.getNewState()) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // A disconnect before state 4 means the band dropped during the checks or the
                // bootloader step, so it is marked disconnected, the paired list is saved and the
                // error is shown. From state 4 on, disconnects are ignored, because the activity
                // disconnects the band itself and the DFU targets the bootloader address.
                if (updateState < 4) {
                    deviceManager.getPendingAddresses().remove(event.getAddress());
                    WearableDevice device = deviceManager.findDeviceByAddress(this, event.getAddress());
                    if (device != null) {
                        device.connectionState = 0;
                        deviceManager.savePairedDevices(this);
                    }
                    onError(R.string.device_is_not_connected_);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(IntValue event) {
        // IntValue carries the adapter state; Bluetooth turning off in any active state ends the
        // run.
        if (event.getValue() == BluetoothAdapter.STATE_OFF && updateState > 0) {
            onError(R.string.blue_tooth_is_off);
        }
    }

    /**
     * Looks for the DFU address with {@link BootloaderScannerFactory} after the bootloader was activated,
     * then starts the DFU service.
     */
    private void startScanning() {
        if (CommonUtils.isBluetoothEnabled(this)) {
            Logger.d("startScanning");
            updateState = 4;
            showScanningMessage(R.string.scanning_);
            // The scan is given the derived address: for example, band AA:BB:CC:DD:EE:10 is
            // searched for as AA:BB:CC:DD:EE:0F.
            dfuAddress = BootloaderScannerFactory.getScanner().searchFor(getBootloaderAddress(device.address));
            // The computed bootloader address is used whatever the scan returned
            dfuAddress = getBootloaderAddress(device.address);
            Logger.d("scaning finished, DFU address is " + dfuAddress);
        } else {
            onError(R.string.device_bluetooth_is_not_enabled_);
            return;
        }

        if (TextUtils.isEmpty(dfuAddress)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    onError(R.string.device_not_found);
                }
            });
        } else {
            // The DFU service starts 500 ms later on the main handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDfuService();
                }
            }, 500);
        }
    }

    private void startDfuService() {
        // State 5 is set first, so back stays blocked, and the failures below still fall in
        // onError's running range.
        updateState = 5;

        if (TextUtils.isEmpty(dfuAddress)) {
            onError(R.string.device_not_found);
            return;
        }
        // Upper-cases the hex letters a to f one at a time, so aa:bb:cc:dd:ee:0f becomes
        // AA:BB:CC:DD:EE:0F; Android's Bluetooth address check accepts only upper-case hex.
        if (dfuAddress.contains("a"))
            dfuAddress = dfuAddress.replaceAll("a", "A");
        if (dfuAddress.contains("b"))
            dfuAddress = dfuAddress.replaceAll("b", "B");
        if (dfuAddress.contains("c"))
            dfuAddress = dfuAddress.replaceAll("c", "C");
        if (dfuAddress.contains("d"))
            dfuAddress = dfuAddress.replaceAll("d", "D");
        if (dfuAddress.contains("e"))
            dfuAddress = dfuAddress.replaceAll("e", "E");
        if (dfuAddress.contains("f"))
            dfuAddress = dfuAddress.replaceAll("f", "F");

        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuAddress);


        // The firmware comes from a raw resource chosen by model code; only 03, 02 and 04 have
        // one, and any other model leaves 0.
        int fwFile = 0;
        switch (device.model) {
            case "03":
                fwFile = R.raw.miso_r_prod_1_2_1;
                break;
            case "02":
                fwFile = R.raw.misolite_r_2_1_0;
                break;
            case "04":
                fwFile = R.raw.nemo_r_1_0_12;
                break;
        }

        // With no resource, the fragment's timeout is cancelled and the run fails through onError.
        if (fwFile == 0) {
            Logger.d("No resource found!");
            if (firmwareFragment != null && updateState < 6)
                firmwareFragment.cancelTimeout();
            if (updateState > 0 && updateState < 6)
                onError(R.string.update_fw_general_error_msg_);
            return;
        } else {
            // Passes the raw resource with type 4 and no init file, and turns off the service's
            // own notification.
            starter.setBinOrHex(4, fwFile)
                    .setInitFile(null, null)
                    .setDisableNotification(true);
        }

        // From here on, the service reports back through DfuProgressEvent.
        starter.start(this, DfuService.class);
        Logger.e("Start Upload FW Service");
    }

    /**
     * Updates the progress percentage shown in the {@link #firmwareFragment}, or reports an error
     *
     * @param event Progress changed event
     */
    public void onEventMainThread(DfuProgressEvent event) {
        if (event != null) {
            Logger.d("onDFU progress updated progress: " + event.progress);
            // -100 is handled as a failure, but only while a run is active (states 1 to 5), so it
            // does nothing after completion or an earlier error.
            if (event.progress == -100) {
                if (firmwareFragment != null && updateState < 6)
                    firmwareFragment.cancelTimeout();
                if (updateState > 0 && updateState < 6)
                    onError(R.string.update_fw_general_error_msg_);
            } else {
                // -6 is completion. State 6 keeps back blocked until onWaitFinished sets 7 and
                // keeps a later -100 from raising an error; the fragment still receives -6.
                if (event.progress == -6)
                    updateState = 6;
                updateProgress(event.progress);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does nothing if the progress fragment is not attached.
     */
    private void showScanningMessage(int resId) {
        if (firmwareFragment == null) {
            firmwareFragment = (F_Update_Firmware) getFragmentManager().findFragmentByTag(F_Update_Firmware.class.getSimpleName());
        }
        if (firmwareFragment != null)
            firmwareFragment.setActionText(resId);
    }

    private void updateProgress(int precentage) {
        if (firmwareFragment == null) {
            firmwareFragment = (F_Update_Firmware) getFragmentManager().findFragmentByTag(F_Update_Firmware.class.getSimpleName());
        }
        if (firmwareFragment != null) {
            firmwareFragment.updateProgress(precentage);
        }
    }

    @Override
    public void onError(int resId) {
        // Shared failure path: resetting to 0 lets Next start a new run and re-enables back.
        updateState = 0;
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        progressDialog = DialogHelper.showMessageRes(this, resId);

        dfuAddress = "";
        stopService(new Intent(this, DfuService.class));
        NabuPrefs.remove(this, "IS_FIRMWARE_UPDATE_IN_PROGRESS");

        firmwareFragment = (F_Update_Firmware) getFragmentManager().findFragmentByTag(F_Update_Firmware.class.getSimpleName());
        if (firmwareFragment != null) {
            try {
                // commitAllowingStateLoss lets this run from timeouts or events that arrive after
                // the activity's state was saved.
                getFragmentManager().beginTransaction().remove(firmwareFragment).commitAllowingStateLoss();
                firmwareFragment = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Pops entryCount minus 1 entries, keeping the first; for example, the tutorial and
        // progress screen (2 entries) get one pop.
        int entryCount = getFragmentManager().getBackStackEntryCount();
        if (entryCount > 1) {
            for (int i = 1; i < entryCount; i++) {
                try {
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onWaitFinished() {
        // Reached when the progress fragment reports that the update is finished; state 7 allows
        // back and keeps onDestroy from saving the resume flag.
        updateState = 7;

        NabuPrefs.remove(this, "IS_FIRMWARE_UPDATE_IN_PROGRESS");
        firmwareFragment = (F_Update_Firmware) getFragmentManager().findFragmentByTag(F_Update_Firmware.class.getSimpleName());
        if (firmwareFragment != null) {
            getFragmentManager().beginTransaction().remove(firmwareFragment).commitAllowingStateLoss();
            firmwareFragment = null;
        }

        int entryCount = getFragmentManager().getBackStackEntryCount();
        for (int i = 1; i < entryCount; i++) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearUpdateState();

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, F_Update_Done.newInstance(fromDashboard),
                        F_Update_Done.class.getSimpleName()).commitAllowingStateLoss();
        // The manifest's firmware file name becomes the device's new software version, and the
        // selected device is then cleared.
        String version = FirmwareManifestUtils.getFirmwareFileName(this, device);
        if (device != null && !TextUtils.isEmpty(version)) {
            device.softwareVersion = version;
            deviceManager.removeSelectedDevice(this);
        }

        stopService(new Intent(this, DfuService.class));
        // SyncService is restarted here because it was stopped when the bootloader was activated.
        startService(new Intent(this, SyncService.class));

        //Cancel Notification
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 283 is the notification id, also cancelled in onDestroy.
        int requestCode = 283;
        manager.cancel(requestCode);
    }

    @Override
    public void onDone() {
        // A resumed session goes to ActivityMain. Otherwise, unless launched from device detail,
        // the guide opens with a model index: 02 gives 1, 04 gives 2, and anything else gives 0.
        if(destroyedDuringUpdate)
        {
            startActivity(new Intent(this, ActivityMain.class));
        }
        else if (!fromNotification) {
            Intent intent = new Intent(this, ActivityGuide.class);
            if (TextUtils.equals(device.model, "02"))
                intent.putExtra(PrefKeys.extraModel, 1);
            else if (TextUtils.equals(device.model, "04"))
                intent.putExtra(PrefKeys.extraModel, 2);
            else
                intent.putExtra(PrefKeys.extraModel, 0);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Puts the band into its bootloader with the write on its control characteristic (3A04, or
     * 7706 for a band with the X service UUID). The band's answer arrives as DeviceConnectionEvent
     * (activated) or DeviceAddressEvent (failed).
     */
    private void activateBootloader(WearableDevice device) {
        bleController.enterBootloader(this, device);
    }

    protected String getBootloaderAddress(String address) {
        // Expects a colon-separated address whose first 15 characters are the first five bytes.
        // The last byte is lowered by one, modulo 256: ...:10 gives 16 - 1 = 15, which is 0F, and
        // ...:00 gives -1 & 0xFF = 255, which is FF.
        String part1 = address.substring(0, 15);
        String part2;
        int part2Numeric = Integer.valueOf(address.substring(15), 16);
        part2 = String.format("%02X", (part2Numeric - 1) & 0x000000FF);
        Logger.d("booloader macaddress " + part1 + part2);
        return part1 + part2;
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps event callbacks from running during teardown.
        try {
            EventBusWrapper.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NabuPrefs.remove(this, "IS_FIRMWARE_UPDATE_IN_PROGRESS");
        // If destroyed before state 7, saves the resume flag and the entry flags, which onCreate
        // reads when relaunched with the progress extra.
        if (updateState < 7) {
            NabuPrefs.setBoolean(this, "ACTIVITY_FW_DESTROYED_DURING_UPDATE", true);
            NabuPrefs.setBoolean(this, PrefKeys.extraFromDeviceDetail, fromNotification);
            NabuPrefs.setBoolean(this, "EXTRA_FROM_DASHBOARD", fromDashboard);
        }
        int requestCode = 283;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(requestCode);
        super.onDestroy();
    }

    private void clearUpdateState() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 152 is the location screen; OK only marks location enabled, so the user taps Next again,
        // and any other result closes the activity.
        if (requestCode == 152) {
            if (resultCode == Activity.RESULT_OK)
                locationEnabled = true;
            else
                finish();
        }
    }
}
