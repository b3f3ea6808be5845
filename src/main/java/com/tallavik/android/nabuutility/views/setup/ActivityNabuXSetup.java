/*
 * Pairs a new wearable band through a step-by-step state machine held in setupState, which is
 * advanced by event-bus callbacks from the BLE and controller layers. A scan result is filtered
 * down to one unpaired model "02" device. That device is connected, optionally sent through a
 * migration activity, asked for its pin and authenticated with it, then read for serial number,
 * firmware version and system info. The collected WearableDevice is registered with the server and
 * stored locally with default settings, and the screen moves on to a firmware update or the guide.
 * One Handler carries every timeout, and each callback checks setupState and the device address so
 * late or foreign events are dropped. Failures reset the state to 0 and show the device-not-found
 * fragment.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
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
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.event.BLEScanCompletedEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationFailedEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceAddressStatusEvent;
import com.tallavik.android.nabu.controller.event.DeviceDataEvent;
import com.tallavik.android.nabu.controller.event.DeviceInfoEvent;
import com.tallavik.android.nabu.controller.event.DeviceProfileEvent;
import com.tallavik.android.nabu.controller.event.DeviceRemovedEvent;
import com.tallavik.android.nabu.controller.event.DeviceStateEvent;
import com.tallavik.android.nabu.controller.event.DisconnectionEvent;
import com.tallavik.android.nabu.controller.event.FirmwareVersionEvent;
import com.tallavik.android.nabu.controller.event.KeyPacket;
import com.tallavik.android.nabu.controller.event.SerialNumberEvent;
import com.tallavik.android.nabu.controller.event.SystemInfoReadSuccessEvent;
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
import com.tallavik.android.nabuutility.views.nabux_migration.ActivityNabuXMigration;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The setup fragments call back into this activity through the implemented listener interfaces,
 * for example onSetup to start and onTryAgain to retry.
 */
public class ActivityNabuXSetup extends BaseBLEActivity implements F_DeviceNotFound.DeviceNotFoundListener,
        F_MeetYourDevice.MeetYourDeviceListener,
        F_NabuX_Charge_1.ChargeListener,
        F_SearchForNabuX.SearchForNabuXListener {

    /**
     * Scan results after filtering; only read inside the scan-completed handler.
     */
    List<WearableDevice> foundDevices = null;
    /**
     * Device record built up during setup. It is created on authentication success, filled by the
     * serial, firmware and system-info handlers, and cleared by cancelSetup; those handlers do
     * nothing while it is null.
     */
    private WearableDevice pendingDevice;
    /**
     * Address of the band being set up; empty means none. Device events are compared against it,
     * so events from other bands are ignored.
     */
    private String deviceAddress = "";
    /**
     * UUID passed to pairDevice on the normal path and after a successful migration.
     */
    private UUID serviceUuid = WearableDevice.DEFAULT_UUID;
    /**
     * Pin values read from the band; the first four are joined into the stored pin string on
     * authentication success.
     */
    private int[] pinCode = null;
    /**
     * Step number handed to F_MeetYourDevice.newInstance when the first fragment is created.
     */
    private int startStep = 1;
    /**
     * Setup progress: 0 idle, 1 waiting for scan results, 2 connecting, 3 waiting for the pin, 4
     * authenticating, 5 reading device info, 6 registering with the server, 7 finished. States 2
     * to 6 count as in progress for back handling, onPause and the count event.
     */
    private int setupState = 0;
    /**
     * True while the found band advertised SERVICE_UUID and must go through
     * ActivityNabuXMigration; it also stops onPause from cancelling setup while that activity is
     * in front.
     */
    boolean migrating = false;
    /**
     * Kept so the bluetooth-off handler can dismiss the restart prompt if it is still showing.
     */
    AlertDialog restartDialog;
    /**
     * Single handler for all setup timeouts; removeCallbacksAndMessages(null) on it cancels every
     * pending timeout at once.
     */
    Handler handler = null;
    /**
     * Failures left before the next retry asks for a bluetooth restart. It is decremented on scan
     * misses, timeouts and auth failures, and reset to 3 once it has dropped to 0.
     */
    int retryCount = 3;
    /**
     * Gates most of the Logger.d output for the setup steps; some log calls ignore it.
     */
    boolean debugLog = false;
    /**
     * Result of the last location-provider check; it stays true on versions where no check is
     * made.
     */
    boolean locationEnabled = true;


    /**
     * Keeps the screen on and stops background syncing for the whole setup; onDestroy reschedules
     * the alarm. The first fragment is added only on a fresh start, because after recreation the
     * fragment manager restores the back stack itself.
     */
    @Override
    protected void onCreate(Bundle connectController) {
        super.onCreate(connectController);
        setContentView(R.layout.a_setup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.cancelSyncAlarm(this);
        stopService(new Intent(this, SyncService.class));

        handler = new Handler();

        if (connectController == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, F_MeetYourDevice.newInstance(startStep), F_MeetYourDevice.class.getSimpleName())
                    .addToBackStack(F_MeetYourDevice.class.getSimpleName())
                    .commit();
        }

        //Check whether location access is enabled
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // On Android 6.0 and later, location counts as enabled when either the GPS or the
            // network provider is on; otherwise the user is sent to enable it.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            locationEnabled = gps_enabled || network_enabled;
        }

        if (!locationEnabled) {
            requestLocationAccess();
        }
    }

    /**
     * Opens the location-access screen with request code 152. onActivityResult finishes this
     * activity unless that screen returns RESULT_OK.
     */
    private void requestLocationAccess() {
        Intent intent = new Intent(this, ActivityEnableLocationAccess.class);
        intent.putExtra("EXTRA_TITLE", "Setup");
        startActivityForResult(intent, 152);
    }

    /**
     * While states 2 to 6 run, back asks before cancelling. Otherwise, with more than two
     * back-stack entries it cancels setup, which pops down to two; with two it pops one; with one
     * it finishes. For example, MeetYourDevice plus SearchForNabuX (two entries) just returns to
     * MeetYourDevice.
     */
    @Override
    public void onBackPressed() {
        if (isSetupInProgress()) {
            DialogHelper.showConfirmDialog(this, "", getString(R.string.cancel_setup_message_x), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    cancelSetup();
                }

                @Override
                public void onNegative() {

                }
            });
        } else if (getFragmentManager().getBackStackEntryCount() > 2)
            cancelSetup();
        else if (getFragmentManager().getBackStackEntryCount() > 1)
            getFragmentManager().popBackStack();
        else
            finish();
    }

    /**
     * Checks run in order: network, then location, then bluetooth, and the search starts only when
     * all pass. Location is read again here because it may have changed since onCreate.
     */
    @Override
    public void onSetup() {
        if (CommonUtils.isNetworkConnected(this)) {
            //Check whether location access is enabled
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                locationEnabled = gps_enabled || network_enabled;
            }

            if (!locationEnabled) {
                requestLocationAccess();
            } else if (!CommonUtils.isBluetoothEnabled(this)) {
                DialogHelper.showPermissionRequest(this, new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Bluetooth is checked again after the dialog, since the user may not have
                        // turned it on.
                        if (CommonUtils.isBluetoothEnabled(ActivityNabuXSetup.this)) {
                            showSearchForNabuX();
                        } else {
                            DialogHelper.showMessageRes(ActivityNabuXSetup.this, R.string.turn_on_your_bluetooth_to_setup_your_nabu_x);
                        }
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            } else {
                showSearchForNabuX();
            }
        } else {
            DialogHelper.showMessageRes(this, R.string.no_internet_connection_);
        }
    }

    /**
     * Pushes the search fragment and immediately starts a connection attempt.
     */
    public void showSearchForNabuX() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim, R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, new F_SearchForNabuX(), F_SearchForNabuX.class.getSimpleName())
                .addToBackStack(F_SearchForNabuX.class.getSimpleName())
                .commit();
        retryConnection();
    }

    /**
     * Only starts from state 0, so repeated calls while a scan is pending are logged and ignored.
     * Once retryCount has reached 0 (for example after three failures starting from 3), it is
     * reset to 3 and a restart-bluetooth prompt is shown first. Either answer proceeds with
     * connectDevice.
     */
    public void retryConnection() {
        if (setupState == 0) {
            setupState = 1;

            if (retryCount <= 0) {
                retryCount = 3;
                restartDialog = DialogHelper.showConfirmDialog(this, "", getString(R.string.restart_ble_request), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        connectDevice(WearableDevice.SERVICE_UUID);
                    }

                    @Override
                    public void onNegative() {
                        connectDevice(WearableDevice.SERVICE_UUID);
                    }
                });
            } else {
                super.connectDevice(WearableDevice.SERVICE_UUID);
            }
        } else {
            Logger.d("State: " + setupState);
        }
    }

    /**
     * Acts only in state 1 and returns to state 0 before choosing. Devices already paired on this
     * phone, or with a model other than "02", are dropped. No device counts a failure, and several
     * devices show the multi form of not-found without counting one. Exactly one device is paired:
     * via the migration path if it advertises SERVICE_UUID, via the normal path if it advertises
     * DEFAULT_UUID, and otherwise it is reported as not found.
     */
    public void onEventMainThread(final BLEScanCompletedEvent event) {
        if (setupState == 1) {
            setupState = 0;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    deviceAddress = "";
                    foundDevices = event.getWearableDevices();
                    if (event.getWearableDevices() != null) {
                        // keep only new devices of model "02"
                        Iterator<WearableDevice> iter = foundDevices.iterator();
                        while (iter.hasNext()) {
                            WearableDevice obj = iter.next();
                            if (deviceManager.getPairedAddresses(ActivityNabuXSetup.this).contains(obj.address) || !TextUtils.equals(obj.model, "02")) {
                                iter.remove();
                            }
                        }

                        if (foundDevices.size() == 0) {
                            Toast.makeText(ActivityNabuXSetup.this, getString(R.string.no_device_found), Toast.LENGTH_SHORT).show();
                            retryCount--;
                            showDeviceNotFound(false);
                        } else if (foundDevices.size() == 1) {
                            Toast.makeText(ActivityNabuXSetup.this, getString(R.string.one_device_found), Toast.LENGTH_SHORT).show();
                            deviceAddress = foundDevices.get(0).address;

                            // A band advertising SERVICE_UUID is paired with that UUID and, once
                            // connected, handed to ActivityNabuXMigration before the pin steps.
                            if (TextUtils.equals(foundDevices.get(0).uuidString, WearableDevice.SERVICE_UUID.toString())) {
                                migrating = true;
                                setupState = 2;
                                pairDevice(deviceAddress, WearableDevice.SERVICE_UUID);

                                if (debugLog) {
                                    Logger.d("NabuXSetup: Connecting " + deviceAddress);
                                }

                                // Connection timeout: if the state is still 2 after 30 seconds, a
                                // failure is counted and not-found is shown. A matching connection
                                // event clears this through removeCallbacksAndMessages.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (debugLog) {
                                            Logger.d("NabuXSetup: Connect Timeout!");
                                        }

                                        if (setupState == 2) {
                                            retryCount--;
                                            showDeviceNotFound(false);
                                        }
                                    }
                                }, 30 * 1000);

                                F_SearchForNabuX fragment = (F_SearchForNabuX) getFragmentManager().findFragmentByTag(F_SearchForNabuX.class.getSimpleName());
                                if (fragment != null && !TextUtils.isEmpty(deviceAddress))
                                    fragment.showConnecting();

                            } else if (TextUtils.equals(foundDevices.get(0).uuidString, WearableDevice.DEFAULT_UUID.toString())) {
                                // Normal path: pairs with serviceUuid and uses the same 30-second
                                // timeout as the migration path.
                                setupState = 2;
                                if (debugLog)
                                    Logger.d("NabuXSetup:  Connecting " + deviceAddress);
                                pairDevice(deviceAddress, serviceUuid);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (debugLog) {
                                            Logger.d("NabuXSetup: Connect Timeout!");
                                        }

                                        if (setupState == 2) {
                                            retryCount--;
                                            showDeviceNotFound(false);
                                        }
                                    }
                                }, 30 * 1000);


                                F_SearchForNabuX fragment = (F_SearchForNabuX) getFragmentManager().findFragmentByTag(F_SearchForNabuX.class.getSimpleName());
                                if (fragment != null && !TextUtils.isEmpty(deviceAddress))
                                    fragment.showConnecting();

                            } else {
                                showDeviceNotFound(false);
                            }
                        } else {
                            // Several candidates are never auto-selected; retryCount is left
                            // unchanged in this case.
                            Toast.makeText(ActivityNabuXSetup.this, foundDevices.size() + getString(R.string.devices_found), Toast.LENGTH_SHORT).show();
                            showDeviceNotFound(true);
                        }
                    } else {
                        Toast.makeText(ActivityNabuXSetup.this, getString(R.string.no_device_found), Toast.LENGTH_SHORT).show();
                        retryCount--;
                        showDeviceNotFound(false);
                    }
                }
            });
        }
    }

    /**
     * In state 2, a state event for the current address is taken as a successful connection and
     * cancels the connect timeout. A migrating band goes to the migration screen with request code
     * 123. Otherwise the state moves to 3, the pin is requested, pin indications are enabled and
     * the user is told to tap the band.
     */
    public void onEventMainThread(DeviceStateEvent deviceStateChanged) {
        if (setupState == 2 && TextUtils.equals(deviceStateChanged.getAddress(), deviceAddress)) {
            handler.removeCallbacksAndMessages(null);

            if (debugLog) {
                Logger.d("NabuXSetup: OnDeviceConnectionSuccess ", deviceStateChanged.getAddress());
            }
            if (migrating) {
                Intent intent = new Intent(ActivityNabuXSetup.this, ActivityNabuXMigration.class);
                intent.putExtra("EXTRA_ADDRESS", deviceAddress);
                startActivityForResult(intent, 123);
            } else {
                if (debugLog) {
                    Logger.d("NabuXSetup: Requesting Pin ...");
                }
                setupState = 3;
                bleController.requestPin(this, deviceAddress);
                listenForPin(deviceAddress);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        F_SearchForNabuX fragment = (F_SearchForNabuX) getFragmentManager().findFragmentByTag(F_SearchForNabuX.class.getSimpleName());
                        if (fragment != null) {
                            fragment.showTapBand();
                        }
                    }
                });

                // If no pin has arrived after 60 seconds (state still 3), the pending operation
                // for the address is cancelled via cancelPending; the state itself is not reset
                // here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (setupState == 3) {
                            if (debugLog)
                                Logger.d("NabuXSetup: Reading pin ...");
                            cancelPending(deviceAddress);
                        }
                    }
                }, 1000 * 60);
            }
        }
    }

    /**
     * In state 2, this event for the current address is treated as a failed connection, as its log
     * text says, and counts one failure.
     */
    public void onEventMainThread(DeviceProfileEvent address) {

        if (setupState == 2) {
            if (TextUtils.equals(address.getAddress(), deviceAddress)) {
                if (debugLog) {
                    Logger.d("NabuXSetup: onDeviceConnectionFail");
                }

                this.runOnUiThread(new Runnable() {
                    public void run() {
                        retryCount--;
                        showDeviceNotFound(false);
                    }
                });

            } else {
                if (debugLog) {
                    Logger.d("NabuXSetup: onDeviceConnectionFail: address is not matched");
                }
            }
        }
    }

    /**
     * Request 123 is handled only while migrating is set. A successful migration clears migrating
     * and repeats the connect step in state 2 with serviceUuid and a fresh 30-second timeout, so
     * the next connection takes the pin path. A failed migration or an empty address cancels
     * setup. Request 152 comes from the location screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (migrating && requestCode == 123) {

            if (debugLog){
                Logger.d("NabuXSetup: Migration result: " + ((resultCode == Activity.RESULT_OK) ?
                        "Success" : "Failed"));
            }
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(deviceAddress)) {
                migrating = false;
                if (debugLog)
                    Logger.d("NabuXSetup: Connecting .. " + deviceAddress);
                setupState = 2;
                pairDevice(deviceAddress, serviceUuid);

                F_SearchForNabuX fragment = (F_SearchForNabuX) getFragmentManager().findFragmentByTag(F_SearchForNabuX.class.getSimpleName());
                if (fragment != null && !TextUtils.isEmpty(deviceAddress)) {
                    fragment.showConnecting();
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (debugLog) {
                            Logger.d("NabuXSetup: Connect Timeout!");
                        }

                        if (setupState == 2) {
                            retryCount--;
                            showDeviceNotFound(false);
                        }
                    }
                }, 30 * 1000);
            } else {
                cancelSetup();
            }
        } else if (requestCode == 152) {
            if (resultCode == Activity.RESULT_OK) {
                locationEnabled = true;
            } else {
                finish();
            }
        } else {
            if (debugLog) Logger.d("NabuXSetup: Migrating is false");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In state 3, this event for the current address means the pin request failed: the top
     * fragment is popped before not-found is pushed, and no failure is counted.
     */
    public void onEventMainThread(DeviceAddressStatusEvent deviceStatus) {
        if (setupState == 3) {
            if (debugLog) {
                Logger.d("NabuXSetup: Pin request failed!");
            }
            if (TextUtils.equals(deviceStatus.getAddress(), deviceAddress))
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        getFragmentManager().popBackStack();
                        showDeviceNotFound(false);
                    }
                });
        }
    }

    /**
     * Failure paths end here. The state is reset to 0 so retryConnection can start again.
     * commitAllowingStateLoss is used because callers include delayed timeouts and bus events that
     * may arrive after the activity has saved its state.
     */
    private void showDeviceNotFound(boolean multi) {
        setupState = 0;
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.f_enter_anim, R.anim.f_exit_anim)
                .replace(R.id.container, F_DeviceNotFound.newInstance(multi), F_DeviceNotFound.class.getSimpleName())
                .addToBackStack(F_DeviceNotFound.class.getSimpleName())
                .commitAllowingStateLoss();
    }


    /**
     * Turns on indications from 3A03, where the band sends its pin (a -63 packet that arrives as
     * DeviceDataEvent) once the user taps it.
     */
    private void listenForPin(String address) {
        bleController.startMusicControl(this, address);
    }

    /**
     * Pin packet handler; it is not state-gated, and only the address and non-null values are
     * checked. It cancels all pending timeouts, including the 60-second pin timeout. Pin values
     * that sum to 0, such as {0,0,0,0}, are treated as no pin and show not-found; any other pin is
     * sent for authentication.
     */
    public void onEventMainThread(final DeviceDataEvent event) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (event != null && event.getValues() != null && event.getAddress().equals(deviceAddress)) {

                    handler.removeCallbacksAndMessages(null);

                    pinCode = event.getValues();
                    if (debugLog)
                        Logger.d("NabuXSetup: Pin code read success");

                    int holder = 0;
                    for (int num : pinCode) {
                        holder += num;
                    }
                    if (holder == 0) {
                        if (debugLog)
                            Logger.d("NabuXSetup: Pin code is zero");
                        showDeviceNotFound(false);
                    } else {
                        if (debugLog)
                            Logger.d("NabuXSetup: Authenticating...");
                        authenticate(pinCode);
                    }
                }
            }
        });
    }

    /**
     * Moves to state 4 and sends the pin. If no authentication result clears the handler within 30
     * seconds, a failure is counted and not-found is shown.
     */
    public void authenticate(int[] pin) {
        setupState = 4;
        super.sendPin(deviceAddress, pin);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (setupState == 4) {
                    if(debugLog)
                        Logger.d("NabuXSetup: Authentication time out");

                    retryCount--;
                    showDeviceNotFound(false);
                }
            }
        }, 1000 * 30);
    }


    /**
     * In state 4, success for the current address cancels the auth timeout and creates
     * pendingDevice. The pin string joins the first four values, so {1,2,3,4} gives "1234". The
     * address is then added to the pending addresses, and the serial-number read starts the info
     * chain in state 5.
     */
    public void onEventMainThread(final AuthenticationSuccessEvent authEvent) {
        if (setupState == 4) {
            if (TextUtils.equals(authEvent.getAddress(), deviceAddress)) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        handler.removeCallbacksAndMessages(null);
                        if (debugLog)
                            Logger.d("NabuXSetup: onAuth success!");
                        pendingDevice = new WearableDevice();
                        pendingDevice.address = deviceAddress;

                        if (pinCode != null) {
                            pendingDevice.pinCode = String.valueOf(pinCode[0]) + String.valueOf(pinCode[1]) +
                                    String.valueOf(pinCode[2]) + String.valueOf(pinCode[3]);
                            setupState = 5;
                            PairingManager.getInstance().getPendingAddresses().add(authEvent.getAddress());
                            requestSerialNumber(deviceAddress);

                            F_SearchForNabuX fragment = (F_SearchForNabuX) getFragmentManager().findFragmentByTag(F_SearchForNabuX.class.getSimpleName());
                            if (fragment != null)
                                fragment.showSyncing();
                        } else {
                            // Without a pin the device can't be recorded. Dismissing the message
                            // cancels setup and restarts it from the network check.
                            Logger.e("Pin code is null");
                            DialogHelper.showMessageWithListener(ActivityNabuXSetup.this, R.string.setup_device_is_failed_, new DialogInterface.OnClickListener() {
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
                Logger.d("onAuthSuccess: address is not matched");
            }
        }
    }


    /**
     * In state 4, a failure for the current address counts a failure and shows not-found.
     */
    public void onEventMainThread(AuthenticationFailedEvent authEvent) {
        if (setupState == 4) {
            if (debugLog) {
                Logger.d("NabuXSetup: Auth failed!");
            }

            if (TextUtils.equals(authEvent.getAddress(), deviceAddress)) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        retryCount--;
                        showDeviceNotFound(false);
                    }
                });
            } else {
                Logger.d("onAuthFailed: address is not matched");
            }
        }
    }

    /**
     * First link of the info chain: the serial number is stored as deviceId, then the firmware
     * version is requested. This handler is not state-gated; it relies on pendingDevice, which
     * exists only from authentication success until cancelSetup.
     */
    public void onEventMainThread(SerialNumberEvent serialNumber) {
        if (TextUtils.equals(serialNumber.getAddress(), deviceAddress) && pendingDevice != null) {
            if (debugLog) {
                Logger.d("NabuXSetup: DeviceId: " + serialNumber.getSerialNumber());
            }
            pendingDevice.deviceId = serialNumber.getSerialNumber();

            super.requestFirmwareVersion(deviceAddress);
        } else {
            if (debugLog) {
                Logger.d("On DeviceIDReadSuccess: address is not matched");
            }
        }
    }

    /**
     * Second link: the version from this event is stored in pendingDevice.serialNumber, which is
     * later sent to the server and saved as the settings' SerialNumber. System info is requested
     * next.
     */
    public void onEventMainThread(FirmwareVersionEvent data) {
        if (TextUtils.equals(data.getAddress(), deviceAddress) && pendingDevice != null) {
            pendingDevice.serialNumber = data.getVersion();
            if (debugLog) {
                Logger.d("NabuXSetup: Serial number: " + data.getVersion());
            }
            super.requestSystemInfo(deviceAddress);
        } else {
            Logger.d("On DeviceIDReadSuccess: address is not matched");
        }
    }

    /**
     * Last link: copies type, model and both versions into pendingDevice, then registers it.
     */
    public void onEventMainThread(final SystemInfoReadSuccessEvent evt) {
        if (TextUtils.equals(evt.getAddress(), deviceAddress)  && pendingDevice != null) {
            if (debugLog) {
                Logger.d("NabuXSetup: Type: " + evt.getType() + " \n Model: "
                + evt.getModel() + " \n Firmware: " + evt.getSoftwareVersion()
                + " \n Hardware: " + evt.getHardwareVersion());
            }
            pendingDevice.type = evt.getType();
            pendingDevice.model = evt.getModel();
            pendingDevice.softwareVersion = evt.getSoftwareVersion();
            pendingDevice.hardwareVersion = evt.getHardwareVersion();

            associateDevice();

        } else {
            Logger.d("onSystemInfoSuccess: address is not matched");
        }
    }

    /**
     * Treated as a system-info read failure, per its log. It is not state-gated, so any such event
     * for the current address shows not-found.
     */
    public void onEventMainThread(DeviceInfoEvent deviceInfoEvent) {
        if(debugLog){
            Logger.d("NabuXSetup: System info read failed!");
        }
        if (TextUtils.equals(deviceInfoEvent.getAddress(), deviceAddress)) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    showDeviceNotFound(false);
                }
            });
        }
    }

    /**
     * State 6: sends the collected fields with the server's band pairing request. Without a
     * network, setup is cancelled and the user is asked for a connection.
     */
    private void associateDevice() {
        if (debugLog) {
            Logger.d("NabuXSetup: Associating " + pendingDevice.toString());
        }
        setupState = 6;
        if (CommonUtils.isNetworkConnected(ActivityNabuXSetup.this)) {
            serviceProvider.getBandPairingRequest().pairBand(ActivityNabuXSetup.this, pendingDevice.deviceId, pendingDevice.model, pendingDevice.pinCode, pendingDevice.address, pendingDevice.serialNumber, pendingDevice.hardwareVersion, pendingDevice.softwareVersion, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    // A false result is routed to onError, so both a refusal and a server error
                    // show the retry message.
                    if (success) {
                        if (debugLog)
                            Logger.d("NabuXSetup: Association success");

                        // delete all devices from server if in local.
                        if (deviceManager.getPairedAddresses(ActivityNabuXSetup.this).size() > 0) {
                            for (String deviceId : deviceManager.getDeviceIds(ActivityNabuXSetup.this))
                                serviceProvider.getBandStatusRequest().fetchBandStatus(ActivityNabuXSetup.this, deviceId, null);
                            deviceManager.removeDevices(ActivityNabuXSetup.this, deviceManager.getPairedDevices(ActivityNabuXSetup.this));
                        }

                        // save new device as default device in local
                        deviceManager.selectDevice(ActivityNabuXSetup.this, pendingDevice);

                        // assign default user settings to the new nabu x
                        NabuSettings settings = new NabuSettings();
                        settings.DeviceID = pendingDevice.deviceId;
                        settings.Model = pendingDevice.model;
                        settings.SerialNumber = pendingDevice.serialNumber;

                        // DisplayUnit becomes 1 when the user's height unit is Imperial and 0 for
                        // any other unit. It is left unset when no user or unit is known.
                        UserDataV7 user = PairingManager.getInstance().getUserData(ActivityNabuXSetup.this);
                        // assign unit type to user setting
                        if (user != null && user.GetHeightFitnessUnit() != null) {
                            settings.DisplayUnit = user.GetHeightFitnessUnit() == FitnessUnit.Imperial ? 1 : 0;
                        }
                        // The settings are saved locally under the new device id before they are
                        // uploaded.
                        NabuSettingsManager.getInstance().saveSettings(ActivityNabuXSetup.this, pendingDevice.deviceId, settings, true);
                        NabuSettingsManager.getInstance().uploadSettings(ActivityNabuXSetup.this, pendingDevice.deviceId);

                        setupState = 7;
                        openNextScreen();
                    } else {
                        onError(String.valueOf(success));
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    if (debugLog)
                        Logger.d("NabuXSetup:  Assocaiteion failed: " + errorMessage);
                    // Dismissing the message cancels this attempt and restarts from onSetup.
                    DialogHelper.showMessageWithListener(ActivityNabuXSetup.this, R.string.syncing_is_failed_try_again_, new DialogInterface.OnClickListener() {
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
            DialogHelper.showMessageRes(ActivityNabuXSetup.this, R.string.enable_network_connection_to_setup_your_tracker);
        }
    }

    /**
     * In state 5, this event for the current address aborts the info chain: the top fragment is
     * popped and not-found is shown.
     */
    public void onEventMainThread(DeviceRemovedEvent deviceStatus) {
        if (setupState == 5) {
            if (TextUtils.equals(deviceStatus.getAddress(), deviceAddress)) {

                if (debugLog)
                    Logger.d("NabuXSetup: onTaskFailed: status " + setupState);

                this.runOnUiThread(new Runnable() {
                    public void run() {
                        getFragmentManager().popBackStack();
                        showDeviceNotFound(false);
                    }
                });

            } else {
                if (debugLog)
                    Logger.d("NabuXSetup: onTaskFailed: address is not matched");
            }
        }
    }

    /**
     * A disconnect of the current band during states 2 to 5 removes it from the pending addresses
     * and shows not-found. From state 6 on, the server step is left to finish.
     */
    public void onEventMainThread(DisconnectionEvent deviceStatus) {
        if (setupState >= 2 && setupState < 6) {
            if (TextUtils.equals(deviceStatus.getAddress(), deviceAddress)) {
                if (debugLog) {
                    Logger.d("NabuXSetup: onDeviceDisconnect " + deviceAddress);
                }

                PairingManager.getInstance().getPendingAddresses().remove(deviceStatus.getAddress());

                this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDeviceNotFound(false);
                    }
                });
            } else {
                if (debugLog)
                    Logger.d("NabuXSetup: onDeviceDisconnect: address is not matched");
            }
        }
    }

    /**
     * Bluetooth turning off at any point dismisses the restart prompt if it is showing and cancels
     * setup.
     */
    public void onEventMainThread(IntValue response) {
        // if bluetooth is turning off
        if (response.getValue() == BluetoothAdapter.STATE_TURNING_OFF) {
            if (restartDialog != null && restartDialog.isShowing()) {
                restartDialog.dismiss();
            }

            cancelSetup();
            DialogHelper.showMessageRes(ActivityNabuXSetup.this, R.string.turn_on_your_bluetooth_to_setup_your_tracker);
        }
    }

    /**
     * A count of zero while states 2 to 6 run cancels setup and shows the network-connection
     * message.
     */
    public void onEventMainThread(CountHolder countHolder) {
        if (countHolder.getCount() == 0 && isSetupInProgress()) {
            cancelSetup();
            DialogHelper.showMessageRes(ActivityNabuXSetup.this, R.string.enable_network_connection_to_setup_your_tracker);
        }
    }

    /**
     * Runs after registration. It starts the firmware update when FirmwareManifestUtils reports
     * one for pendingDevice, and otherwise the guide with model extra 1; either way this activity
     * finishes. Nothing happens if pendingDevice is null.
     */
    public void openNextScreen() {
        if (debugLog)
            Logger.d("NabuXSetup: onCheckSoftwareUpdate! =========== Succes");

        if (pendingDevice != null) {
            if (FirmwareManifestUtils.hasFirmwareUpdate(this, pendingDevice)) {
                startActivity(new Intent(ActivityNabuXSetup.this, ActivityFirmwareUpdate.class));
                finish();
            } else {
               Intent intent =  new Intent(ActivityNabuXSetup.this, ActivityGuide.class);
                intent.putExtra(PrefKeys.extraModel, 1);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * During states 2 to 5, a key packet shows a general bluetooth error message without changing
     * the setup state.
     */
    public void onEventMainThread(KeyPacket keyPacket) {

        if (setupState >= 2 && setupState <= 5)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(ActivityNabuXSetup.this, getString(R.string.general_bluetooth_error));
                }
            });
    }

    /**
     * Resets to state 0 and clears pendingDevice, all timeouts, the connection and the pending
     * address. deviceAddress is emptied last because the disconnect and the removal still need it.
     * The loop pops count minus 2 entries, so 4 entries pop 2 and at most two remain. The count is
     * read once because popBackStack is queued rather than run at once.
     */
    private void cancelSetup() {
        if (debugLog)
            Logger.d("NabuXSetup: Cancel Setup: status: " + setupState);
        setupState = 0;
        pendingDevice = null;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.disconnectDevice(deviceAddress);
        PairingManager.getInstance().getPendingAddresses().remove(deviceAddress);
        deviceAddress = "";

        int backStackCount = getFragmentManager().getBackStackEntryCount();
        for (int i = 1; i < backStackCount -1; i++) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception ex) {
                finish();
                ex.printStackTrace();
                break;
            }
        }
    }

    /**
     * Leaving the screen mid-setup cancels it, except while migrating, because launching
     * ActivityNabuXMigration pauses this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isSetupInProgress() && !migrating)
            cancelSetup();
    }

    /**
     * Retry from the not-found fragment: a full cancel, then onSetup runs its checks and restarts
     * the search.
     */
    @Override
    public void onTryAgain() {
        cancelSetup();
        onSetup();
    }

    /**
     * State 7 is excluded, so the finish after openNextScreen does not trigger cancellation in
     * onPause.
     */
    private boolean isSetupInProgress() {
        return setupState >= 2 && setupState <= 6;
    }

    /**
     * Restores the sync alarm that onCreate cancelled.
     */
    @Override
    protected void onDestroy() {
        AppUtils.scheduleSyncAlarm(this);
        super.onDestroy();
    }
}
