/*
 * Shows the selected paired band's connection status, firmware and hardware versions, serial
 * number and battery level, and lets the user toggle background sync, open the firmware update
 * screen or unpair the band. onResume calls refreshUi, which loads the selected device from
 * PairingManager into the inherited currentDevice and fills the views. The onEventMainThread
 * handlers then update the same views as events arrive for that band's address. The sync switch
 * writes into the inherited nabuSettings and saves through persistSettings, guarded by
 * syncListenerEnabled.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.DisconnectionEvent;
import com.tallavik.android.nabu.controller.event.SystemInfoReadSuccessEvent;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdate;

public class ActivityDeviceDetail extends BaseSettingActivity {

    @Bind(R.id.tvStatus)
    TextView tvStatus;
    @Bind(R.id.tvVersion)
    TextView tvFWVersion;
    @Bind(R.id.tvHWVersion)
    TextView tvHWVersion;
    @Bind(R.id.tvSerialNumber)
    TextView tvSerialNumber;
    @Bind(R.id.tvBattery)
    TextView tvBatteryLevel;
    @Bind(R.id.swBGSync)
    SwitchCompat swBGSync;
    @Bind(R.id.imgWarning)
    ImageView imgWarning;
    /**
     * refreshUi sets this false while it sets the switch in code, so that change is not saved as
     * if the user had made it.
     */
    boolean syncListenerEnabled = true;

    /**
     * Opens the firmware update screen with the extraFromDeviceDetail flag set to true, so that
     * screen can tell where it was opened from.
     */
    @OnClick(R.id.rlUpdateFirmware)
    public void updateFirmware(){
        Intent intent = new Intent(this, ActivityFirmwareUpdate.class);
        intent.putExtra(PrefKeys.extraFromDeviceDetail, true);
        startActivity(intent);
    }

    @OnClick(R.id.rlUnpair)
    public void onRemoveBand() {
        // Chooses the dialog text. A device whose last sync was at least 60000 ms ago, e.g. 90 s
        // ago, gets the syncing message. A sync 30 s ago, or no device, gets the plain unpair
        // question. Both dialogs act the same on OK.
        if (currentDevice!=null && System.currentTimeMillis() - currentDevice.lastSyncDate >= 60000L)
        {
            DialogHelper.showConfirmDialog(this, "", getString(R.string.remove_device_message_during_syncing), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    // Unpairing needs a network connection; when offline, OK only shows a message
                    // and the band stays paired.
                    if (CommonUtils.isNetworkConnected(ActivityDeviceDetail.this)) {
                        unpairBand();
                    } else {
                        DialogHelper.showMessageRes(ActivityDeviceDetail.this, R.string.no_internet_connection_);
                    }
                }

                @Override
                public void onNegative() {

                }
            });
        }
        else {
            DialogHelper.showConfirmDialog(this, "", getString(R.string.do_you_want_to_unpair), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    if (CommonUtils.isNetworkConnected(ActivityDeviceDetail.this)) {
                        unpairBand();
                    } else {
                        DialogHelper.showMessageRes(ActivityDeviceDetail.this, R.string.no_internet_connection_);
                    }
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    /**
     * With no device the screen just closes. Otherwise the steps run in order: reset the band,
     * request its status if online, stop SyncService, and save the id under deviceRemovedKey. The
     * device is removed only after these steps, because they read its address and id.
     */
    private void unpairBand() {
        if (currentDevice == null) {
            finish();
        } else {
            sendReset(currentDevice.address);
            // The network is checked again because it may have dropped since the dialog's check.
            // When offline the status request is skipped, but the removal goes on.
            if (CommonUtils.isNetworkConnected(this)) {
                ServiceLocator.getInstance().getServiceProvider().getBandStatusRequest().fetchBandStatus(this, currentDevice.deviceId, null);
            }
            stopService(new Intent(this, SyncService.class));
            NabuPrefs.setString(this, PrefKeys.deviceRemovedKey, currentDevice.deviceId);
            PairingManager.getInstance().removeDevice(this, currentDevice);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_device_detail);
        // Binding must follow setContentView and come before the listener below, which uses the
        // bound swBGSync field.
        ButterKnife.bind(this);
        swBGSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores 1 for on and 0 for off. Nothing is saved while refreshUi is setting the
                // switch, or when no settings are loaded.
                if (syncListenerEnabled) {
                    if (nabuSettings != null) {
                        nabuSettings.BackgroundSync = isChecked ? 1 : 0;
                        persistSettings();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on other screens, such as a new firmware
        // version after an update.
        refreshUi();
    }

    private void refreshUi() {
        currentDevice = PairingManager.getInstance().getSelectedDevice(this);
        // With no selected device or no settings, the views keep whatever they showed before.
        if (currentDevice !=null && nabuSettings != null) {
            syncListenerEnabled = false;
            swBGSync.setChecked(nabuSettings.BackgroundSync==1);
            syncListenerEnabled = true;
            if (PairingManager.getInstance().getConnectedAddresses().contains(currentDevice.address)) {
                tvStatus.setText(getString(R.string.connected));
                // A positive mtuSize is shown as a percent, e.g. 80 as "80%", until the battery
                // read below reports back through BatteryStatusReadSuccessEvent.
                if (currentDevice.mtuSize > 0) {
                    tvBatteryLevel.setText(currentDevice.mtuSize + "%");
                }
                readBatteryLevel(currentDevice.address);
            } else {
                tvStatus.setText(getString(R.string.disconnected));
                tvBatteryLevel.setText("");
            }
            tvFWVersion.setText(currentDevice.softwareVersion);
            tvHWVersion.setText(currentDevice.hardwareVersion);
            tvSerialNumber.setText(currentDevice.serialNumber);

            if (FirmwareManifestUtils.hasFirmwareUpdate(this, currentDevice)) {
                imgWarning.setVisibility(View.VISIBLE);
            } else {
                imgWarning.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each handler ignores events for any address other than the current band's. On authentication
     * the band is marked connected and its battery is read.
     */
    public void onEventMainThread(AuthenticationSuccessEvent event) {
        if (currentDevice != null && TextUtils.equals(event.getAddress(), currentDevice.address)) {
            Logger.d("AuthSuccess: " + event.getAddress());
            tvStatus.setText(getString(R.string.connected));
            readBatteryLevel(currentDevice.address);
        }
    }

    /**
     * Disconnection blanks the battery text, as refreshUi does for a band that is not connected.
     */
    public void onEventMainThread(DisconnectionEvent event) {
        if (currentDevice != null && TextUtils.equals(event.getAddress(), currentDevice.address)) {
            Logger.d("Disconnected: " + event.getAddress());
            tvStatus.setText(getString(R.string.disconnected));
            tvBatteryLevel.setText("");
        }
    }

    /**
     * Shows the reported level with a percent sign, e.g. 64 as "64%".
     */
    public void onEventMainThread(BatteryStatusReadSuccessEvent event) {
        if (currentDevice != null && TextUtils.equals(event.getAddress(), currentDevice.address)) {
            tvBatteryLevel.setText(event.getBatteryLevel() + "%");
        }
    }

    public void onEventMainThread(SystemInfoReadSuccessEvent event) {
        Logger.d("Read System Info Success");
        if (currentDevice != null && TextUtils.equals(event.getAddress(), currentDevice.address)) {
            // A changed firmware version updates the stored type, model and versions, clears the
            // selection in PairingManager and reruns refreshUi, which reads the selected device
            // again. An unchanged version goes straight to handleSystemInfo.
            if (!TextUtils.equals(currentDevice.softwareVersion, event.getSoftwareVersion())) {
                currentDevice.type = event.getType();
                currentDevice.model = event.getModel();
                currentDevice.softwareVersion = event.getSoftwareVersion();
                currentDevice.hardwareVersion = event.getHardwareVersion();
                PairingManager.getInstance().removeSelectedDevice(this);
                refreshUi();
            }
            handleSystemInfo(currentDevice.address);
        } else {
            Logger.d("onSystemInfoSuccess: address is not matched");
        }
    }

    /**
     * Runs after the band at address reported its system info: the update warning follows the
     * firmware version now known, and the battery level is read next.
     */
    private void handleSystemInfo(String address) {
        if (FirmwareManifestUtils.hasFirmwareUpdate(this, currentDevice)) {
            imgWarning.setVisibility(View.VISIBLE);
        } else {
            imgWarning.setVisibility(View.GONE);
        }
        readBatteryLevel(address);
    }
}
