/*
 * Runs the Nordic DFU firmware upload and mirrors its progress to the app. onCreate registers a
 * progress listener whose callbacks pass either the percent from onProgressChanged or a library
 * progress constant to updateNotification, and onDestroy unregisters it. updateNotification posts
 * each code with the device address as a NameCodePair on the event bus and keeps an in-progress
 * flag in NabuPrefs. It also reuses one notification builder to show progress, completion, abort
 * or failure under a fixed id. Errors are additionally posted as -100.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.tape.ble.NameCodePair;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuService extends DfuBaseService {
    /**
     * Set on the first updateNotification call, which creates notificationBuilder; the same
     * builder, with its earlier settings, is then reused for the life of the service.
     */
    boolean notificationShown = false;
    Notification.Builder notificationBuilder;

    /**
     * Holds the last percent from onProgressChanged, which onError uses to decide whether an
     * upload was under way.
     */
    int lastProgress = 0;

    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            updateNotification(deviceAddress, DfuBaseService.PROGRESS_CONNECTING);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            updateNotification(deviceAddress, DfuBaseService.PROGRESS_STARTING);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            lastProgress = percent;
            updateNotification(deviceAddress, percent);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            updateNotification(deviceAddress, DfuBaseService.PROGRESS_ABORTED);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            updateNotification(deviceAddress, DfuBaseService.PROGRESS_VALIDATING);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            updateNotification(deviceAddress, DfuBaseService.PROGRESS_COMPLETED);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
            updateNotification(deviceAddress, DfuBaseService.PROGRESS_DISCONNECTING);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            super.onError(deviceAddress, error, errorType, message);
            //Notify subscribers that the update ended with an error - use -100
            bleManager.postEvent(new NameCodePair(deviceAddress, -100));

            // An error before any progress, or after reaching 100, is only posted as -100.
            // Otherwise the error code is also passed on, which posts it as a second event, and
            // updateNotification shows codes of 4096 or more as failed.
            if (lastProgress > 0 && lastProgress < 100) {
                updateNotification(deviceAddress, error);
            }
        }
    };

    @Override
    protected boolean isDebug() {
        return false;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Loads the firmware update activity by class name under the app's package, and returns
        // null if that class is absent.
        Class c = null;
        try {
            c = Class.forName(getPackageName() +".views.firmware_update.ActivityFirmwareUpdate");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Declared after the listener, but it is used only from the listener's callbacks and the
     * lifecycle methods, which run after construction.
     */
    EventBusWrapper bleManager = EventBusWrapper.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
        bleManager.register(this);
        // onDestroy unregisters this same listener instance, which is held in a final field.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bleManager.unregister(this);
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
    }

    /**
     * Posts every code to the bus first, even codes that leave the notification unchanged, then
     * updates the notification by code. The three pass-through cases keep the builder as it was,
     * -6 shows the completed text and clears the in-progress flag, and -7 shows the aborted text.
     * -1 sets the in-progress flag, 4096 and above show the failed text, and any other value is
     * shown as a percent.
     */
    public void updateNotification(final String deviceAddress, final int progress) {

        //Post the progress to event subscribers
        bleManager.postEvent(new NameCodePair(deviceAddress, progress));

        //Create the notification builder on first use
        if (!notificationShown) {
            notificationShown = true;
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), AppResources.NotificationIcons.ic_launcher);
            notificationBuilder = new Notification.Builder(this).setLargeIcon(largeIcon);
        }

        if(notificationBuilder!=null){
            switch (progress) {
                case DfuBaseService.PROGRESS_DISCONNECTING:
                case DfuBaseService.PROGRESS_VALIDATING:
                case PROGRESS_STARTING:
                    break;
                case -6:
                    NabuPrefs.setBoolean(this, PrefKeys.fwUpdateInProgressKey, false);
                    notificationBuilder.setOngoing(false).
                            setSmallIcon(AppResources.NotificationIcons.stat_sys_download_done);
                    notificationBuilder.setContentTitle(getString(AppResources.StringResources.notification_title))
                            .setContentText(getString(AppResources.StringResources.udpate_completed))
                            .setAutoCancel(true);
                    break;
                case -7:
                    notificationBuilder.setOngoing(false)
                            .setContentTitle(getString(AppResources.StringResources.notification_title))
                            .setContentText(getString(AppResources.StringResources.update_firmware_aborted))
                            .setAutoCancel(true)
                            .setSmallIcon(AppResources.NotificationIcons.stat_sys_download_done);
                    break;
                case -1:
                    NabuPrefs.setBoolean(this, PrefKeys.fwUpdateInProgressKey, true);
                    break;
                default: {
                    if (progress >= 4096) {
                        //Process Error
                        notificationBuilder.setOngoing(false)
                                .setContentTitle(getString(AppResources.StringResources.notification_title))
                                .setContentText(getString(AppResources.StringResources.update_firmware_failed))
                                .setAutoCancel(true)
                                .setSmallIcon(AppResources.NotificationIcons.stat_sys_download_done);

                    } else {
                        // For progress 42 the text is updating_firmware_ + 42 + _complete, in an
                        // ongoing notification with the download icon.
                        String title = getString(AppResources.StringResources.notification_title);
                        String body = getString(AppResources.StringResources.updating_firmware_) + progress + getString(AppResources.StringResources._complete);
                        notificationBuilder.setOngoing(true)
                                .setContentTitle(title)
                                .setContentText(body);
                        notificationBuilder.setSmallIcon(AppResources.NotificationIcons.stat_sys_download);
                    }
                }

            }
            //Update the system notification
            Intent pauseIntent = new Intent(this, getNotificationTarget());
            pauseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pauseIntent.setAction(Intent.ACTION_MAIN);
            pauseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            pauseIntent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress);
            pauseIntent.putExtra(DfuBaseService.EXTRA_PROGRESS, progress);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each update replace the extras of one
            // shared PendingIntent. Tapping the notification therefore opens the activity with the
            // latest address and progress.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            try {
                // Every update uses id 283, so each call replaces the same notification. On a
                // first call with a pass-through code or -1, no small icon has been set yet;
                // anything build or notify throws is logged and that update is skipped.
                manager.notify(283, notificationBuilder.build());
            } catch (Exception e) {
                Log.i("No Valid small Icon", "ignore Do Nothing.");
            }

        }
    }
}
