/*
 * Keeps the watch's time flags, the stored settings and the switches in step in both directions.
 * onResume reloads the selected device and its settings and picks the world-time city. When the
 * device's address is in the pending list, it also asks the watch for its flags and world time.
 * The event handlers write what the watch reports into nabuSettings and the switches, while the
 * switch handlers persist a change and send every flag with setWatchFlags. ignoreChanges is shared
 * by both paths so that switch updates made by code are not sent back to the watch.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.City;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.event.GattConnectionStateChangedEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceTimeZoneInfo;
import com.tallavik.android.nabu.controller.event.StatusFlagsEvent;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

import java.util.List;

/**
 * Watch time settings for the selected device: automatic time sync, chime and world-time city.
 * Each switch change is persisted and then sent with setWatchFlags.
 */
public class ActivityWatchSettings extends BaseSettingActivity {


    @Bind(R.id.rlSetWatchManually) RelativeLayout rlSetWatchManually;
    @Bind(R.id.vDisableWorldTime) View vDisableWorldTime;
    @Bind(R.id.vDisableSetWatchManually) View vDisableSetWatchManually;
    @Bind(R.id.tvWorldTimeStatus) TextView tvWorldTimeStatus;
    @Bind(R.id.swWatchTime) SwitchCompat swWatchTime;
    @Bind(R.id.swChime) SwitchCompat swChime;
    @Bind(R.id.rlError) RelativeLayout rlError;
    @Bind(R.id.vDisable) View vDisable;
    @Bind(R.id.tvErrorMessage) TextView tvErrorMessage;
    @Bind(R.id.imgError) ImageView imgError;
    @Bind(R.id.pgBar) ProgressBar pgBar;

    /**
     * Shown while flag and world-time replies are awaited; the StatusFlagsEvent handler or a timed
     * fallback dismisses it.
     */
    ProgressDialog progressDialog;
    City worldCity;
    /**
     * True lets the switch handlers persist and send. It is false only while the code itself calls
     * setChecked, because the listeners fire for those calls too.
     */
    boolean ignoreChanges = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_watch_settings);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // nabuSettings must already be loaded here; the switches are set from it with
        // ignoreChanges false, so this initial setChecked sends nothing.
        ignoreChanges = false;
        swWatchTime.setChecked(nabuSettings.AutomaticTimeSync == 1);
        swChime.setChecked(nabuSettings.WatchChime == 1);
        // The two overlays are set opposite each other: with automatic sync on, the manual-set
        // overlay shows and the world-time overlay is gone, and the reverse when off. Each place
        // that changes swWatchTime repeats this pairing.
        if (swWatchTime.isChecked()) {
            vDisableSetWatchManually.setVisibility(View.VISIBLE);
            vDisableWorldTime.setVisibility(View.GONE);
        } else {
            vDisableSetWatchManually.setVisibility(View.GONE);
            vDisableWorldTime.setVisibility(View.VISIBLE);
        }
        ignoreChanges = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Back cancels the dialog, but a touch outside it does not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        pgBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @OnCheckedChanged(R.id.swWatchTime)
    public void onWatchTimeCheckChange(boolean checked) {
        // Skipped while the code sets the switch itself, so a value just received from the watch
        // is not written back.
        if (ignoreChanges) {
            nabuSettings.AutomaticTimeSync = checked ? 1 : 0;
            persistSettings();
            if (checked) {
                // Turning automatic sync on stops the alarm before setWatchFlags sends the new flags.
                stopAlarm(currentDevice.address);
                vDisableSetWatchManually.setVisibility(View.VISIBLE);
                vDisableWorldTime.setVisibility(View.GONE);
            } else {
                vDisableSetWatchManually.setVisibility(View.GONE);
                vDisableWorldTime.setVisibility(View.VISIBLE);
            }
            String macAddress = currentDevice.address;
            int dateFlag = CommonUtils.getDateOrderFlag(this);
            // With sync on, the 24-hour flag comes from the phone. With sync off it comes from the
            // stored format: WatchTimeFormat 1 gives 0, and any other value gives 1.
            int timeFlag = checked ? CommonUtils.get24HourFlag(this) : (nabuSettings.WatchTimeFormat != 1) ? 1 : 0;
            setWatchFlags(macAddress, checked, dateFlag, timeFlag, swChime.isChecked());
        }
    }

    @OnCheckedChanged(R.id.swChime)
    public void onChimeClicked(boolean checked) {
        if (ignoreChanges) {
            nabuSettings.WatchChime = checked ? 1 : 0;
            persistSettings();
            String macAddress = currentDevice.address;
            // The whole flag set is rebuilt from the current switches and settings, so a chime
            // change resends time sync too; the timeFlag expression matches the one in the
            // time-sync handler.
            boolean isOn = swWatchTime.isChecked();
            int dateFlag = CommonUtils.getDateOrderFlag(this);
            int timeFlag = swWatchTime.isChecked() ? CommonUtils.get24HourFlag(this) : (nabuSettings.WatchTimeFormat == 1) ? 0 : 1;
            setWatchFlags(macAddress, isOn, dateFlag, timeFlag, checked);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device and settings are reloaded on every resume, so values changed while this screen
        // was paused are picked up.
        currentDevice = PairingManager.getInstance().getSelectedDevice(this);
        if (currentDevice != null) {
            nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
            if (nabuSettings == null) {
                DialogHelper.showMessageWithListener(this, R.string.nabu_setting_not_found, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            } else {
                City city = nabuSettings.getCity();

                // A missing city, or one without a time zone id, is replaced by a fixed default
                // city with offset +08:00, which is saved so later resumes find it.
                if (city == null || TextUtils.isEmpty(city.timeZoneID)) {

                    //don't have a timezone yet
                    worldCity = new City();
                    worldCity.cityName = "Singapore";
                    worldCity.countryISO = "SG";
                    worldCity.countryName = "Singapore";
                    worldCity.timezoneOffset = "+08:00";
                    worldCity.timeZoneID = "Asia/Singapore";

                    if (worldCity != null) {
                        tvWorldTimeStatus.setText(String.format("%s (%s)", worldCity.cityName, worldCity.timezoneOffset));
                        saveCity(worldCity);
                    }
                } else {
                    worldCity = city;
                    if (worldCity != null) {
                        tvWorldTimeStatus.setText(String.format("%s (%s)", worldCity.cityName, DateTimeUtils.getTimeZoneOffset(worldCity)));
                    }
                }

                // Queries go out only when the device's address is in the pending list; the dialog
                // is closed after 8 seconds if no StatusFlagsEvent has closed it first.
                if (deviceManager.getPendingAddresses().contains(currentDevice.address)) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    requestWatchFlags(PairingManager.getInstance().getSelectedAddress(this));
                    requestWorldTime(PairingManager.getInstance().getSelectedAddress(this));
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }, 8000);
                }
                updateErrorState();
            }
        } else {
            DialogHelper.showMessageWithListener(this, R.string.nabu_not_found, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    private void updateErrorState() {
        // The pending list decides the state. With the address present, the error row and overlay
        // are hidden; otherwise the row, overlay and error icon are shown with the progress bar
        // hidden, ready for a retry tap.
        if (deviceManager.getPendingAddresses().contains(currentDevice.address)) {
            vDisable.setVisibility(View.GONE);
            rlError.setVisibility(View.GONE);
        } else {
            tvErrorMessage.setText(getString(R.string.connot_connect_to_nabu));
            rlError.setVisibility(View.VISIBLE);
            vDisable.setVisibility(View.VISIBLE);
            imgError.setVisibility(View.VISIBLE);
            pgBar.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.rlSetWatchManually)
    public void onSetWatchManually() {
        startActivity(new Intent(this, ActivityManuallySetWatch.class));
    }

    @OnClick(R.id.rlWorldTime)
    public void onWorldTime() {
        startActivity(new Intent(this, ActivityWorldTime.class));
    }

    public void onEventMainThread(StatusFlagsEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The high bit maps to automatic sync and bit 10 to chime. A bit-20 value of 0 gives
        // WatchTimeFormat 1, and any other value gives 2.
        nabuSettings.AutomaticTimeSync = event.isHighBitFlag() ? 1 : 0;
        nabuSettings.WatchChime = event.isBit10Flag() ? 1 : 0;
        nabuSettings.WatchTimeFormat = (event.getBit20Flag() == 0) ? 1 : 2;
        persistSettings();
        // The switches change with ignoreChanges false, so their listeners neither persist nor
        // send these values again.
        ignoreChanges = false;
        swWatchTime.setChecked(event.isHighBitFlag());
        swChime.setChecked(event.isBit10Flag());
        if (event.isHighBitFlag()) {
            vDisableSetWatchManually.setVisibility(View.VISIBLE);
            vDisableWorldTime.setVisibility(View.GONE);
        } else {
            vDisableSetWatchManually.setVisibility(View.GONE);
            vDisableWorldTime.setVisibility(View.VISIBLE);
        }
        ignoreChanges = true;
    }

    public void onEventMainThread(DeviceTimeZoneInfo event) {
        String timezoneSign = event.getTimeZoneSign();
        // Sign "+", 5 hours and 30 minutes give "+05:30", which is compared as text with the
        // current world city's offset.
        String offset = String.format("%s%02d:%02d", timezoneSign, event.getTimeZoneHours(), event.getTimeZoneMinutes());
        Logger.e("String offset " + offset);
        String currentTz = DateTimeUtils.getTimeZoneOffset(worldCity);
        // When the watch disagrees, its offset wins: a city with an unknown name and a time zone
        // id such as "GMT+05:30" becomes the world city and is saved.
        if (!offset.equals(currentTz)) {
            tvWorldTimeStatus.setText(String.format("%s (%s%02d:%02d)", getString(R.string.unknown_city), timezoneSign, event.getTimeZoneHours(), event.getTimeZoneMinutes()));
            City city = new City();
            city.timezoneOffset = offset;
            city.cityName = getString(R.string.unknown_city);
            city.timeZoneID = "GMT" + offset;
            city.countryName = getString(R.string.unknown_country);
            city.countryISO = "";
            replaceCity(city);
            saveCity(city);
        }
    }

    private void saveCity(City city) {
        nabuSettings.setCity(city);
        persistSettings();
    }

    /**
     * Rewrites the stored city list. The incoming city is removed from the list by City.equals,
     * and if it differs from the current world city, that world city is added back and the
     * incoming one becomes current. The store is then truncated, refilled from the list, and the
     * world city is saved in the settings.
     */
    private void replaceCity(City city) {
        AvroStore avroStore = AvroStore.getInstance(this);
        List<City> cities = avroStore.load(new City());
        cities.remove(city);
        if (!city.equals(worldCity)) {
            if (worldCity != null) {
                cities.add(worldCity);
            }
            worldCity = city;
        }
        if (city.countryISO.toLowerCase().equals("do")) {
        }
        avroStore.truncate(new City());
        avroStore.saveAll(cities);
        saveCity(worldCity);
    }

    @OnClick(R.id.rlError)
    public void onErrorClicked() {
        // A visible progress bar marks a retry already under way, so further taps do nothing while
        // it shows.
        if (pgBar.getVisibility() == View.GONE) {
            if (CommonUtils.isBluetoothEnabled(this)) {
                imgError.setVisibility(View.GONE);
                pgBar.setVisibility(View.VISIBLE);
                // The sync service is started only when the stored SYNC_IN_PROGRESS flag is false,
                // so a running sync is not started again.
                if (!NabuPrefs.getBoolean2(this, "SYNC_IN_PROGRESS")) {
                    startService(new Intent(this, SyncService.class));
                }
            } else {
                // With Bluetooth off only the message changes; the progress bar stays hidden, so
                // the next tap checks again.
                tvErrorMessage.setText(getString(R.string.blue_tooth_is_off));
            }
        }
    }

    /**
     * After authentication the screen waits 10 seconds, then refreshes the error state and asks
     * for flags and world time, closing the dialog 5 seconds later if no reply has closed it.
     */
    public void onEventMainThread(AuthenticationSuccessEvent event) {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen closed in the meantime has no window left for the dialog.
                if (isFinishing())
                    return;
                updateErrorState();
                if (progressDialog != null) {
                    progressDialog.show();
                }
                requestWatchFlags(PairingManager.getInstance().getSelectedAddress(ActivityWatchSettings.this));
                requestWorldTime(PairingManager.getInstance().getSelectedAddress(ActivityWatchSettings.this));
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }, 5000);
            }
        }, 10000);
    }

    public void onEventMainThread(GattConnectionStateChangedEvent event) {
        // On disconnect the error state is refreshed after a 1-second delay, on connect at once;
        // other states are ignored.
        switch (event.getNewState()) {
            case BluetoothProfile.STATE_DISCONNECTED:
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateErrorState();
                    }
                }, 1000);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                updateErrorState();
                break;
        }
    }
}
