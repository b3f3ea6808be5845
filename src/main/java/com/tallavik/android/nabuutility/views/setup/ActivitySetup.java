/*
 * Runs the wearable band setup flow. It checks location, network and Bluetooth, then scans for a
 * band of the requested model and connects to it. It resets the band for pairing and sends a
 * user-entered PIN. It then reads the band's identifiers and registers the pairing with a server
 * before handing off to firmware update or the guide. The integer state field sequences the steps:
 * 0 idle, 1 scanning, 2 connecting, 3 connected and reset, 4 awaiting PIN authentication, 5
 * reading device data, 6 associating, 7 associated. Results arrive through the onEventMainThread
 * handlers, each acting only in its expected state and for the selected address, while
 * showDeviceNotFound and cancelSetup return the flow to state 0.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.ble.event.BLEScanCompletedEvent;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.db.models.Alarm;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.controller.event.DeviceAddressStatusEvent;
import com.tallavik.android.nabu.controller.event.FirmwareVersionEvent;
import com.tallavik.android.nabu.controller.event.DeviceInfoEvent;
import com.tallavik.android.nabu.controller.event.SystemInfoReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceRemovedEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationFailedEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceProfileEvent;
import com.tallavik.android.nabu.controller.event.DeviceStateEvent;
import com.tallavik.android.nabu.controller.event.SerialNumberEvent;
import com.tallavik.android.nabu.controller.event.DisconnectionEvent;
import com.tallavik.android.nabu.controller.event.KeyPacket;
import com.tallavik.android.nabu.controller.holders.CountHolder;
import com.tallavik.android.nabu.controller.holders.IntValue;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.ActivityEnableLocationAccess;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdate;
import com.tallavik.android.nabuutility.views.guide.ActivityGuide;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Fragments report user choices back through the listener interfaces, and this activity drives the
 * fragment stack in response: meet, search, not-found, and the PIN entry and wear screens. Step
 * order is enforced only by the state checks in each handler, not by the fragments.
 */
public class ActivitySetup extends BaseBLEActivity
        implements F_DeviceNotFound.DeviceNotFoundListener, F_MeetYourDevice.MeetYourDeviceListener,
        F_SearchForDevice.SearchForDeviceListener, F_SetupPinEntry.PinEnteredListener,
        F_WearYourSmartBand.WearYourSmartBandListener {
    /**
     * Kept so the Bluetooth-off handler can dismiss the restart prompt if it is still showing when
     * setup is cancelled.
     */
    AlertDialog restartDialog;
    /**
     * Holds the scan result after already-paired bands and bands of other models are filtered out.
     * Its size picks between the not-found, auto-connect and several-found paths.
     */
    List<WearableDevice> foundDevices = null;
    /**
     * Empty when no band is selected. Every device event is compared against it, so events for
     * other addresses are ignored, and cancelSetup needs it before it is cleared.
     */
    private String selectedAddress = "";
    private UUID connectUuid = WearableDevice.DEFAULT_UUID;
    /**
     * Digits from the PIN entry screen. They are joined into the stored PIN string once
     * authentication succeeds.
     */
    private int[] pinCode = null;
    /**
     * Setup step, from 0 (idle) to 7 (associated with the server). Timeout runnables re-check it,
     * so a reset to 0 turns a pending timeout into a no-op.
     */
    private int state = 0;
    /**
     * Set only after authentication succeeds and cleared by cancelSetup. It accumulates the fields
     * read from the band and gates the serial, firmware and system-info handlers.
     */
    private WearableDevice pendingDevice;
    /**
     * Shared by both 30-second timeouts. removeCallbacksAndMessages(null) clears every pending
     * runnable on it, not just one.
     */
    Handler handler = null;
    /**
     * Decremented on each failed attempt. When it reaches 0 or below, the next startScan resets it
     * to 3 and shows the restart prompt first.
     */
    int retryCount = 3;
    /**
     * Only read in this class. While false, the guarded log calls are skipped.
     */
    boolean debugEnabled = false;
    /**
     * Passed to the fragments and the guide: 2 when the requested model is "04", otherwise 0.
     */
    int mode = 0;
    /**
     * Model code the scan filter compares against each found band. It is overwritten from the
     * launch intent in onCreate.
     */
    String model = "03";
    /**
     * Stays true below API 23, where the provider check is skipped.
     */
    boolean locationEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setup);

        // Keeps the display on so the screen does not time out during the scan, connect and PIN
        // steps.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        model = getIntent().getStringExtra(PrefKeys.extraModel);

        if (TextUtils.equals(model, "04")) {
            mode = 2;
        } else {
            mode = 0;
        }
        // Periodic sync is stopped while setting up, and onDestroy schedules the alarm again.
        AppUtils.cancelSyncAlarm(this);
        stopService(new Intent(ActivitySetup.this, SyncService.class));
        handler = new Handler();
        // The meet fragment is added only on a fresh start, because on recreation the fragment
        // manager restores the existing stack itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(
                            R.id.container,
                            F_MeetYourDevice.newInstance(mode),
                            F_MeetYourDevice.class.getSimpleName())
                    .addToBackStack(F_MeetYourDevice.class.getSimpleName())
                    .commit();
        }

        // On API 23 and above, location counts as enabled when either the GPS or the network
        // provider is on. Otherwise the location access screen is opened.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            locationEnabled = isGPSEnabled || isNetworkEnabled;
        }
        if(!locationEnabled)
        {
            startLocationSettings();
        }
    }

    /**
     * Opens the location access screen with request code 152, which onActivityResult checks for.
     */
    private void startLocationSettings() {
        Intent locationSamSungIntent = new Intent(ActivitySetup.this, ActivityEnableLocationAccess.class);
        locationSamSungIntent.putExtra("EXTRA_TITLE", "Setup");
        startActivityForResult(locationSamSungIntent,
                152);
    }

    @Override
    public void onBackPressed() {
        // While a band is connected or pairing (states 2 to 6), Back asks for confirmation before
        // cancelling. Otherwise the back-stack depth decides what happens.
        if (isSetupActive()) {
            DialogHelper.showConfirmDialog(ActivitySetup.this, "", getString(R.string.cancel_setup_message_),
                    getString(R.string.ok), getString(R.string.cancel_),
                    new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            cancelSetup();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
        } else {
            // With more than two entries, the user is past the search screen, so setup is
            // cancelled rather than popping one level.
            if (getFragmentManager().getBackStackEntryCount() > 2) {
                cancelSetup();
            }else if(getFragmentManager().getBackStackEntryCount() > 1)
            {
                // Model "04" also cancels at depth two, while other models pop back to the
                // previous screen. At depth one or less the activity closes.
                if(TextUtils.equals(model,"04"))
                {
                    cancelSetup();
                }else {
                    getFragmentManager().popBackStack();
                }
            }
            else {
                finish();
            }
        }
    }

    /**
     * Entry point from the meet screen and the retry paths. The checks run in a fixed order:
     * network, then location, then Bluetooth, and the scan starts only after all three pass.
     */
    @Override
    public void onSetup() {
        if (!CommonUtils.isNetworkConnected(this)) {
            DialogHelper.showMessageRes(this, R.string.no_internet_connection_);
            return;
        }
        // The location check is repeated here because the user may have turned location off after
        // onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            locationEnabled = isGPSEnabled || isNetworkEnabled;
        }
        if(!locationEnabled)
        {
            startLocationSettings();
        }else if (!CommonUtils.isBluetoothEnabled(this)) {
            // The permission dialog's positive callback checks Bluetooth again. The scan starts
            // only if the radio really is on by then, and otherwise a message asks the user to
            // turn it on.
            DialogHelper.showPermissionRequest(ActivitySetup.this,
                    new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            if (CommonUtils.isBluetoothEnabled(ActivitySetup.this)) {
                                startSearch();
                            } else {
                                DialogHelper.showMessageRes(ActivitySetup.this,
                                        R.string.turn_on_your_bluetooth_to_setup_your_tracker);
                            }
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
        } else {
            startSearch();
        }
    }

    /**
     * Shows the search screen and starts the scan at once. Each call adds another search entry to
     * the back stack.
     */
    public void startSearch() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim,
                        R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(
                        R.id.container,
                        F_SearchForDevice.newInstance(mode),
                        F_SearchForDevice.class.getSimpleName())
                .addToBackStack(F_SearchForDevice.class.getSimpleName())
                .commit();
        startScan();
    }

    /**
     * Runs only from idle (state 0) and moves to scanning (state 1), so repeated calls while a
     * scan or connection is in progress are ignored. The scan itself is begun through the base
     * class connectDevice.
     */
    public void startScan() {
        if (state == 0) {
            state = 1;
            // Example: after three failed attempts retryCount is 0. It is reset to 3 and the
            // restart prompt is shown, and both buttons go on to the same connectDevice call.
            if (retryCount <= 0) {
                retryCount = 3;
                restartDialog = DialogHelper.showConfirmDialog(ActivitySetup.this, "",
                        getString(R.string.restart_ble_request), getString(R.string.ok),
                        getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                            @Override
                            public void onPositive() {
                                connectDevice(connectUuid);
                            }

                            @Override
                            public void onNegative() {
                                connectDevice(connectUuid);
                            }
                        });
            } else {
                super.connectDevice(connectUuid);
            }
        } else {
            if (debugEnabled)
                Logger.d("ActivitySetup: State " + state);
        }
    }

    // Step1: Scan Completed
    public void onEventMainThread(final BLEScanCompletedEvent event) {
        // The state check drops scan results that arrive when no scan was started by this screen.
        // Resetting to 0 first allows a new scan afterwards.
        if (state == 1) {
            state = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectedAddress = "";
                    foundDevices = event.getWearableDevices();
                    if (event.getWearableDevices() != null) {
                        for (Iterator<WearableDevice> iterator = foundDevices.iterator(); iterator.hasNext(); ) {
                            WearableDevice dv = iterator.next();
                            // Drops bands that are already paired and bands whose model differs
                            // from the requested one. It removes them through the iterator, so the
                            // list is safe to change during the loop.
                            if (deviceManager.getPairedAddresses(ActivitySetup.this).contains(dv.address)
                                    || !TextUtils.equals(dv.model, model)) {
                                iterator.remove();
                            }
                        }
                        // Zero matches counts as a failed attempt. Exactly one match connects
                        // automatically. Several matches show the not-found screen with the
                        // several-found flag and do not use up a retry.
                        if (foundDevices.size() == 0) {
                            Toast.makeText(ActivitySetup.this, getString(R.string.no_device_found), Toast.LENGTH_SHORT).show();
                            retryCount--;
                            showDeviceNotFound(false);
                        } else if (foundDevices.size() == 1) {
                            Toast.makeText(ActivitySetup.this, getString(R.string.one_device_found), Toast.LENGTH_SHORT).show();
                            selectedAddress = foundDevices.get(0).address;
                            F_SearchForDevice searchForDeviceFragment = (F_SearchForDevice) getFragmentManager().findFragmentByTag(F_SearchForDevice.class.getSimpleName());
                            if (searchForDeviceFragment != null && !TextUtils.isEmpty(selectedAddress)) {
                                searchForDeviceFragment.showConnecting();
                                if (debugEnabled)
                                    Logger.e("ActivitySetup: onScanCompleted, Try to Connect to " + selectedAddress);
                                // State 2 must be set before pairing starts, so that the
                                // connection events and the timeout below recognise the attempt.
                                state = 2;
                                pairDevice(selectedAddress, connectUuid);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (debugEnabled)
                                            Logger.d("ActivitySetup: Connect Timeout!");
                                        // The timeout fires 30 seconds later but acts only if
                                        // still in state 2. A successful connection moves the
                                        // state on and also clears the handler.
                                        if (state == 2) {
                                            retryCount--;
                                            showDeviceNotFound(false);
                                        }
                                    }
                                }, 30000);
                            } else {
                                Logger.d("ActivitySetup: Either fragment or device mac address is null");
                                retryCount--;
                                showDeviceNotFound(false);
                            }
                        } else {
                            Toast.makeText(ActivitySetup.this, foundDevices.size() + getString(R.string.devices_found), Toast.LENGTH_SHORT).show();
                            showDeviceNotFound(true);
                        }
                    } else {
                        Toast.makeText(ActivitySetup.this, getString(R.string.no_device_found), Toast.LENGTH_SHORT).show();
                        retryCount--;
                        showDeviceNotFound(false);
                    }
                }
            });
        }
    }

    public void onEventMainThread(DeviceStateEvent event) {
        // Connection confirmed for the selected band: the pending connect timeout is cancelled
        // before the state advances to 3.
        if (state == 2) {
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                handler.removeCallbacksAndMessages(null);
                if (debugEnabled)
                    Logger.e("ActivitySetup: OnDeviceConnectionSuccess ", event.getAddress());
                state = 3;
                // Once the connection is confirmed, the band is reset for pairing and the device is
                // shown as found.
                sendReset(selectedAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        F_SearchForDevice searchForDeviceFragment = (F_SearchForDevice) getFragmentManager().findFragmentByTag(F_SearchForDevice.class.getSimpleName());
                        if (searchForDeviceFragment != null) {
                            searchForDeviceFragment.showFound();
                        }
                    }
                });
            } else {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onDeviceConnectionSuccess: address is not matched");
            }
        }
    }

    /**
     * In state 2, a DeviceProfileEvent for the selected band is handled as a failed connection and
     * shows the not-found screen. The state is reset there.
     */
    public void onEventMainThread(DeviceProfileEvent event) {
        if (state == 2) {
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onDeviceConnectionFail");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDeviceNotFound(false);
                    }
                });
            } else {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onDeviceConnectionFail: address is not matched");
            }
        }
    }

    /**
     * In state 3, after the reset has been sent, this event for the selected band pops the current
     * screen and shows the not-found screen.
     */
    public void onEventMainThread(DeviceAddressStatusEvent event) {
        if (state == 3) {
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().popBackStack();
                        showDeviceNotFound(false);
                    }
                });

            } else {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onPinCodeRequestFail: address is not matched");
            }
        }
    }


    /**
     * Common failure exit. Setting state to 0 invalidates any pending timeout and lets startScan
     * run again. isMore selects the several-devices variant of the screen.
     */
    private void showDeviceNotFound(boolean isMore) {
        state = 0;
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(
                        R.id.container,
                        F_DeviceNotFound.newInstance(isMore),
                        F_DeviceNotFound.class.getSimpleName())
                .addToBackStack(F_DeviceNotFound.class.getSimpleName())
                .commit();
    }

    /**
     * Moves to state 4 and sends the PIN. A 30-second timeout counts a failed attempt if no
     * authentication result arrives first. A wrong PIN leaves the state at 4, so the same timeout
     * keeps running while the user retries.
     */
    @Override
    public void onPinEntered(int[] code) {
        pinCode = code;
        state = 4;
        super.sendPin(selectedAddress, code);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == 4) {
                    if (debugEnabled)
                        Logger.d("ActivitySetup: Authentication time out");
                    retryCount--;
                    showDeviceNotFound(false);
                }
            }
        }, 30000);

    }

    public void onEventMainThread(AuthenticationSuccessEvent event) {
        if (state == 4) {
            // Only a success for the selected band while in state 4 is accepted. It clears the
            // authentication timeout and creates pendingDevice, which unlocks the data handlers
            // below.
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacksAndMessages(null);
                        if (debugEnabled)
                            Logger.d("ActivitySetup: onAuth success!");
                        pendingDevice = new WearableDevice();
                        pendingDevice.address = selectedAddress;
                        if (pinCode != null) {
                            // Reads the first four entries, so pinCode must hold at least four
                            // digits. Example: {1, 2, 3, 4} gives "1234".
                            pendingDevice.pinCode = String.valueOf(pinCode[0]) + String.valueOf(pinCode[1]) + String.valueOf(pinCode[2]) + String.valueOf(pinCode[3]);
                            state = 5;
                            // The address is marked as pending before the serial number request
                            // starts the chain of data reads that ends in associateDevice.
                            PairingManager.getInstance().getPendingAddresses().add(selectedAddress);
                            requestSerialNumber(selectedAddress);
                            F_SetupPinEntry pinEntryFragment = (F_SetupPinEntry) getFragmentManager().findFragmentByTag(F_SetupPinEntry.class.getSimpleName());
                            if (pinEntryFragment != null) {
                                pinEntryFragment.showSyncing();
                            }
                        } else {
                            // Without a stored PIN, pairing cannot be recorded, so the user is
                            // told setup failed. Dismissing the message cancels and restarts from
                            // onSetup.
                            Logger.e("ActivitySetup: Pin code is null");
                            DialogHelper.showMessageWithListener(ActivitySetup.this, R.string.setup_device_is_failed_, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    cancelSetup();
                                    onSetup();
                                }
                            });
                        }
                    }
                });
            } else {
                Logger.d("ActivitySetup: onAuthSuccess: address is not matched");
            }
        }
    }

    public void onEventMainThread(AuthenticationFailedEvent event) {
        // A failed authentication keeps state 4 and the running timeout and only asks the PIN
        // screen to show the invalid-PIN message, so the user can enter another PIN.
        if (state == 4) {
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        F_SetupPinEntry pinEntryFragment = (F_SetupPinEntry) getFragmentManager().findFragmentByTag(F_SetupPinEntry.class.getSimpleName());
                        if (pinEntryFragment != null) {
                            pinEntryFragment.showInvalidPin();
                        }
                    }
                });
            } else {
                Logger.d("ActivitySetup: onAuthFailed: address is not matched");
            }
        }
    }

    /**
     * These data handlers are gated on pendingDevice instead of state. pendingDevice is set only
     * after authentication succeeds and is cleared by cancelSetup. Each handler stores its fields
     * and starts the next request: serial number leads to requestFirmwareVersion, firmware version to
     * requestSystemInfo, and system info to association.
     */
    public void onEventMainThread(SerialNumberEvent event) {
        if (TextUtils.equals(event.getAddress(), selectedAddress) && pendingDevice != null) {
            pendingDevice.deviceId = event.getSerialNumber();
            super.requestFirmwareVersion(selectedAddress);
        } else {
            if (debugEnabled)
                Logger.d("ActivitySetup: On DeviceIDReadSuccess: address is not matched");
        }
    }

    /**
     * Second link of the read chain: the value from this event is stored and the system info
     * request follows.
     */
    public void onEventMainThread(FirmwareVersionEvent event) {
        if (TextUtils.equals(event.getAddress(), selectedAddress) && pendingDevice != null) {
            pendingDevice.serialNumber = event.getVersion();
            super.requestSystemInfo(selectedAddress);
        } else {
            if (debugEnabled)
                Logger.d("ActivitySetup: On DeviceIDReadSuccess: address is not matched");
        }
    }

    public void onEventMainThread(SystemInfoReadSuccessEvent event) {
        // Last link of the read chain: it stores type, model and versions, then hands over to
        // server association.
        if (TextUtils.equals(event.getAddress(), selectedAddress) && pendingDevice != null) {
            pendingDevice.type = event.getType();
            pendingDevice.model = event.getModel();
            pendingDevice.softwareVersion = event.getSoftwareVersion();
            pendingDevice.hardwareVersion = event.getHardwareVersion();
            associateDevice();
        } else {
            if (debugEnabled)
                Logger.d("ActivitySetup: onSystemInfoSuccess: address is not matched");
        }
    }

    /**
     * Unlike the other handlers, this one checks only the address, not the state, and shows the
     * not-found screen whenever the address matches.
     */
    public void onEventMainThread(DeviceInfoEvent event) {
        if (debugEnabled)
            Logger.d("ActivitySetup: System info read failed!");
        if (TextUtils.equals(event.getAddress(), selectedAddress)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDeviceNotFound(false);
                }
            });
        }
    }




    /**
     * Sets state 6 before the network call, so the pause, Back and disconnect paths treat a
     * pending server request as active setup. Without a network connection, setup is cancelled at
     * once.
     */
    private void associateDevice() {
        if (debugEnabled)
            Logger.e("ActivitySetup: Start device associate: " + pendingDevice.toString());
        state = 6;

        if (CommonUtils.isNetworkConnected(this)) {
            serviceProvider.getBandPairingRequest().pairBand(this, pendingDevice.deviceId, pendingDevice.model, pendingDevice.pinCode, pendingDevice.address, pendingDevice.serialNumber,
                    pendingDevice.hardwareVersion, pendingDevice.softwareVersion, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // A false result shows a failure message and cancels the setup.
                            if (result) {
                                if (debugEnabled)
                                    Logger.d("ActivitySetup: Band Association Successful");
                                // A previously paired device is dissociated and removed before the new one is stored
                                if (deviceManager.getPairedAddresses(ActivitySetup.this).size() > 0) {
                                    // The band status request is passed the currently selected key
                                    // before that device is removed, because after removal the key
                                    // can no longer be looked up.
                                    serviceProvider.getBandStatusRequest().fetchBandStatus(ActivitySetup.this, deviceManager.getSelectedKey(ActivitySetup.this), null);
                                    deviceManager.removeDevice(ActivitySetup.this, deviceManager.getSelectedDevice(ActivitySetup.this));
                                }
                                // The new band becomes the selected device before its settings are
                                // saved under its device ID.
                                deviceManager.selectDevice(ActivitySetup.this, pendingDevice);
                                NabuSettings settings = new NabuSettings();
                                settings.DeviceID = pendingDevice.deviceId;
                                settings.Model = pendingDevice.model;
                                settings.SerialNumber = pendingDevice.serialNumber;
                                UserDataV7 userDataV7 = PairingManager.getInstance().getUserData(ActivitySetup.this);
                                if(userDataV7 != null)
                                {
                                    if(userDataV7.GetHeightFitnessUnit() != null)
                                    {
                                        // DisplayUnit is 1 when the user's height unit is imperial
                                        // and 0 otherwise. It stays at its default when there is
                                        // no user data or no height unit.
                                        settings.DisplayUnit = userDataV7.GetHeightFitnessUnit() == FitnessUnit.Imperial ? 1 : 0;
                                    }
                                }
                                // Model "04" bands get three alarms, indexes 0 to 2 at hours 8, 9
                                // and 10, all with status 0, plus the default menu.
                                if (TextUtils.equals(pendingDevice.model, "04")) {
                                    Alarm alarm1 = new Alarm();
                                    alarm1.Index = 0;
                                    alarm1.Hour = 8;
                                    alarm1.Status = 0;
                                    settings.Alarms.List.add(alarm1);
                                    Alarm alarm2 = new Alarm();
                                    alarm2.Index = 1;
                                    alarm2.Hour = 9;
                                    alarm2.Status = 0;
                                    settings.Alarms.List.add(alarm2);
                                    Alarm alarm3 = new Alarm();
                                    alarm3.Index = 2;
                                    alarm3.Hour = 10;
                                    alarm3.Status = 0;
                                    settings.Alarms.List.add(alarm3);
                                    settings.getMenu().setDefaultMenu(true);
                                }
                                NabuSettingsManager settingsManager = NabuSettingsManager.getInstance();
                                // Settings are saved locally before the upload, which is keyed by
                                // the same device ID.
                                settingsManager.saveSettings(ActivitySetup.this, pendingDevice.deviceId, settings, true);
                                settingsManager.uploadSettings(ActivitySetup.this, pendingDevice.deviceId);
                                // State 7 lies outside isSetupActive, so the finish() in
                                // checkFirmwareUpdate and any later pause no longer cancel the
                                // setup.
                                state = 7;
                                checkFirmwareUpdate();
                            } else {
                                onError(String.valueOf(result));
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (debugEnabled)
                                Logger.e("ActivitySetup: Band Assocaiteion failed: " + message);
                            // Dismissing the failure message cancels the partial setup and starts
                            // over from onSetup with its network, location and Bluetooth checks.
                            DialogHelper.showMessageWithListener(ActivitySetup.this, R.string.syncing_is_failed_try_again_, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    cancelSetup();
                                    onSetup();
                                }
                            });
                        }
                    });
        } else {
            cancelSetup();
            DialogHelper.showMessageRes(
                    ActivitySetup.this, R.string.enable_network_connection_to_setup_your_tracker);
        }
    }

    public void onEventMainThread(DeviceRemovedEvent event) {
        // A removal of the selected band during the data-read step (state 5) abandons setup and
        // shows the not-found screen.
        if (state == 5) {
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onTaskFailed: status " + state);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().popBackStack();
                        showDeviceNotFound(false);
                    }
                });
            } else {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onTaskFailed: address is not matched");
            }
        }
    }

    public void onEventMainThread(DisconnectionEvent event) {
        // A disconnect of the selected band in states 2 to 5 is a failure. Once association has
        // started (state 6), disconnects are ignored here.
        if (state >= 2 && state < 6) {
            if (TextUtils.equals(event.getAddress(), selectedAddress)) {
                if (debugEnabled)
                    Logger.d("ActivitySetup:onDeviceDisconnect " + selectedAddress);

                // The pending mark is removed at once, while the screen change is posted to the UI
                // thread.
                PairingManager.getInstance().getPendingAddresses().remove(event.getAddress());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        F_SetupPinEntry pinEntryFragment = (F_SetupPinEntry) getFragmentManager().findFragmentByTag(F_SetupPinEntry.class.getSimpleName());
                        // The PIN screen is popped only if it exists, so the not-found screen
                        // replaces it rather than stacking on top of it.
                        if (pinEntryFragment != null) {
                            getFragmentManager().popBackStack();
                        }

                        showDeviceNotFound(false);
                    }
                });
            } else {
                if (debugEnabled)
                    Logger.d("ActivitySetup: onDeviceDisconnect: address is not matched");
            }
        }
    }

    public void onEventMainThread(IntValue event) {
        // Only the value 13 is acted on: the restart prompt is dismissed, setup is cancelled and a
        // Bluetooth message is shown.
        if (event.getValue() == 13) {
            if (restartDialog != null && restartDialog.isShowing()) {
                restartDialog.dismiss();
            }
            cancelSetup();
            DialogHelper.showMessageRes(this, R.string.turn_on_your_bluetooth_to_setup_your_tracker);
        }
    }

    public void onEventMainThread(CountHolder event) {
        // A count of zero aborts only while setup is active (states 2 to 6) and is reported as a
        // network problem.
        if (event.getCount() == 0 && isSetupActive()) {
            cancelSetup();
            DialogHelper.showMessageRes(ActivitySetup.this, R.string.enable_network_connection_to_setup_your_tracker);
        }
    }

    /**
     * Runs after a successful association. It finishes this activity on either branch, opening
     * firmware update when the manifest lists one for the band, and otherwise the guide with the
     * current mode.
     */
    public void checkFirmwareUpdate() {
        if (debugEnabled)
            Logger.e("ActivitySetup: onCheckSoftwareUpdate! =========== Succes");
        if (pendingDevice != null) {
            if (FirmwareManifestUtils.hasFirmwareUpdate(ActivitySetup.this, pendingDevice)) {
                startActivity(new Intent(ActivitySetup.this, ActivityFirmwareUpdate.class));
                finish();
            } else {
                Intent guideActivityIntent = new Intent(ActivitySetup.this, ActivityGuide.class);
                guideActivityIntent.putExtra(PrefKeys.extraModel, mode);
                startActivity(guideActivityIntent);
                finish();
            }
        }
    }

    public void onEventMainThread(final KeyPacket event) {
        // In states 2 to 5 this event only shows a Bluetooth error message. It does not change
        // state or cancel setup.
        if (state >= 2 && state <= 5)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(ActivitySetup.this, getString(R.string.general_bluetooth_error));
                }
            });
    }

    /**
     * Resets the flow to idle and clears pendingDevice, then cancels both timeouts, drops the
     * connection and unwinds the back stack. After this call, no pending handler or timeout will
     * act.
     */
    private void cancelSetup() {
        if (debugEnabled)
            Logger.d("ActivitySetup: Cancel Setup: status: " + state);
        state = 0;
        pendingDevice = null;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // disconnectDevice and removing the pending address both need the address, so they must run
        // before it is cleared.
        super.disconnectDevice(selectedAddress);
        PairingManager.getInstance().getPendingAddresses().remove(selectedAddress);
        selectedAddress = "";
        // Pops count minus 2 entries, measured before any pop runs because popBackStack is
        // asynchronous. Example: 4 entries pops 2 and leaves 2. For model "04" the count is raised
        // by one, so 4 entries pops 3 and leaves 1.
        int count = getFragmentManager().getBackStackEntryCount();
        if(TextUtils.equals(model,"04")){
            count++;
        }
        for (int i = 1; i < count - 1; i++) {
            // If a pop throws, the activity finishes and the loop stops instead of trying more
            // pops.
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
                finish();
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while connected or pairing aborts the setup, so no half-paired band
        // is left behind.
        if (isSetupActive()) {
            cancelSetup();
        }
    }

    /**
     * Retry from the not-found screen: the old attempt is torn down first, then the full set of
     * checks runs again.
     */
    @Override
    public void onTryAgain() {
        cancelSetup();
        onSetup();
    }

    /**
     * States 2 to 6 mean a band is connected or being paired. Scanning (state 1) and a finished
     * association (state 7) do not count.
     */
    private boolean isSetupActive() {
        return state >= 2 && state <= 6;
    }

    @Override
    protected void onDestroy() {
        // Restores the periodic sync that onCreate cancelled.
        AppUtils.scheduleSyncAlarm(this);
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 152 is the location access screen. If the user does not confirm, the
        // activity closes, because the scan is never started while location is off.
        if (requestCode == 152) {
            if (resultCode == RESULT_OK) {
                locationEnabled = true;
            } else {
                finish();
            }
        }
    }
}
