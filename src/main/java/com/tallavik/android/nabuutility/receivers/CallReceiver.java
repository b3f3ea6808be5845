/*
 * Forwards incoming-call and missed-call alerts to paired wearables over BLE, driven by the
 * phone's call state. Each broadcast gets the telephony service and registers one shared static
 * listener, which is built on the first broadcast. The listener tracks the call through the static
 * flags ringing and offHook. RINGING sends an incoming-call alert once, IDLE after ringing without
 * OFFHOOK sends a missed-call alert, and OFFHOOK after ringing clears the alert on devices. The
 * send and dismiss helpers both read currentNotification, so a notification must be built before
 * they run; after each send the listener is unregistered.
 */
package com.tallavik.android.nabuutility.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.utils.NotificationUtils;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;

import java.util.List;

public class CallReceiver extends BroadcastReceiver {
    /**
     * Static, so these values are shared by every instance of this class and by the single
     * listener between state changes.
     */
    static boolean ringing = false;
    static boolean offHook = false;
    /**
     * Created once and reused. The anonymous class captures the context and the receiver instance
     * of the broadcast that created it, so its calls reach that instance's telephonyManager and
     * currentNotification.
     */
    static PhoneStateListener phoneStateListener;
    /**
     * Set on RINGING and read again on IDLE to name the caller in the missed-call alert.
     */
    static String callerNumber = "";
    TelephonyManager telephonyManager;
    /**
     * The last alert built. sendNotificationToDevices sends it and dismissNotificationsOnDevices
     * uses it to clear it.
     */
    NabuNotification currentNotification;
    BleCommandSender tapeController = BleCommandSender.getInstance();

    @Override
    public void onReceive(final Context context, Intent intent) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Later broadcasts skip creation and only register the existing listener again.
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {

                    // Loaded on every state change. The first config named ".incoming" is used; if
                    // none exists it stays null, and model "02" devices are then skipped.
                    List<NotificationItemConfig> appFilterConfigList = AvroStore.getInstance(context).load(new NotificationItemConfig());
                    NotificationItemConfig incomingCallsFilterConfig = null;
                    for (NotificationItemConfig config : appFilterConfigList) {
                        if (TextUtils.equals(config.name, ".incoming")) {
                            incomingCallsFilterConfig = config;
                            break;
                        }
                    }

                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            Logger.d("CallReceiver: IDLE");

                            // A missed call means RINGING was seen and OFFHOOK never was. OFFHOOK
                            // resets both flags, so IDLE after an answered call finds ringing
                            // false and does nothing.
                            if (ringing && !offHook) {
                                // Runs while currentNotification still holds the incoming-call
                                // alert, so that alert is cleared before the missed-call one
                                // replaces it.
                                dismissNotificationsOnDevices(context);
                                if (PairingManager.getInstance().getPairedDevices(context) != null && PairingManager.getInstance().getPairedDevices(context).size() > 0 && shouldNotify(context)) {
                                    Logger.e("CallReceiver: This Notification is not in ignore list");
                                    // Uses the number saved on RINGING.
                                    currentNotification = NotificationUtils.buildNotification(context, context.getPackageName(), NabuNotification.TypeCodes.typeCodes().get("MISSED_CALL"), context.getString(R.string.missed_call), resolveContactName(context, callerNumber));
                                    sendNotificationToDevices(incomingCallsFilterConfig, context);
                                    stopListening();
                                }
                            }

                            // Reset on every IDLE so the next call starts clean; the ringing state
                            // is also persisted through AppPrefs.
                            ringing = false;
                            offHook = false;
                            AppPrefs.setRinging(context, ringing);
                            break;

                        case TelephonyManager.CALL_STATE_RINGING:
                            Logger.d("CallReceiver: RINGING");
                            callerNumber = incomingNumber;
                            // A repeated RINGING while ringing is already true only refreshes
                            // callerNumber and sends nothing.
                            if (!ringing) {
                                ringing = true;

                                AppPrefs.setRinging(context, ringing);
                                Logger.e("CallReceiver: This Notification is not in ignore list");
                                if (PairingManager.getInstance().getPairedDevices(context) != null && PairingManager.getInstance().getPairedDevices(context).size() > 0 && shouldNotify(context)) {
                                    currentNotification = NotificationUtils.buildNotification(context, context.getPackageName(), NabuNotification.TypeCodes.typeCodes().get("INCOMING_CALL"), context.getString(R.string.incoming_call), resolveContactName(context, callerNumber));
                                    Logger.e("CallReceiver: " + currentNotification.toString());
                                    sendNotificationToDevices(incomingCallsFilterConfig, context);
                                    stopListening();
                                }
                            }
                            break;

                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            Logger.d("CallReceiver: OFFHOOK");
                            // offHook is set only after ringing, so only an answered incoming call
                            // reaches the dismiss. OFFHOOK without a prior RINGING just resets the
                            // flags.
                            if (ringing) {
                                offHook = true;
                            }

                            if (ringing && offHook) {
                                dismissNotificationsOnDevices(context);
                            }

                            ringing = false;
                            offHook = false;
                            AppPrefs.setRinging(context, ringing);
                            break;
                    }
                }
            };
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Sends nothing while the firmware-update flag is set. For model "02" the ".incoming" config
     * is attached to the notification, and the device is skipped if that config is null or
     * disabled; other models always receive it.
     */
    private void sendNotificationToDevices(NotificationItemConfig incomingCallsFilterConfig, Context context) {
        if (!NabuPrefs.getBoolean2(context, "IS_FIRMWARE_UPDATE_IN_PROGRESS")) {
            for (WearableDevice device : PairingManager.getInstance().getPairedDevices(context)) {
                if (device != null) {
                    if (device.model.equalsIgnoreCase("02")) {
                        if (incomingCallsFilterConfig == null) {
                            continue;
                        }
                        //if call notification is disabled by setting do not send notification to this device.
                        else {
                            currentNotification.config = incomingCallsFilterConfig;
                            if (!incomingCallsFilterConfig.enabled) {
                                continue;
                            }
                        }
                    }
                    // A connect is requested only for addresses not already pending; the text is
                    // sent either way.
                    if (!PairingManager.getInstance().getPendingAddresses().contains(device.address)) {
                        BleCommandSender.getInstance().sendConnect(context, device.address, device.getUuid());
                    }
                    tapeController.sendNotificationText(context, device.address, currentNotification);
                }
            }
        }
    }

    /**
     * Sends the id of currentNotification to each paired device so it can clear that alert. It
     * does not apply the firmware-update flag or the model filter that sending uses.
     */
    private void dismissNotificationsOnDevices(Context context) {
        for (WearableDevice device : PairingManager.getInstance().getPairedDevices(context)) {
            tapeController.sendNotificationId(context, device.address, currentNotification);
        }
    }

    /**
     * Returns true at the first call package that is whitelisted, or once the stored configs
     * contain one equal to an ".incoming" config with the incoming-call label. An empty package
     * list returns false even if that config is stored.
     */
    private boolean shouldNotify(Context context) {
        List<String> notificationIds = NotificationUtils.getCallPackages(context);

        //load app filter configurations
        List<NotificationItemConfig> appFilterConfigList =
                AvroStore.getInstance(context).load(new NotificationItemConfig());

        for (String id : notificationIds) {
            if (NotificationWhiteListManager.getInstance().isNotificationAllowed(context, id)) {
                return true;
            } else if (appFilterConfigList.contains(new NotificationItemConfig(".incoming", context.getString(R.string.incoming_call)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters the shared listener through this instance's telephonyManager; the next broadcast
     * registers it again.
     */
    public void stopListening() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Returns the display name of the first contact matching the number, otherwise the number
     * itself. Without READ_CONTACTS on API 23 and later it returns the number at once. A null
     * cursor, an exception or an empty name also fall back to the number.
     */
    private String resolveContactName(Context context, String number) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return number;
            }
        }
        try {
            String[] fields = new String[]
                    {
                            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID
                    };
            String contactNumber = number;

            // The number is URI-encoded so characters such as '+' or '#' stay part of the path
            // segment.
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(contactNumber));

            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(lookupUri, fields, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    Logger.i("CallReceiver: " + CommonUtils.concat("Contact Found @ ", name));
                } else {
                    name = number;
                    Logger.i("CallReceiver: " + CommonUtils.concat("Contact Not Found @ ", number));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Covers the cases where name stayed null, such as a null cursor or a caught exception.
        if (TextUtils.isEmpty(name)) {
            return number;
        }
        return name;
    }
}
