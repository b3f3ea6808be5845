/*
 * Handles time-zone broadcasts and then resynchronizes the selected wearable. On
 * ACTION_TIMEZONE_CHANGED with auto time zone enabled, it stores the new default zone ID in the
 * user data. It also flags the user data as changed, starts UserProfileService, sets
 * IS_TIME_ZONE_CHANGED and starts TimeZoneChangedReportService. NetworkStateChangeReceiver starts
 * that report service again while the flag stays set. The device sync runs for any action
 * received. When the device's address is not pending, SyncService starts first and
 * syncDeviceSettings runs 5000 ms later on the main looper; when it is pending, it runs at once.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.TimeZone;

public class TimeZoneChangeReceiver extends BroadcastReceiver {

    /**
     * Created lazily on the main looper and kept per instance, so the delayed sync runs on the
     * main thread.
     */
    Handler handler = null;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // getAction() must be non-null here. Other actions skip the user-data update and go
        // straight to the device sync below.
        if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            UserDataV7 userData = PairingManager.getInstance().getUserData(context);
            // Null user data or a disabled auto time zone skips the profile update and the report.
            if (userData != null && userData.IsAutoTimezoneEnabled()) {
                userData.SetTimezone(TimeZone.getDefault().getID());
                PairingManager.getInstance().setUserData(context, userData);
                NabuPrefs.setBoolean(context, PrefKeys.userDataChangedKey, true);
                context.startService(new Intent(context, UserProfileService.class));
                NabuPrefs.setBoolean(context, "IS_TIME_ZONE_CHANGED", true);
                context.startService(new Intent(context, TimeZoneChangedReportService.class));
            }
        }
        final BleCommandSender tapeController = BleCommandSender.getInstance();
        final WearableDevice device = PairingManager.getInstance().getSelectedDevice(context);
        if (device != null) {
            if (!PairingManager.getInstance().getPendingAddresses().contains(device.address)) {
                context.startService(new Intent(context, SyncService.class));
                if (handler == null)
                    handler = new Handler(Looper.getMainLooper());
                // The closure keeps context and device, so the delayed run uses the device
                // selected when the broadcast arrived.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncDeviceSettings(context, device, tapeController);
                    }
                }, 5000);
            } else
                syncDeviceSettings(context, device, tapeController);
        }
    }

    /**
     * A sync request is always sent. The watch flags request goes only to model "04", to the
     * selected address. Locale settings are sent only when ClockFormat is 0. Each step has its own
     * try, so a failed flags request does not skip the locale step.
     */
    private void syncDeviceSettings(Context context, WearableDevice device, BleCommandSender tapeController) {
        // Settings are keyed by deviceId. If they are null, only the sync request goes out.
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(context, device.deviceId);
        tapeController.sendSyncRequest(context, device.address);
        if (settings != null) {
            try {
                if (TextUtils.equals(device.model, "04")) {
                    tapeController.requestWatchFlags(context, PairingManager.getInstance().getSelectedAddress(context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (settings.ClockFormat == 0) {
                    tapeController.setLocaleSettings(context, device.address, settings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
