/*
 * Receives each notification the system posts and forwards those that pass filtering to the
 * selected wearable over BLE. A post goes through shouldSuppress and is converted by
 * NotificationUtils. It is then checked against earlier notifications with the same id and sent
 * either at once or after SyncService is started. postedIds and notificationKeys shrink when the
 * system removes a notification, and onDestroy clears and drops the per-id state.
 */
package com.tallavik.android.nabu.controller.services;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.utils.NotificationUtils;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

public class AndroidNotificationService extends NotificationListenerService {


    boolean debugLogging = false;

    /**
     * Ids that passed filtering and are still shown; shouldSuppress uses them to drop repeated
     * posts of ongoing notifications.
     */
    HashSet<Integer> postedIds = new HashSet<>();
    /**
     * Created on the main looper the first time a send has to be delayed.
     */
    Handler handler = null;
    NotificationUtils notificationHelper = new NotificationUtils();
    /**
     * For each notification id, the converted notifications already sent, so that an identical
     * repost is skipped.
     */
    WeakHashMap<Integer, List<NabuNotification>> notificationsById
            = new WeakHashMap<>();
    /**
     * Strong references to the keys of notificationsById, so its entries are kept until the
     * system removes the notification.
     */
    private final HashSet<Integer> notificationKeys = new HashSet<>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        boolean whiteListed = NotificationWhiteListManager.getInstance().isNotificationAllowed(this, sbn.getPackageName());
        // Item configs are reloaded from storage on every post, so a changed per-app switch
        // applies to the next notification.
        List<NotificationItemConfig> notificationItemConfigs
                = AvroStore.getInstance(this).load(new NotificationItemConfig());

        if (shouldSuppress(sbn,
                whiteListed,
                notificationItemConfigs)) {
            return;
        }

        // The id is recorded before conversion, so later posts of an ongoing notification are
        // suppressed even if this first one converts to null.
        postedIds.add(sbn.getId());

        NabuNotification nabuNotification = notificationHelper.createNotification(this, sbn);

        if (nabuNotification != null) {
            if (debugLogging) Log.e("NotificationService", nabuNotification.toString());
            boolean isDuplicateNotification = false;
            // Notifications with the default type code are never treated as duplicates; any other
            // type is a duplicate when this id's list already holds an equal NabuNotification.
            if (nabuNotification.type != (Integer) NabuNotification.TypeCodes.typeCodes().get("RAZER_DEFAULT") &&
                    notificationsById != null &&
                    notificationsById.get(sbn.getId()) != null &&
                    notificationsById.get(sbn.getId()).contains(nabuNotification)) {
                isDuplicateNotification = true;
            }

            // A new id gets a fresh list, and its key is held strongly in notificationKeys, so the
            // map entry stays until onNotificationRemoved drops that key.
            if (!isDuplicateNotification) {
                if (notificationsById.get(sbn.getId()) == null) {
                    List<NabuNotification> notifications = new ArrayList<>();
                    notifications.add(nabuNotification);
                    Integer key = sbn.getId();
                    notificationKeys.add(key);
                    notificationsById.put(key, notifications);
                } else
                    notificationsById.get(sbn.getId()).add(nabuNotification);

                dispatchNotification(nabuNotification);
            }
        }
    }

    /**
     * Checks run in order, and the first match suppresses: an id the helper already knows, a
     * repeated ongoing id, a call app, a firmware update in progress, then no selected device.
     * Models "03" and "04" need the package whitelisted, model "02" needs an enabled config for
     * the package, and any other model passes.
     */
    private boolean shouldSuppress(StatusBarNotification sbn,
                                   boolean whiteListed,
                                   List<NotificationItemConfig> notificationItemConfigs) {
        //Step 1: check if this notification id is already known to the helper
        if (notificationHelper.containsHash(sbn.getId())) {
            return true;
        }

        //Step 2: check if it is an "ongoing" notification that was already posted, e.g. Music app
        if (postedIds.contains(sbn.getId())
                && sbn.isOngoing()) {
            return true;
        }

        //Step 3: check if the package belongs to a call app
        if (notificationHelper.getCallPackages(this).contains(sbn.getPackageName())) {
            return true;
        }

        //Step 4: check if it is a firmware update in progress
        if (NabuPrefs.getBoolean2(this, "IS_FIRMWARE_UPDATE_IN_PROGRESS")) {
            return true;
        }
        WearableDevice selectedDevice = PairingManager.getInstance().getSelectedDevice(this);

        if (selectedDevice != null) {
            if (selectedDevice.model.equals("03") || selectedDevice.model.equals("04")) {
                if (!whiteListed) {
                    return true;
                }

            } else if (selectedDevice.model.equals("02")) {//Check if notification of this app is disabled
                // The lookup relies on NotificationItemConfig equality with a probe built from the
                // package name and ""; a missing config list or entry suppresses, just like a
                // disabled one.
                if (notificationItemConfigs == null ||
                        !(notificationItemConfigs.contains(new NotificationItemConfig(sbn.getPackageName(), "")))) {
                    return true;
                } else {
                    if (!(notificationItemConfigs.get(notificationItemConfigs.indexOf(new NotificationItemConfig(sbn.getPackageName(), ""))).enabled))
                        return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Forgetting the id lets a later ongoing post with it through, and dropping the strong key
     * lets the WeakHashMap entry be collected.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        postedIds.remove(sbn.getId());
        notificationKeys.remove(sbn.getId());
    }

    /**
     * Sends at once when the device's address is among PairingManager's pending addresses;
     * otherwise it starts SyncService and sends the same text 5000 ms later on the main thread.
     */
    private void dispatchNotification(final NabuNotification nabuNotification) {
        final WearableDevice device = PairingManager.getInstance().getSelectedDevice(this);
        if (device != null) {
            if (PairingManager.getInstance().getPendingAddresses().contains(device.address)) {
                BleCommandSender.getInstance().sendNotificationText(this, device.address, nabuNotification);
            } else {
                startService(new Intent(this, SyncService.class));
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleCommandSender.getInstance().sendNotificationText(AndroidNotificationService.this, device.address, nabuNotification);
                    }
                }, 5000);
            }
        } else {
            if (debugLogging)
                Logger.i("Device List is empty. Do Nothing");
        }
    }

    @Override
    public void onDestroy() {
        notificationsById = null;
        notificationHelper = null;
        postedIds.clear();
        postedIds = null;
        super.onDestroy();
    }
}
