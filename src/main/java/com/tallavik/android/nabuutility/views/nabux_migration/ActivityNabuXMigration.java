/*
 * Runs a band migration as a series of stages: the info screen confirms, the activity requests a
 * battery reading, sends the band into its bootloader, derives the bootloader address, uploads
 * bundled firmware through the DFU service, then requests server-side data migration and ends on a
 * restart screen. Fragments call back through the listener interfaces implemented here, and DFU
 * events flow from dfuProgressListener into the firmware fragment. The shared migrationStep field
 * orders the stages and gates back presses, timeouts, errors and repeat starts. The progress
 * listener is registered only between onResume and onPause.
 */
package com.tallavik.android.nabuutility.views.nabux_migration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.models.MigrateStatus;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.services.MigrationDfuService;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.dfu.internal.scanner.BootloaderScannerFactory;

public class ActivityNabuXMigration extends BaseBLEActivity implements F_Migrate_Data.DataListener,
        F_Migrate_Firmware.FirmwareListener,
        F_Migrate_Info.InfoListener,
        F_Restart_BT.NextListener{

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Describes the band being migrated. Its address comes from EXTRA_ADDRESS and is used for the
     * battery check, the bootloader command, the disconnect and the bootloader address.
     */
    private WearableDevice migrationConfig;
    private Uri firmwareUri;
    /**
     * Created in onCreate on the main thread. The battery timeout, the bootloader wait and the
     * upload delay are all posted here.
     */
    private Handler handler = null;
    /**
     * Bootloader address the firmware is uploaded to; it is set during scanning and cleared on
     * abort.
     */
    private String dfuAddress = "";
    /**
     * Cached firmware fragment, looked up by tag while null and reset to null when that fragment
     * is removed.
     */
    private F_Migrate_Firmware firmwareFragment = null;
    private boolean migrationStarted = false;
    /**
     * Progress marker shared by every callback: 0 idle, 2 waiting for battery, 3 bootloader
     * command sent, 4 upload started, 5 DFU completed, 6 upload handled. Back presses, timeouts,
     * error handling and repeat starts all test it.
     */
    private int migrationStep = 0;
    /**
     * Shown while the data-migration request is in flight and dismissed in both callback paths.
     */
    ProgressDialog progressDialog;


    //showing content view
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_firmware_update);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        migrationStep = 0;
        String address = "";
        // The address extra is required; without it the activity finishes as cancelled.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_ADDRESS")) {
            address = getIntent().getStringExtra("EXTRA_ADDRESS");
        }
        else {
            Logger.e("Address is null!");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // The fixed type and model and the blank software version form the target description
        // passed to the firmware lookup below.
        migrationConfig = new WearableDevice(WearableDevice.SERVICE_UUID);
        migrationConfig.address = address;
        migrationConfig.type = "01";
        migrationConfig.model = "02";
        migrationConfig.softwareVersion = "";

        // Runs only on a fresh start. After recreation the fragment manager restores the existing
        // back stack, so adding the info screen again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, F_Migrate_Info.newInstance(), F_Migrate_Info.class.getSimpleName())
                    .addToBackStack(F_Migrate_Info.class.getSimpleName())
                    .commit();
        }

        // A missing firmware file cancels the flow with a toast.
        firmwareUri = FirmwareManifestUtils.getFirmwareFileUri(this, migrationConfig);
        if (firmwareUri == null) {
            Logger.e("No FW File founded!");
            Toast.makeText(this, getString(R.string.no_firmware_found), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        handler = new Handler();
        // SyncService is stopped before any Bluetooth work begins.
        stopService(new Intent(this, SyncService.class));

        if (bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

    }

    //add Back button pressed showing dialog
    @Override
    public void onBackPressed() {
        // Back is ignored entirely while migrationStep is 2 to 5, so the user cannot leave
        // mid-upload. Otherwise back pops one screen, or on the last screen asks for confirmation
        // before cancelling.
        if (migrationStep <= 1 || migrationStep >= 6) {
            int count = getFragmentManager().getBackStackEntryCount();
            if (count > 1) {
                try {
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DialogHelper.showConfirmDialog(this, "", getString(R.string.update_firmware_needs_to_be_done),
                        getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                            @Override public void onPositive() {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }

                            @Override public void onNegative() {

                            }
                        });
            }
        }
    }


    //Forwards DFU service progress to the firmware fragment
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        // Each callback maps a library event to a progress code for the fragment; only completion
        // and error also change the flow.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            updateUploadProgress(DfuBaseService.PROGRESS_CONNECTING);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            updateUploadProgress(DfuBaseService.PROGRESS_STARTING);
        }


        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed,
                                      final int currentPart, final int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            updateUploadProgress(percent);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            updateUploadProgress(DfuBaseService.PROGRESS_ABORTED);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            updateUploadProgress(DfuBaseService.PROGRESS_VALIDATING);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            // Step 5 is set first. The PROGRESS_COMPLETED update then makes the fragment call
            // onUploadComplete, which moves the step to 6.
            migrationStep = 5;
            updateUploadProgress(DfuBaseService.PROGRESS_COMPLETED);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
            updateUploadProgress(DfuBaseService.PROGRESS_DISCONNECTING);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            super.onError(deviceAddress, error, errorType, message);
            // Errors abort only while migrationStep is 1 to 4. Once abortMigration has reset it to
            // 0, or after completion, errors are ignored.
            if (migrationStep > 0 && migrationStep < 5) {
                Toast.makeText(ActivityNabuXMigration.this, R.string.update_fw_general_error_msg_, Toast.LENGTH_LONG).show();
                abortWithFailure();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so DFU events that arrive while the activity is paused do
        // not reach the fragment.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    @Override
    public void onMigrationConfirmed() {
        // Rejects repeat confirmations, for example a second tap while the battery read is
        // pending.
        if (migrationStarted || migrationStep > 0) return;

        migrationStep = 2;

        //show progress, read battery status to check if the device is connected and the battery is enough
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, new F_Migrate_Firmware(), F_Migrate_Firmware.class.getSimpleName())
                .addToBackStack(F_Migrate_Firmware.class.getSimpleName()).commit();
        readBatteryLevel(migrationConfig.address);

        //time out for battery read.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires only if no matching battery event moved the step on. A low-battery abort
                // resets the step to 0, which also disarms this timeout.
                if (migrationStep == 2) {
                    Toast.makeText(ActivityNabuXMigration.this, R.string.migration_failed, Toast.LENGTH_SHORT).show();
                    Logger.d("Battery read time out, might the band is disconnected.");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }, 15000);
    }

    /**
     * Handles the battery reading that answers readBatteryLevel. It is ignored unless the flow is
     * waiting at step 2 and the address matches the band.
     */
    public void onEventMainThread(final BatteryStatusReadSuccessEvent event) {

        if (migrationStep != 2) return;
        if (TextUtils.equals(event.getAddress(), migrationConfig.address)) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // The level must be strictly above 50; a reading of exactly 50 aborts with the
                    // battery message.
                    if (event.getBatteryLevel() > 50) {
                        enterBootloader(migrationConfig); // bootloader command: BleCommandSender.enterBootloader
                        migrationStep = 3;
                        // 20 seconds after the bootloader command, the normal connection is
                        // dropped and scanForDevice runs on the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disconnectDevice(migrationConfig.address);
                                scanForDevice();
                            }
                        }, 20000);
                        showStatusMessage(R.string.scanning_);
                    } else {
                        abortMigration(R.string.migration_battey_requirement_);
                    }
                }
            });

        } else {
            Logger.d("onBatteryRead: device address is not matched");
        }
    }

    /**
     * Resolves the bootloader address, then schedules the upload. A disabled adapter or an empty
     * address aborts back to the info screen.
     */
    private void scanForDevice() {
        if (CommonUtils.isBluetoothEnabled(this)) {
            showStatusMessage(R.string.scanning_);
            dfuAddress = BootloaderScannerFactory.getScanner().searchFor(migrationConfig.address);
            dfuAddress = buildBootloaderAddress(migrationConfig.address);
            Logger.d("scaning finished, DFU address is " + dfuAddress);
            if (TextUtils.isEmpty(dfuAddress)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        abortMigration(R.string.device_not_found);
                    }
                });
            } else {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        startFirmwareUpload();
                    }
                }, 500);
            }
        }
        else {
            abortMigration(R.string.device_bluetooth_is_not_enabled_);
        }
    }

    /**
     * Step 4 arms the error handler. The initiator targets the bootloader address with the bundled
     * raw resource as the application image, no init file and no notification. MigrationDfuService
     * performs the transfer and reports through dfuProgressListener.
     */
    private void startFirmwareUpload() {
        migrationStep = 4;
        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuAddress);
        starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, R.raw.misolite_r_2_1_0).
                setInitFile(null, null).
                setDisableNotification(true);
        starter.start(this, MigrationDfuService.class);
        Logger.e("Start Upload FW Service");
    }

    private void showStatusMessage(int messageStringId) {
        // Finds the firmware fragment by tag when none is cached; while that fragment is absent,
        // the message is dropped.
        firmwareFragment = firmwareFragment == null ? (F_Migrate_Firmware) getFragmentManager().findFragmentByTag(F_Migrate_Firmware.class.getSimpleName()) : firmwareFragment;
        if (firmwareFragment != null) {
            firmwareFragment.setActionText(messageStringId);
        }
    }

    private void updateUploadProgress(int progress) {
        // Uses the same cached lookup; progress that arrives after the fragment was removed is
        // discarded.
        firmwareFragment = firmwareFragment == null ? (F_Migrate_Firmware) getFragmentManager().findFragmentByTag(F_Migrate_Firmware.class.getSimpleName()) : firmwareFragment;
        if (firmwareFragment != null) {
            firmwareFragment.updateProgress(progress);
        }
    }

    /**
     * Returns to the info screen and makes the flow restartable. Step 0 lets onMigrationConfirmed
     * run again and disarms both the battery timeout and the DFU error handler.
     */
    private void abortMigration(int messageStringId) {
        migrationStep = 0;
        DialogHelper.showMessageRes(this, messageStringId);
        dfuAddress = "";
        stopService(new Intent(this, MigrationDfuService.class));
        firmwareFragment = (F_Migrate_Firmware) getFragmentManager().findFragmentByTag(F_Migrate_Firmware.class.getSimpleName());
        if (firmwareFragment != null) {
            try {
            // commitAllowingStateLoss lets the removal go through even when it is called from a
            // delayed callback after the activity has saved its state.
            getFragmentManager().beginTransaction().remove(firmwareFragment).commitAllowingStateLoss();
            firmwareFragment = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int backCount = getFragmentManager().getBackStackEntryCount();
        // Pops backCount minus one entries and leaves only the bottom entry. With two entries
        // (info, firmware), one pop leaves the info screen.
        for (int i = 1; i < backCount; i++) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUploadComplete() {
        // Step 6 re-enables back presses and makes later DFU errors ignored.
        migrationStep = 6;
        stopService(new Intent(this, MigrationDfuService.class));
        firmwareFragment = (F_Migrate_Firmware) getFragmentManager().findFragmentByTag(F_Migrate_Firmware.class.getSimpleName());
        if (firmwareFragment != null) {
            getFragmentManager().beginTransaction().remove(firmwareFragment).commitAllowingStateLoss();
            firmwareFragment = null;
        }
        int backCount = getFragmentManager().getBackStackEntryCount();
        for (int i = 1; i < backCount; i++) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The data screen replaces the container without a back-stack entry, so back cannot return
        // to the firmware screen.
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, new F_Migrate_Data(), F_Migrate_Data.class.getSimpleName()).commitAllowingStateLoss();
    }

    @Override
    public void startDataMigration() {

        // Every path ends by showing F_Restart_BT. With no network, or when the request fails,
        // CACHED_DATA_MIGRATION is stored as true.
        if (CommonUtils.isNetworkConnected(this)) {
            progressDialog = ProgressDialog.show(ActivityNabuXMigration.this, null, getString(R.string.request_migrating_), true);

            ServiceLocator.getInstance()
                    .getServiceProvider()
                    .getMigrateRequester()
                    .migrateNabux(this, new Callback<MigrateStatus>() {
                        @Override
                        public void onSuccess(MigrateStatus result) {
                            if (result != null) {
                                Logger.d("Data migration successful: " + result.status + "(" + result.code + ")");
                                // Code 9004 stores a time 1800000 ms ahead under
                                // DOWNLOAD_MIGRATED_DATA: a response at t ms stores t + 1800000.
                                // Any other code only shows a toast, and a null result skips both.
                                if (result.code == 9004) {
                                    NabuPrefs.setLong(ActivityNabuXMigration.this,
                                            "DOWNLOAD_MIGRATED_DATA",
                                            System.currentTimeMillis() + 1800000L); //half hour later
                                } else {
                                    Toast.makeText(ActivityNabuXMigration.this, "There is no Data to migrate.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // commitAllowingStateLoss is used because the response can arrive
                            // after the activity has saved its state.
                            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                                    .replace(R.id.container, new F_Restart_BT(), F_Restart_BT.class.getSimpleName())
                                    .commitAllowingStateLoss();
                        }

                        @Override public void onError(String message) {
                            Logger.d("Data migration failed" + message);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            NabuPrefs.setBoolean(ActivityNabuXMigration.this, "CACHED_DATA_MIGRATION", true);

                            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                                    .replace(R.id.container, new F_Restart_BT(), F_Restart_BT.class.getSimpleName())
                                    .commitAllowingStateLoss();
                        }

                    });
        } else {
            NabuPrefs.setBoolean(ActivityNabuXMigration.this, "CACHED_DATA_MIGRATION", true);
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                    .replace(R.id.container, new F_Restart_BT(), F_Restart_BT.class.getSimpleName())
                    .commitAllowingStateLoss();
        }


    }

    // Bootloader address: same prefix, last byte decremented by one
    protected String buildBootloaderAddress(String deviceAddress) {
        // Expects the 17-character colon form. The first 15 characters are kept and the final hex
        // byte is decremented modulo 256, so 12:34:56:78:9A:0C becomes 12:34:56:78:9A:0B, and a
        // last byte of 00 wraps to FF without touching the byte before it. A shorter string throws
        // StringIndexOutOfBoundsException, and a non-hex tail throws NumberFormatException.
        String  bleAddr = deviceAddress.substring(0, 15);
        String  dfuAddress = String.format("%02X", Integer.valueOf(Integer.valueOf(deviceAddress.substring(15), 16) - 1 & 255));
        Logger.d("booloader macaddress " + bleAddr + dfuAddress);
        return bleAddr + dfuAddress;
    }

    /**
     * Called from the restart screen; this is the only path that reports RESULT_OK.
     */
    @Override
    public void proceed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void clearState() {
    }

    /**
     * Used when the DFU service reports an error mid-upload. It stops the service and ends the
     * activity as cancelled instead of returning to the info screen.
     */
    private void abortWithFailure() {
        stopService(new Intent(this, MigrationDfuService.class));
        clearState();
        setResult(RESULT_CANCELED);
        finish();
    }

}
