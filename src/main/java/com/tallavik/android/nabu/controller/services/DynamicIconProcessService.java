/*
 * Sends pending icons to the selected paired device one at a time. onStartCommand loads the DAO
 * and sends the first pending icon. The device's confirmation arrives as an ActivityStatusEvent,
 * which marks that icon written and sends the next. A mismatch, a missing device or icon, a failed
 * send or a DeviceReadyEvent ends the run in stopAndSync, which starts FitnessProcessService
 * unless a sync is flagged, then stops the service.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.DynamicIcon;
import com.tallavik.android.nabu.base.db.nabudata.DynamicIconDao;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.event.ActivityStatusEvent;
import com.tallavik.android.nabu.controller.event.DeviceReadyEvent;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;

public class DynamicIconProcessService extends Service {
    boolean debugEnabled = true;
    DynamicIconDao iconStore;

    EventBusWrapper bleManager = EventBusWrapper.getInstance();

    BleCommandSender iconUpdater;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        iconUpdater = BleCommandSender.getInstance();
        bleManager.register(this);
    }

    @Override
    public void onDestroy() {
        bleManager.unregister(this);
        iconUpdater = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The DAO is created on the first start and kept for later starts.
        if (iconStore == null)
            iconStore = DynamicIconDao.getInstance(this);
        updateIcon();
        return super.onStartCommand(intent, flags, startId);
    }

    //Sends the next pending icon to the selected device, or stops when there is nothing to send
    private void updateIcon() {
        DynamicIcon iconbmp = iconStore.getPendingNotificationIcon();
        if (PairingManager.getInstance().getSelectedDevice(this) != null && iconbmp != null) {
            String address = PairingManager.getInstance().getSelectedAddress(this);
            // A false return ends the run at once. On true, the next step waits for the
            // ActivityStatusEvent handler below.
            if (!iconUpdater.sendCustomIcon(this, address, iconbmp)) {
                stopAndSync();
            } else {
                //Wait for response
            }
        } else {
            //Stop Service
            stopAndSync();
        }
    }

    //Called when the device confirms an icon write
    public void onEventBackgroundThread(ActivityStatusEvent event) {
        if (debugEnabled)
            Logger.d("DynamicIconProcessService: onWriteSuccess " + event.toString());
        if (event != null) {
            String address = PairingManager.getInstance().getSelectedAddress(this);
            if (event.getAddress().equals(address)) {
                DynamicIcon iconMap = iconStore.getPendingNotificationIcon();
                // The event counts as a confirmation only when it comes from the selected address
                // and its value equals the pending icon's iconIndex. For example, value 3 with
                // pending iconIndex 3 marks that icon written and sends the next, while any other
                // value stops the run.
                if (iconMap != null && iconMap.iconIndex == event.getValue()) {
                    iconStore.updateWriteStatus(iconMap);
                    updateIcon();
                } else {
                    stopAndSync();
                }
            } else {
                stopAndSync();
            }
        } else {
            stopAndSync();
        }
    }

    public void onEventBackgroundThread(DeviceReadyEvent event) {
        stopAndSync();
    }

    private void stopAndSync() {
        // While SYNC_IN_PROGRESS is set, no new FitnessProcessService start is issued; the service
        // stops itself either way.
        if(!NabuPrefs.getBoolean2(this, "SYNC_IN_PROGRESS")) {
            startService(new Intent(this, FitnessProcessService.class));
        }
        stopSelf();
    }
}
