/*
 * Turns Do Not Disturb off for one device when a broadcast carries DND_MODE true. It finds the
 * device key from EXTRA_ADDRESS, clears DND in the stored settings, hides the DND notification,
 * saves the settings, pushes them over BLE and posts a PairingEvent.
 */
package com.tallavik.android.nabuutility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.event.PairingEvent;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;

public class DNDNotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("EXTRA_ADDRESS");
        String deviceKey = PairingManager.getInstance().getKeyByAddress(context, address);
        // Defaults to false, so an intent without this extra changes nothing.
        boolean isDndOn = intent.getBooleanExtra("DND_MODE", false);
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(context, deviceKey);
        // Settings that fail to load, giving null, also leave everything unchanged.
        if (settings != null && isDndOn) {
            settings.DND = 0;
            NotificationHelper.showDndNotification(context, address, false);
            NabuSettingsManager.getInstance().saveSettings(context, deviceKey, settings, true);
            BleCommandSender.getInstance().setLocaleSettings(context, address, settings);

            //post an event about dnd update.
            PairingEvent event = new PairingEvent(address, false);
            EventBusWrapper.getInstance().postEvent(event);
        }
    }
}
