/*
 * Builds the byte packets that configure and drive a BLE wearable, and queues each one as a
 * BLETask on the shared BLETaskQueue singleton; nothing is written to the radio here. Most packets
 * go to characteristic 3A02 and start with a four-byte header whose second byte is the whole
 * packet length. That length sizes the ByteBuffer that the header and the fields from
 * NabuSettings, notifications, clocks or icons are packed into. Many requests queue a second,
 * kind-3 task with no payload on the same characteristic right after the write. Notification title
 * and body text are padded, split into chunks and encrypted with a key derived from the session
 * token. Tasks are queued in the order the methods are called, so callers such as syncSettings and
 * setPin set the order the band receives them.
 */
package com.tallavik.android.nabu.controller.tape.ble;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.models.Alarm;
import com.tallavik.android.nabu.base.db.models.DynamicIcon;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.exception.InvalidPinException;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabu.controller.utils.XxteaCodec;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.tallavik.android.nabu.ble.util.BleUuids.NABU_3A01_UUID;
import static com.tallavik.android.nabu.ble.util.BleUuids.NABU_3A02_UUID;
import static com.tallavik.android.nabu.ble.util.BleUuids.NABU_3A03_UUID;

public class BleCommandSender {

    /**
     * Marked volatile so that the double-checked locking in getInstance never hands another thread
     * a reference to an object that is only partly built.
     */
    private static volatile BleCommandSender instance;

    /**
     * Fetched once, when the single instance is built. Every public method only adds tasks to this
     * queue, so the order of calls from all callers decides the order of packets.
     */
    BLETaskQueue taskQueue = BLETaskQueue.getInstance();

    private BleCommandSender() {
        super();
    }


    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static BleCommandSender getInstance() {
        if (instance == null) {
            synchronized (BleCommandSender.class) {
                if (instance == null)
                    instance = new BleCommandSender();
            }
        }
        return instance;
    }

    /**
     * A kind-1 task carrying the service UUID to connect with and no payload. sendDisconnect uses
     * kind 2 and passes neither a UUID nor bytes.
     */
    public void sendConnect(Context context, String address, UUID uuid) {
        taskQueue.enqueue(new BLETask(context, 1, address,
                uuid, null));
    }

    public void sendDisconnect(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 2, address,
                null, null));
    }

    /**
     * A fixed four-byte packet. Its second byte, 0x04, matches its length, the same rule the
     * buffer-built packets below follow by sizing their ByteBuffer from header[1]. requestPin
     * calls this before its read.
     */
    public void sendReset(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, new byte[]{0x40, 0x04, 0, 0x01}));
    }

    /**
     * A single-byte payload with no length header, unlike every other 3A02 write in this class.
     * setPin sends it as its last step.
     */
    public void sendSyncRequest(Context context, String address) {
        byte[] bytes = new byte[]{0x67};
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, bytes));
    }

    /**
     * Writes the 0x44 packet, then queues a kind-3 task with no payload on 3A02. prepareDevice and
     * setPin both reuse this pair.
     */
    public void sendSync(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, new byte[]{0x44, 0x04, 0, 0x01}));
        taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
    }

    /**
     * Follows the same write-then-kind-3 pattern as sendSync, differing only in the first byte of
     * the packet. requestSystemInfo, requestSerialNumber and requestFirmwareVersion use it too.
     */
    public void requestBatteryStatus(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, new byte[]{0x70, 0x04, 0, 0x01}));
        taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
    }

    public void requestSystemInfo(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, new byte[]{0x71, 0x04, 0, 0x01}));
        taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
    }

    /**
     * Queues only the kind-3 task on 3A02, with nothing written first. requestPin runs it after
     * sendReset.
     */
    public void requestInfo(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
    }

    /**
     * Asks a connected band to start pairing, as ActivitySetup does with sendReset before the PIN
     * entry, and reads the band's reply on 3A02 (a failed reply posts DeviceAddressStatusEvent).
     * The band X then sends its PIN, which arrives as a DeviceDataEvent.
     */
    public void requestPin(Context context, String address) {
        sendReset(context, address);
        requestInfo(context, address);
    }

    /**
     * Opens the session with a freshly paired band before its state, time and settings are
     * written: the same sync exchange that follows the key packet in setPin.
     */
    public void prepareDevice(Context context, String address) {
        sendSync(context, address);
    }

    /**
     * Sets the band's clock to the phone's current time.
     */
    public void syncDeviceTime(Context context, String address) {
        setTimeGmt(context, address, System.currentTimeMillis());
    }

    /**
     * Targets the BATTERY_LEVEL characteristic with a kind-3 task, unlike requestBatteryStatus,
     * which writes a request packet to 3A02.
     */
    public void readBatteryLevel(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 3, address, BleUuids.BATTERY_LEVEL, null));
    }

    public void requestSerialNumber(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, new byte[]{0x72, 0x04, 0, 0x01}));
        taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
    }

    public void requestFirmwareVersion(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4,
                address, NABU_3A02_UUID, new byte[]{0x73, 0x04, 0, 0x01}));
        taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
    }

    /**
     * Does nothing when device is null. Any exception is printed and swallowed, so callers get no
     * sign that the task was not queued.
     */
    public void enterBootloader(Context context, WearableDevice device) {
        try {
            if (device != null) {
                UUID characteristic = null;
                // Chooses the characteristic by comparing the device's service UUID string with
                // the two known UUIDs. If neither matches, characteristic stays null and the task
                // is still queued with it.
                if (TextUtils.equals(device.uuidString, WearableDevice.DEFAULT_UUID.toString()))
                    characteristic = BleUuids.NABU_3A04_UUID;
                else if (TextUtils.equals(device.uuidString, WearableDevice.SERVICE_UUID.toString()))
                    characteristic = BleUuids.UUID_7706;
                // Uses the BLETask constructor that takes an extra leading int, here 2.
                // sendWatchTime and sendFlags use the same form and value.
                taskQueue.enqueue(new BLETask(context, 2,
                        4, device.address, characteristic, new byte[]{0x55, 0x03, 0x01}));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs exactly four PIN digits; null or any other length throws InvalidPinException before
     * anything is queued. The session token is read up front because a later packet in the
     * sequence carries it.
     */
    public void setPin(Context context, String address, int[] pins, int status) throws InvalidPinException {
        if (pins != null && pins.length == 4) {
            AccountApi accountApi = ServiceLocator.getInstance().getAccountApi();
            final String sessionToken = accountApi.getSessionToken(context);
            // Nine bytes: the four-byte header, one byte per PIN digit (each cast, so only its low
            // 8 bits survive), then status. For example, digits 1,2,3,4 with status 1 give 42 09
            // 00 01 01 02 03 04 01.
            taskQueue.enqueue(new BLETask(context, 4,
                    address, NABU_3A02_UUID, new byte[]{0x42, 0x09, 0, 0x01, (byte) pins[0], (byte) pins[1], (byte) pins[2], (byte) pins[3], (byte) status}));
            taskQueue.enqueue(new BLETask(context, 4,
                    address, NABU_3A02_UUID, new byte[]{0x44, 0x04, 0, 0x01}));
            // A kind-3 task between the sync write and the token packet, so the band's reply to
            // the PIN is picked up before the token goes out.
            taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));
            // The session token, encoded by UuidEncoder.encodePayload, is written as its own 3A02
            // packet after the PIN exchange.
            taskQueue.enqueue(new BLETask(context, 4,
                    address, NABU_3A02_UUID, UuidEncoder.getInstance().encodePayload(context, sessionToken)));
            // The 0x44 write and its kind-3 task are queued a second time, now after the token,
            // and the single-byte sync request 0x67 closes the sequence.
            sendSync(context, address);
            sendSyncRequest(context, address);
        } else {
            throw new InvalidPinException();
        }
    }

    public void setDevicePin(Context context, String address, WearableDevice device) throws InvalidPinException {
        // Rejects a missing device, an empty PIN or one that is not four characters long. The
        // digit check that follows also rejects something like "12a4".
        if (device == null || TextUtils.isEmpty(device.pinCode) || device.pinCode.length() != 4) {
            throw new InvalidPinException();
        }
        if (device != null) {
            if (!TextUtils.isDigitsOnly(device.pinCode) || device.pinCode.length() != 4) {
                throw new InvalidPinException();
            }
            // Turns each character into its digit value, so "7305" becomes {7, 3, 0, 5}. setPin is
            // then called with status 1.
            int[] pins = new int[4];
            for (int i = 0; i < pins.length; i++) {
                pins[i] = Integer.parseInt(String.valueOf(device.pinCode.charAt(i)));
            }
            try {
                setPin(context, address, pins, 1);
            } catch (InvalidPinException e) {
                e.printStackTrace();
            }
        } else {
            Logger.d("The device is not in the paired list " + device.address);
        }
    }

    /**
     * startLiveData and stopLiveData each send one fixed four-byte packet, 0x60 or 0x61, with no
     * follow-up kind-3 task.
     */
    public void startLiveData(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, new byte[]{0x60, 0x04, 0, 0x01}));
    }

    public void stopLiveData(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, new byte[]{0x61, 0x04, 0, 0x01}));
    }

    /**
     * Nothing is queued if either value is 0. Otherwise each value goes through
     * ByteUtils.toBytes16, and the header, height and weight fill the 8 bytes that 0x08 allocates.
     */
    public void setHeightAndWeight(Context context, String address, int height, int weight) {
        if (height == 0 || weight == 0)
            return;

        byte[] header = new byte[]{0x62, 0x08, 0, 0x01};

        byte[] heightBytes = ByteUtils.toBytes16(height);
        byte[] weightBytes = ByteUtils.toBytes16(weight);

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(heightBytes).put(weightBytes);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    public void setGoals(Context context, String address, Goals goals) {
        // 0x13 is 19 bytes: the header plus five 3-byte fields from ByteUtils.toBytes24 (4 + 5 ×
        // 3). The fifth field is fixed to 0. goals must not be null.
        byte[] header = new byte[]{0x63, 0x13, 0, 0x01};

        byte[] stepsBytes = ByteUtils.toBytes24(goals.steps);
        // Distance is rounded to the nearest whole number before packing, so a distance of 4.6 is
        // sent as 5.
        byte[] distanceBytes = ByteUtils.toBytes24(Math.round(goals.distance));
        byte[] energyBytes = ByteUtils.toBytes24(goals.calories);
        byte[] durationBytes = ByteUtils.toBytes24(goals.activeMinutes);
        byte[] default_sleepBytes = ByteUtils.toBytes24(0);

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(stepsBytes).put(distanceBytes).put(energyBytes).put(durationBytes).put(default_sleepBytes);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Uses the same layout as setGoals, 19 bytes with five 24-bit fields, but with header byte
     * 0x65 and all five values supplied by the caller.
     */
    public void setActivityTargets(Context context, String address, int target1, int target2, int target3, int target4, int target5) {
        byte[] header = new byte[]{0x65, 0x13, 0, 0x01};

        byte[] t1b = ByteUtils.toBytes24(target1);
        byte[] t2b = ByteUtils.toBytes24(target2);
        byte[] t3b = ByteUtils.toBytes24(target3);
        byte[] t4b = ByteUtils.toBytes24(target4);
        byte[] t5b = ByteUtils.toBytes24(target5);

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(t1b).put(t2b).put(t3b).put(t4b).put(t5b);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Unlike setTimeGmt and setDate, this method takes seconds; the value is multiplied by 1000
     * before being set on a GMT calendar.
     */
    public void setClock(Context context, String address, long utc_timestamp) {
        byte[] header = new byte[]{
                0x57, 0x09, 0, 0x01
        };
        // input param is seconds
        TimeZone tzGMT = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tzGMT);
        calendar.setTimeInMillis(utc_timestamp * 1000);

        // Only the last two digits of the year fit in the byte, and the month is shifted from
        // Calendar's 0-based value to 1-based. The header and five time bytes fill the 9 bytes
        // that 0x09 allocates.
        int yearvalue = calendar.get(Calendar.YEAR) % 100;
        int monthvalue = calendar.get(Calendar.MONTH) + 1;
        int dayvalue = calendar.get(Calendar.DAY_OF_MONTH);
        int hourofdayvalue = calendar.get(Calendar.HOUR_OF_DAY);
        int minutevalue = calendar.get(Calendar.MINUTE);

        byte[] timesettings = new byte[]{
                (byte) yearvalue,
                (byte) monthvalue,
                (byte) dayvalue,
                (byte) hourofdayvalue,
                (byte) minutevalue,
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(timesettings);

        // Both tasks use the constructor form with an extra leading int of 1. The kind-3 task
        // queued after the write follows the pattern of the request methods.
        taskQueue.enqueue(new BLETask(context, 1, 4, address,
                NABU_3A02_UUID, buffer.array()));

        taskQueue.enqueue(new BLETask(context, 1, 3, address,
                NABU_3A02_UUID, null));
    }

    /**
     * Takes milliseconds and reads the fields through DateTimeUtils.getCalendar(context), so day
     * and year follow that calendar's time zone, not GMT as in setClock.
     */
    public void setDate(Context context, String address, long utc_now) {
        byte[] header = new byte[]{0x59, 0x08, 0, 0x01};

        Calendar calendar = DateTimeUtils.getCalendar(context);
        calendar.setTimeInMillis(utc_now);

        int yearvalue = calendar.get(Calendar.YEAR) % 100;
        int monthvalue = calendar.get(Calendar.MONTH) + 1;
        int dayvalue = calendar.get(Calendar.DAY_OF_MONTH);

        // A fixed 0x01 byte sits between the header and the year, month and day bytes, making 4 +
        // 1 + 3 = 8 bytes to match 0x08.
        byte[] preference = new byte[]{
                0x01
        };
        byte[] timesettings = new byte[]{
                (byte) yearvalue,
                (byte) monthvalue,
                (byte) dayvalue,
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(preference).put(timesettings);

        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));

        taskQueue.enqueue(new BLETask(context, 3, address,
                NABU_3A02_UUID, null));
    }

    /**
     * Writes a five-byte packet whose single body byte is 0x01, then queues a kind-3 task on 3A02.
     */
    public void sendEnableFeature(Context context, String address) {
        byte[] header = new byte[]{
                0x5A, 0x05, 0, 0x01
        };

        byte[] body = new byte[]{
                0x01
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
        taskQueue.enqueue(new BLETask(context, 3, address,
                NABU_3A02_UUID, null));
    }

    /**
     * Takes milliseconds on a GMT calendar and queues only the write, with no kind-3 task after
     * it. syncDeviceTime calls it with the current time.
     */
    public void setTimeGmt(Context context, String address, long utc_now) {
        // input param is milli-seconds
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(utc_now);

        // Ten bytes, matching 0x0a: the four-byte header, a fixed 0x01, then the two-digit year,
        // the 1-based month, the day, the hour and the minute in GMT.
        byte[] gmt_body = new byte[]{
                0x56,
                0x0a,
                0x00,
                0x01,
                0x01,
                (byte) (cal.get(Calendar.YEAR) % 100),    // y
                (byte) (cal.get(Calendar.MONTH) + 1),        // m
                (byte) (cal.get(Calendar.DAY_OF_MONTH)),    // d
                (byte) (cal.get(Calendar.HOUR_OF_DAY)),    // h
                (byte) (cal.get(Calendar.MINUTE)),        // m
        };

        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, gmt_body));
    }

    public void startFindMe(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 6, address,
                NABU_3A01_UUID, null));
    }

    public void stopFindMe(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 8, address,
                NABU_3A01_UUID, null));
    }

    public void startMusicControl(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 6, address,
                NABU_3A03_UUID, null));
    }

    public void stopMusicControl(Context context, String address) {
        taskQueue.enqueue(new BLETask(context, 5, address,
                BleUuids.BATTERY_LEVEL, null));
    }

    /**
     * setWatchTime and setWorldTime differ only in the slot byte passed on, 0 or 1.
     * requestWatchTime and requestWorldTime use the same two slot values.
     */
    public void setWatchTime(Context context, String address, boolean toggle, int year, int month, int day, int hourOfDay, int minute, int second, int dayOfWeek, TimeZone timeZone) {
        sendWatchTime(context, address, (byte) 0, toggle, year, month, day, hourOfDay, minute, second, dayOfWeek, timeZone);
    }

    public void setWorldTime(Context context, String address, boolean toggle, int year, int month, int day, int hourOfDay, int minute, int second, int dayOfWeek, TimeZone timeZone) {
        sendWatchTime(context, address, (byte) 1, toggle, year, month, day, hourOfDay, minute, second, dayOfWeek, timeZone);
    }

    /**
     * Sends the given date and time fields unchanged, together with the zone's UTC offset. Only
     * the offset is worked out here.
     */
    private void sendWatchTime(Context context, String address, byte slot, boolean toggle, int year, int month, int day, int hourOfDay, int minute, int second, int dayOfWeek, TimeZone timeZone) {
        byte[] header = new byte[]{0x79, 0x10, 0, 0x01};

        int toggle_int = 0;
        if (toggle == true) {
            toggle_int = 1;
        } else {
            toggle_int = 0;
        }

        // the year is given as two digits
        Calendar cal = Calendar.getInstance(timeZone);
        try {
            // The "yy" pattern turns the two-digit year into a full year within SimpleDateFormat's
            // century window around the present. The full year is used only to set the calendar
            // for the daylight-saving test; the packet still carries the original year value.
            Date tmp = new SimpleDateFormat("yy", Locale.UK).parse(String.format(Locale.UK, "%02d", year));
            cal.set(Integer.parseInt(new SimpleDateFormat("yyyy", Locale.UK).format(tmp)), month - 1, day, hourOfDay, minute, second);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TimeZone tz = timeZone;
        // The offset adds the DST savings when the chosen moment falls in daylight time. For
        // example, a +1h raw zone in DST gives 7,200,000 ms.
        long offset = tz.getRawOffset(); //offset without DST adjustment
        if (tz.inDaylightTime(cal.getTime())) {
            offset += tz.getDSTSavings(); //daylight saving time
        }
        // Hours and minutes come from the absolute offset. A -3:30 zone gives hours 3 and mins 30
        // (210 minutes minus 3 × 60), and the sign byte below carries the direction.
        long hours = TimeUnit.MILLISECONDS.toHours(Math.abs(offset));
        long mins = TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset)) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Math.abs(offset)));
        byte offsetSign = 0;
        // The sign is taken from the raw offset without DST, so a zone with raw offset 0 stays at
        // sign 0.
        if (timeZone.getRawOffset() >= 0) {
            offsetSign = 0;
        } else if (timeZone.getRawOffset() < 0) {
            offsetSign = 1;
        }


        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        // Sixteen bytes, matching 0x10: the header, then slot, toggle, year, month, day, hour,
        // minute, second, day of week, offset hours, offset minutes and sign. Each int is cast, so
        // only its low 8 bits are kept.
        buffer.put(header).put(slot).put((byte) toggle_int).put((byte) year).put((byte) month)
                .put((byte) day).put((byte) hourOfDay).put((byte) minute).put((byte) second)
                .put((byte) dayOfWeek).put((byte) hours).put((byte) mins).put((byte) offsetSign);
        taskQueue.enqueue(new BLETask(context, 2, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Writes the 0x78 packet with body 0x01, then a kind-3 read built with the constructor that
     * takes an extra trailing 2000. syncSettings calls this for model "04" only.
     */
    public void requestWatchFlags(Context context, String address) {
        // request watch flags
        byte[] header = new byte[]{0x78, 0x05, 0, 0x01};
        byte[] body = new byte[]{
                0x01
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
        taskQueue.enqueue(new BLETask(context, 3, address,
                NABU_3A02_UUID, null, 2000));
    }

    public void requestWatchTime(Context context, String address) {
        requestTimeSlot(context, address, (byte) 0);
    }

    public void requestWorldTime(Context context, String address) {
        requestTimeSlot(context, address, (byte) 1);

    }

    /**
     * Five bytes: the header and the slot byte, 0 for watch time or 1 for world time. The kind-3
     * task that follows passes 1000 as its extra trailing argument.
     */
    private void requestTimeSlot(Context context, String address, byte slot) {
        byte[] header = new byte[]{0x7A, 0x05, 0, 0x01};
        byte[] body = new byte[]{
                slot
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
        taskQueue.enqueue(new BLETask(context, 3, address,
                NABU_3A02_UUID, null, 1000));
    }

    /**
     * Only the low 8 bits of alarmIndex are sent. The kind-3 task after the write passes 500 as
     * its extra trailing argument.
     */
    public void requestAlarm(Context context, String address, int alarmIndex) {
        byte[] header = new byte[]{0x7B, 0x05, 0, 0x01};
        byte[] body = new byte[]{
                (byte) alarmIndex
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
        taskQueue.enqueue(new BLETask(context, 3, address,
                NABU_3A02_UUID, null, 500));
    }

    /**
     * Nine bytes: the header, the three bytes from buildSettingsBytes, a units byte and a language
     * byte taken from the device's current configuration locale.
     */
    public void setLocaleSettings(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x66, 0x09, 0, 0x01};

        Locale current = context.getResources().getConfiguration().locale;

        byte[] timesettings = buildSettingsBytes(context, nabuSettings);

        byte language;

        // The comparisons need exact Locale equality, so a country variant not listed falls
        // through to 0. For example, fr_CA matches neither FRENCH nor FRANCE. Both the
        // language-only and the language-and-country forms are accepted for Japanese, Korean,
        // Italian, German and French.
        if (current.equals(Locale.SIMPLIFIED_CHINESE))
            language = 1;
        else if (current.equals(Locale.TRADITIONAL_CHINESE))
            language = 2;
        else if (current.equals(Locale.JAPANESE) || current.equals(Locale.JAPAN))
            language = 3;
        else if (current.equals(Locale.KOREAN) || current.equals(Locale.KOREA))
            language = 4;
        else if (current.equals(Locale.ITALIAN) || current.equals(Locale.ITALY))
            language = 5;
        else if (current.equals(Locale.GERMAN) || current.equals(Locale.GERMANY))
            language = 6;
        else if (current.equals(new Locale("")) || current.equals(new Locale("", "")))
            language = 7;
        else if (current.equals(Locale.FRENCH) || current.equals(Locale.FRANCE))
            language = 8;
        else
            language = 0;

        // The units byte is fixed at 0x01, whatever DisplayUnit says. The unit preference travels
        // instead as bit 3 of the second settings byte.
        byte units = (byte) 0x01;
        byte[] language_and_units = new byte[]{
                units,
                language
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(timesettings).put(language_and_units);

        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }



    /**
     * Maps Vibration 1, 2 and 3 to level bytes 0x80, 0xE0 and 0xF8 with the on flag 1. Vibration 0
     * sends both the flag and the level as 0. Any other non-zero value sets the flag but leaves
     * the level at 0.
     */
    public void setVibrationSettings(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x68, 0x09, 0, 0x01};

        byte vibrationLevel = 0x00;
        byte vibration = 0x00;
        byte settings1 = 0x00;
        byte settings2 = 0x00;
        byte unit_format = 0x00;
        if (nabuSettings.Vibration != 0) {
            vibration = 1;
            if ((nabuSettings.Vibration == 1))
                vibrationLevel = (byte) 0x80;
            if ((nabuSettings.Vibration == 2))
                vibrationLevel = (byte) 0xE0;
            if ((nabuSettings.Vibration == 3)) {
                vibrationLevel = (byte) 0xF8;
                vibration = 1;
            }
        }

        // The five body bytes after the header are zero, on flag, level, zero, zero. Together with
        // the header they fill the 9 bytes that 0x09 allocates.
        byte[] vibration_settings_bytes = new byte[]{
                settings1,
                vibration,
                vibrationLevel,
                settings2,
                unit_format,
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(vibration_settings_bytes);

        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Sends header byte 0 and notify byte 1 whatever the config says. A disabled config still gets
     * through with both repeat bytes zero, because buildRepeatBits only fills them when enabled is
     * set.
     */
    public void sendNotificationConfig(Context context, String address, NotificationItemConfig config) {
        sendNotification(context, address, (byte) 0, (byte) 1, buildRepeatBits(config));
    }

    /**
     * Uses header byte 0x0c for the config named ".alarm" and 0 for every other name. The name
     * must not be null. toggle becomes the notify byte.
     */
    public void sendNotificationConfigFlag(Context context, String address, boolean toggle, NotificationItemConfig config) {
        byte header = 0;
        if (config.name.equals(".alarm")) {
            header = (byte) 0x0c;
        }
        byte enabledByte = (byte) (toggle ? 1 : 0);
        byte[] data = buildRepeatBits(config);

        sendNotification(context, address, header, enabledByte, data);
    }

    /**
     * Nine bytes: the 0x69 header, the header byte, the notify byte, the two repeat bytes and a
     * trailing index that is fixed at 0.
     */
    private void sendNotification(Context context, String address, byte header, byte notify,
                                  byte[] data) {
        byte index = (byte) 0;
        byte[] payload = new byte[]{0x69, 0x09, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(payload[1]);
        buffer.put(payload).put(header).put(notify).put(data).put(index);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Builds the 15-byte alarm packet from three parts: the config's mapped durations, a fixed 03
     * 03 03 tail, and three icon-brightness bytes from the band's stored settings.
     */
    public void sendAlarmNotification(Context context, String address, boolean toggle, NotificationItemConfig config) {
        byte header = 0;
        if (config.name.equals(".alarm")) {
            header = (byte) 0x0c;
        }

        // Settings are looked up by the pairing key for this address. The result is passed
        // straight to buildIconBrightnessBytes, which reads Brightness without a null check, so
        // the settings must exist.
        NabuSettings nabuSettings = NabuSettingsManager.getInstance().loadSettings(context,
                PairingManager.getInstance().getKeyByAddress(context, address));

        byte[] data = buildConfigBytes(config);
        byte[] end_data = buildConfigTail(config);
        byte[] watchfaceView = buildIconBrightnessBytes(nabuSettings);
        sendAlarm(context, address, toggle, header, data, end_data, watchfaceView);
    }

    /**
     * The state byte comes before the header byte here, the reverse of sendNotification. Total: 4
     * + 1 + 1 + 3 + 3 + 3 = 15, which matches 0x0F.
     */
    private void sendAlarm(Context context, String address, boolean toggle, byte header, byte[] data, byte[] end_data, byte[] watchface_view) {
        byte states = (byte) (toggle ? 1 : 0);
        byte[] payload = new byte[]{0x6A, 0x0F, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(payload[1]);

        buffer.put(payload).put(states).put(header).put(data).put(end_data).put(watchface_view);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Brightness 1 and 2 map to 0x3F and 0x6F; any value other than 1, 2 or 3 maps to 0x5F.
     */
    public void setBrightness(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x6B, 0x05, 0, 0x01};

        byte val;
        switch (nabuSettings.Brightness) {
            case 1:
                val = (0x3f);
                break;
            case 2:
                val = (0x6f);
                break;
            case 3:
                // Brightness 3 gives 0xFF on model "04" and 0xBF on any other model. This branch
                // calls equals on Model, so Model must not be null here.
                if (nabuSettings.Model.equals("04")) {
                    val = (byte) (0xff);
                } else {
                    val = (byte) (0xbf);
                }
                break;
            default:
                val = (0x5f);
                break;
        }
        byte[] bright_settings_bytes = new byte[]{
                val,
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(bright_settings_bytes);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * ScrollingSpeed 0 sends count 5 with value 0x96, and 2 sends count 1 with 0x32. Anything else
     * keeps the defaults, count 3 with 0x64. The count byte goes before the value byte.
     */
    public void setScrollingSpeed(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x6C, 0x06, 0, 0x01};

        byte val = (0x64);
        byte count = 0x03;
        switch (nabuSettings.ScrollingSpeed) {
            case 0:
                val = (byte) (0x96);
                count = 0x05;
                break;
            case 2:
                val = (0x32);
                count = 0x01;
                break;
            default:
                break;
        }
        byte[] speed_settings_bytes = new byte[]{
                count,
                val,
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(speed_settings_bytes);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    public void setAlarms(Context context, String address, NabuSettings nabuSettings) {
        // One write per alarm slot (11 slots on model "04", else 8):
        // Byte 0: Alarm ID
        // Byte 1: Alarm state
        // Byte 2: Hour of day
        // Byte 3: Minute of hour
        // Byte 4: Each bit indicates whether to repeat on that day
        // Byte 5-6: zero
        byte[] header = new byte[]{0x64, 0x0B, 0, 0x01};

        // Returns with nothing queued when the settings or their Alarms are missing. Alarms.List
        // itself is not checked and must not be null.
        if (nabuSettings == null || nabuSettings.Alarms == null)
            return;

        int alarmCount = nabuSettings.Alarms.List.size();
        // Every slot up to the model's limit is written each time. Entries in the list past the
        // limit are never sent, and slots with no entry are cleared.
        int maxAlarmCount = TextUtils.equals(nabuSettings.Model, "04") ? 11 : 8;
        for (int i = 0; i < maxAlarmCount; i++) {
            if (i < alarmCount) {
                Alarm alarm = nabuSettings.Alarms.List.get(i);
                // The id byte comes from the alarm's own Index, not from its place in the list, so
                // the list order does not set the slot.
                byte id = (byte) alarm.Index;
                byte state = (byte) alarm.Status;
                byte hour = (byte) alarm.Hour;
                byte minute = (byte) alarm.Minute;

                // Parse to Boolean array ( 7 days of week )
                int[] isRepeat = alarm.Repeat;
                // Repeat must hold at least seven entries, and entry n sets bit n. For example,
                // {1,0,1,0,0,0,0} gives 0b00000101, which is 5.
                byte daysOfWeek = 0;
                if (isRepeat[0] == 1)
                    daysOfWeek = setBit(daysOfWeek, 0);

                if (isRepeat[1] == 1)
                    daysOfWeek = setBit(daysOfWeek, 1);

                if (isRepeat[2] == 1)
                    daysOfWeek = setBit(daysOfWeek, 2);

                if (isRepeat[3] == 1)
                    daysOfWeek = setBit(daysOfWeek, 3);

                if (isRepeat[4] == 1)
                    daysOfWeek = setBit(daysOfWeek, 4);

                if (isRepeat[5] == 1)
                    daysOfWeek = setBit(daysOfWeek, 5);

                if (isRepeat[6] == 1)
                    daysOfWeek = setBit(daysOfWeek, 6);

                // An alarm with no repeat days is sent as 127, which has all seven day bits set.
                if (daysOfWeek == 0)
                    daysOfWeek = 127;

                ByteBuffer buffer = ByteBuffer.allocate(header[1]);
                buffer.put(header).put(id).put(state).put(hour).put(minute).put(daysOfWeek).put((byte) 0).put((byte) 0);
                taskQueue.enqueue(new BLETask(context, 4, address,
                        NABU_3A02_UUID, buffer.array()));
            } else {
                // An unused slot is written with its loop index as id and every other field zero,
                // which clears whatever the band held there before.
                ByteBuffer buffer = ByteBuffer.allocate(header[1]);
                buffer.put(header).put((byte) i).put((byte) 0x00).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
                taskQueue.enqueue(new BLETask(context, 4, address,
                        NABU_3A02_UUID, buffer.array()));
            }
        }
    }

    /**
     * ScreenTimeOut 0 is sent as 0xFF. Any other value sends only its low byte, so 300 (0x12C)
     * would arrive as 0x2C, which is 44.
     */
    public void setScreenTimeout(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x6D, 0x05, 0, 0x01};

        byte val;
        switch (nabuSettings.ScreenTimeOut) {
            case 0:
                val = (byte) 0xFF;
                break;
            default:
                val = (byte) nabuSettings.ScreenTimeOut;
                break;
        }

        byte timeout_settings_bytes = val;
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(timeout_settings_bytes);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * The 12-byte size leaves room for exactly 8 bytes of menu order after the header, so
     * getMenuOrder must return no more than 8 bytes. If it returns fewer, the remaining bytes stay
     * zero.
     */
    public void setMenuOrder(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x6E, 0x0C, 0, 0x01};
        byte[] body = nabuSettings.getMenu().getMenuOrder();
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * The DoubleTapAction value is cast to a byte, so only its low 8 bits are sent.
     */
    public void setDoubleTapAction(Context context, String address, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x75, 0x05, 0, 0x01};
        byte[] body = new byte[]{
                (byte) nabuSettings.DoubleTapAction,
        };
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Icon brightness here maps Brightness 1, 2 and 3 to 3, 2 and 1, and any other value to 2.
     * buildIconBrightnessBytes uses the same mapping but gives 0 for other values.
     */
    public void setWakeOptions(Context context, String address, boolean byRaise, NabuSettings nabuSettings) {
        byte[] header = new byte[]{0x76, 0x06, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);

        byte wake_by_raise_val = (byte) (byRaise ? 1 : 0);
        byte iconBrightness;
        switch (nabuSettings.Brightness) {
            case 1:
                iconBrightness = 0x03;
                break;
            case 2:
                iconBrightness = 0x02;
                break;
            case 3:
                iconBrightness = 0x01;
                break;
            default:
                iconBrightness = 0x02;
                break;
        }

        buffer.put(header).put(wake_by_raise_val).put(iconBrightness);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * RemoteControl 1 becomes 0x02 and anything else becomes 0x00. RemoteControlApp 1 becomes 0x02
     * and anything else becomes 0x01.
     */
    public void setRemoteControl(Context context, String address, NabuSettings nabuSettings) {
        byte enabled;
        switch (nabuSettings.RemoteControl) {
            case 0:
                enabled = 0x00;
                break;
            case 1:
                enabled = 0x02;
                break;
            default:
                enabled = 0x00;
                break;
        }

        byte app;
        switch (nabuSettings.RemoteControlApp) {
            case 0:
                app = 0x01;
                break;
            case 1:
                app = 0x02;
                break;
            default:
                app = 0x01;
                break;
        }

        byte action;
        // Actions 0 and 1 both become 0x01, and 2 and 3 pass through as they are. Unknown values
        // fall back to 0x01. The three bytes plus the header make the 7 bytes that 0x07 allocates.
        switch (nabuSettings.RemoteControlAction) {
            case 0:
                action = 0x01;
                break;
            case 1:
                action = 0x01;
                break;
            case 2:
                action = 0x02;
                break;
            case 3:
                action = 0x03;
                break;
            default:
                action = 0x01;
                break;
        }

        byte[] data = new byte[]{
                enabled,
                app,
                action
        };
        byte[] header = new byte[]{0x77, 0x07, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put(data);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * The id is cast to int and written big-endian, ByteBuffer's default byte order. An id of 258
     * therefore goes out as 00 00 01 02.
     */
    public void sendNotificationId(Context context, String address, NabuNotification notification) {
        if (notification == null)
            return;

        byte[] header = new byte[]{0x50, 0x08, 0, 0x01};

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).putInt((int) notification.id);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Only the low 8 bits of number are sent, in a five-byte 0x51 packet.
     */
    public void sendSingleByte(Context context, String address, int number) {
        byte[] header = new byte[]{0x51, 0x05, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);
        buffer.put(header).put((byte) number);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Packs the flags into three bytes. First byte: sleep tracking in bit 7, DND in 5, fitness
     * tracking in 4, shake-to-dismiss in 3. Second byte: wrist placement in 7, gesture in 6, 24h
     * clock in 5, clock return in 4, display unit in 3, vibration in 2. Third byte: handshake in
     * 7, pulse in 6. Null settings give three zero bytes.
     */
    private byte[] buildSettingsBytes(Context context, NabuSettings nabuSettings) {
        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;

        byte[] settings = new byte[3];

        if (nabuSettings != null) {
            if (nabuSettings.AutomaticSleepTracking == 1) {
                byte1 = setBit(byte1, 7);
            }
            if (nabuSettings.DND == 1) {
                byte1 = setBit(byte1, 5);
            }
            if (nabuSettings.FitnessDataTracking == 1) {
                byte1 = setBit(byte1, 4);
            }
            if (nabuSettings.ShakeToDismiss == 1) {
                byte1 = setBit(byte1, 3);
            }
            if (nabuSettings.WristPlacement == 1) {
                byte2 = setBit(byte2, 7);
            }
            if (nabuSettings.Gesture == 1) {
                byte2 = setBit(byte2, 6);
            }

            // 0 follows the system clock format, 2 forces 24h
            if (nabuSettings.ClockFormat == 0) {
                if (CommonUtils.is24HourFormat(context))
                    byte2 = setBit(byte2, 5);
            } else if (nabuSettings.ClockFormat == 2) {
                byte2 = setBit(byte2, 5);
            }

            // This bit is set when ClockReturn is 0, the opposite sense from the other flags,
            // which are set on 1.
            if (nabuSettings.ClockReturn == 0)
                byte2 = setBit(byte2, 4);

            if (nabuSettings.DisplayUnit == 1)
                byte2 = setBit(byte2, 3);

            // Set for any non-zero Vibration, the same test setVibrationSettings uses for its on
            // flag.
            if (nabuSettings.Vibration != 0)
                byte2 = setBit(byte2, 2);

            if (nabuSettings.Handshake == 1)
                byte3 = setBit(byte3, 7);

            if (nabuSettings.Pulse == 1)
                byte3 = setBit(byte3, 6);
        }

        settings[0] = byte1;
        settings[1] = byte2;
        settings[2] = byte3;

        return settings;
    }

    /**
     * Maps each duration 0, 1 and 2 to 0x01, 0x03 and 0x02, and anything else to 0x00. The result
     * has three slots, so durations may hold at most three entries; missing entries stay zero.
     */
    private byte[] buildConfigBytes(NotificationItemConfig configItem) {
        byte[] config = new byte[3];

        for (int i = 0; i < configItem.durations.length; i++) {
            switch (configItem.durations[i]) {
                case 0:
                    config[i] = 0x01;
                    break;
                case 1:
                    config[i] = 0x03;
                    break;
                case 2:
                    config[i] = 0x02;
                    break;
                default:
                    config[i] = 0x00;
                    break;
            }
        }

        return config;
    }


    /**
     * Returns 03 03 03 whatever the config holds. The parameter is not read.
     */
    private byte[] buildConfigTail(NotificationItemConfig configItem) {
        byte[] config = new byte[]{
                (byte) 0x03,
                (byte) 0x03,
                (byte) 0x03
        };
        return config;
    }

    /**
     * Brightness 1, 2 and 3 become three copies of 0x03, 0x02 and 0x01. Any other value gives
     * three zeros. settings must not be null.
     */
    private byte[] buildIconBrightnessBytes(NabuSettings nabuSettings) {
        byte[] config;
        switch (nabuSettings.Brightness) {
            case 1:
                config = new byte[]{
                        (byte) 0x03,
                        (byte) 0x03,
                        (byte) 0x03
                };
                break;
            case 2:
                config = new byte[]{
                        (byte) 0x02,
                        (byte) 0x02,
                        (byte) 0x02
                };
                break;
            case 3:
                config = new byte[]{
                        (byte) 0x01,
                        (byte) 0x01,
                        (byte) 0x01
                };
                break;
            default:
                config = new byte[]{
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00
                };
                break;
        }
        return config;
    }

    /**
     * Returns two zero bytes when the config is disabled. Otherwise it reads the first 12 entries
     * of buildSchedule(), calling it again for each entry, so the schedule must have at least 12
     * of them.
     */
    private byte[] buildRepeatBits(NotificationItemConfig configItem) {
        byte[] days = new byte[2];

        if (configItem.enabled) {
            for (int i = 0; i < 12; i++) {
                // Entries 0 to 7 fill bits 7 down to 0 of the first byte, and entries 8 to 11 fill
                // bits 7 down to 4 of the second. For example, only entry 9 set gives 00 40. The
                // low nibble of the second byte stays zero.
                if (configItem.buildSchedule()[i] == 1) {
                    if (i < 8)
                        days[0] = setBit(days[0], 7 - i);
                    else
                        days[1] = setBit(days[1], 15 - i);
                }
            }
        }

        return days;

    }

    /**
     * Queues the icon parts (only for priority 1000), then the title, then the body. An exception
     * stops the remaining steps and is printed, and packets already queued stay in the queue.
     */
    public void sendNotificationFull(Context context, String address, NabuNotification notification) {
        if (notification == null)
            return;
        try {
            sendNotificationIcon(context, address, notification);
            sendNotificationTitle(context, address, notification);
            sendNotificationBody(context, address, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before reading payload unless priority is 1000. The 32 payload bytes are then split
     * 12 + 16 + 4 across three packets of 20, 20 and 8 bytes.
     */
    private void sendNotificationIcon(Context context, String address, NabuNotification notification) {
        byte[] data = notification.payload;
        if (notification.priority != 1000)
            return;

        // A payload of any other length is logged and dropped, and the title and body are still
        // sent.
        if (data.length != 32) {
            Logger.e("Invalid custom icon size");
            return;
        }

        byte[] header;
        int size = 3;
        for (int i = 0; i < size; i++) {
            byte[] body = null;

            switch (i) {
                case 0: // Icon part 1
                    body = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    header = new byte[]{
                            (byte) 0x31,
                            (byte) 20,
                            (byte) 0x80,
                            (byte) (i + 1)    // message no
                    };
                    System.arraycopy(data, 0, body, 0, 12);
                    break;
                case 1: // Icon part 2
                    body = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    header = new byte[]{
                            (byte) 0x31,
                            (byte) 20,
                            (byte) 0x81,
                            (byte) (i + 1)    // message no
                    };
                    System.arraycopy(data, 12, body, 0, 16);
                    break;
                case 2: // Icon part 3
                    body = new byte[]{0, 0, 0, 0};
                    header = new byte[]{
                            (byte) 0x31,
                            (byte) 8,
                            (byte) 0x02,
                            (byte) (i + 1)    // message no
                    };
                    System.arraycopy(data, 28, body, 0, 4);
                    break;
                default:
                    continue;
            }

            ByteBuffer buffer = ByteBuffer.allocate(header[1]);
            buffer.put(header);

            // Only the first part carries the notification id: 4 header bytes, a 4-byte id and 12
            // icon bytes make 20. The third header byte runs 0x80, 0x81, then 0x02 for the last
            // part.
            if (i == 0) {
                buffer.putInt((int) notification.id);
            }

            buffer.put(body);
            taskQueue.enqueue(new BLETask(context, 4, address,
                    NABU_3A02_UUID, buffer.array()));
        }
    }

    /**
     * Same sequence as sendNotificationFull, except that the first packet is the 0x30 config
     * header rather than icon parts, so the priority is not checked here.
     */
    public void sendNotificationText(Context context, String address, NabuNotification notification) {
        if (notification == null)
            return;
        try {
            sendNotificationHeader(context, address, notification);
            sendNotificationTitle(context, address, notification);
            sendNotificationBody(context, address, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the config's duration bytes, the fixed tail and the repeat bits after the id and a
     * two-byte type field, all from notification.config, which must not be null.
     */
    private void sendNotificationHeader(Context context, String address, NabuNotification notification) {
        NotificationItemConfig config = notification.config;
        byte[] data = buildConfigBytes(config);
        byte[] data_end = buildConfigTail(config);
        byte[] week_bytes = buildRepeatBits(config);

        byte[] header = new byte[]{0x30, 0x13, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);

        byte[] info_id = new byte[2];
        int appId = 0;
        // Types 0 to 54 are written as a zero byte followed by the type. Other values, negatives
        // included, go through ByteUtils.toBytes16.
        if (notification.type >= 0 && notification.type <= 54) {
            info_id[0] = 0x00;
            info_id[1] = (byte) notification.type;
        } else {
            info_id = ByteUtils.toBytes16(notification.type);
        }

        // 4 header + 4 id + 2 type + 3 durations + 3 tail + 2 repeat + 1 app id = 19 bytes,
        // matching 0x13. The app id byte is fixed at 0.
        buffer.put(header).putInt((int) notification.id).put(info_id);

        buffer.put(data).put(data_end).put(week_bytes).put((byte) appId);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Sends only the 0x30 header packet for a generic notification with empty title and body,
     * using the code looked up under "GENERIC_NOTIFICATION"; no title or body packets follow.
     */
    public void sendDefaultNotification(Context context, String address, NotificationItemConfig config) {
        NabuNotification nabuNotification = new NabuNotification(
                ((Integer) NabuNotification.TypeCodes.typeCodes().get("GENERIC_NOTIFICATION")).intValue(), "", "", config);
        sendNotificationHeader(context, address, nabuNotification);
    }

    /**
     * The title's bytes from getBytes() end up 8 or 16 bytes long: shorter titles are padded by
     * roundUpToBlock, longer ones are cut at 16.
     */
    private void sendNotificationTitle(Context context, String address, NabuNotification notification) {
        byte[] title_bytes = notification.title.getBytes();
        if (title_bytes.length != 16) {
            // The padding array is freshly allocated and the empty loop changes nothing, so
            // padding is zero bytes. For example, a 5-byte title becomes 8 bytes, 5 of text and 3
            // zeros.
            if (title_bytes.length < 16) {  // add padding
                int paddedLength = roundUpToBlock(title_bytes.length);
                byte[] spaces = new byte[paddedLength - title_bytes.length];
                for (byte space : spaces) {
                }
                ByteBuffer buffer = ByteBuffer.allocate(paddedLength);
                buffer.put(title_bytes);
                buffer.put(spaces);
                title_bytes = buffer.array();
            } else {    // trim to 16 bytes
                byte[] result = new byte[16];
                System.arraycopy(title_bytes, 0, result, 0, result.length);
                title_bytes = result;
            }
        }
        byte[] header;
        byte[] body = title_bytes;

        // Opcode 0x22 is used for priority 1000 and 0x32 otherwise. The length byte is the padded
        // plaintext length plus 4, so 12 or 20.
        header = new byte[]{
                (byte) (notification.priority != 1000 ? 0x32 : 0x22),
                (byte) (title_bytes.length + 4),
                (byte) 0x40,
                1   // message no
        };

        ByteBuffer buffer = ByteBuffer.allocate(header[1]);

        AccountApi accountApi = ServiceLocator.getInstance().getAccountApi();
        final String token = accountApi.getSessionToken(context);

        // The key is derived from the current session token, the same token setPin sent to the
        // band through UuidEncoder.encodePayload.
        body = XxteaCodec.encrypt(body, UuidEncoder.getInstance().deriveKey(token));

        buffer.put(header).put(body);
        taskQueue.enqueue(new BLETask(context, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Splits the body into packets of up to 16 bytes. The body is first cut to 128 bytes or padded
     * with zeros to a multiple of 8, so there are at most 8 packets and an empty body still yields
     * one 8-byte packet.
     */
    private void sendNotificationBody(Context context, String address, NabuNotification notification) {
        byte[] body_bytes = null;
        int length = notification.body.getBytes().length;
        if (length >= 128) {    // trim to 128 bytes
            body_bytes = new byte[128];
            System.arraycopy(notification.body.getBytes(), 0, body_bytes, 0, body_bytes.length);
        } else {    // add padding
            int paddedLength = roundUpToBlock(length);
            byte[] spaces = new byte[paddedLength - length];
            for (byte space : spaces) {
            }
            ByteBuffer buffer = ByteBuffer.allocate(paddedLength);
            buffer.put(notification.body.getBytes()).put(spaces);
            body_bytes = buffer.array();
        }

        // the body is sent in chunks of 16 bytes
        int number_of_messages =
                (int) Math.ceil(body_bytes.length % 16 == 0 ? (body_bytes.length / 16) : (1 + (int) Math.ceil(body_bytes.length / 16)));
        // The count above is length/16 when the length divides evenly, and 1 + length/16
        // otherwise. For example, 40 bytes gives 1 + 2 = 3 packets of 16, 16 and 8 bytes. This
        // line forces a single packet for 16 bytes or fewer.
        if (body_bytes.length <= 16)
            number_of_messages = 1;

        int total_length = body_bytes.length;
        int remaining_length;

        short offset = 0;
        int count = 0;

        while (count < number_of_messages) {
            byte[] flags = {(byte) 0x40};

            // Bit 7 is set on every packet except the last, on top of the base 0x40.
            if (count < (number_of_messages - 1))
                flags[0] = setBit(flags[0], 7);

            // The low bits encode the packet's position: count 1 to 7 sets those same values in
            // bits 0 to 2, and count 8 sets bit 3. Three packets therefore carry flags 0xC0, 0xC1
            // and 0x42.
            if (count == 1) {
                flags[0] = setBit(flags[0], 0);
            } else if (count == 2) {
                flags[0] = setBit(flags[0], 1);
            } else if (count == 3) {
                flags[0] = setBit(flags[0], 0);
                flags[0] = setBit(flags[0], 1);
            } else if (count == 4) {
                flags[0] = setBit(flags[0], 2);
            } else if (count == 5) {
                flags[0] = setBit(flags[0], 0);
                flags[0] = setBit(flags[0], 2);
            } else if (count == 6) {
                flags[0] = setBit(flags[0], 1);
                flags[0] = setBit(flags[0], 2);
            } else if (count == 7) {
                flags[0] = setBit(flags[0], 0);
                flags[0] = setBit(flags[0], 1);
                flags[0] = setBit(flags[0], 2);
            } else if (count == 8) {
                flags[0] = setBit(flags[0], 3);
            }

            // Middle packets take 16 bytes, and the last takes whatever is left. In the 40-byte
            // case, offset reaches 32 and the last packet carries 8 bytes.
            remaining_length = number_of_messages == 1 ? total_length :
                    (count == number_of_messages - 1) ? total_length - offset : 16;
            byte[] body = Arrays.copyOfRange(body_bytes, offset, offset + remaining_length);
            byte[] header = new byte[]{
                    (byte) (notification.priority != 1000 ? 0x33 : 0x23),
                    (byte) (body.length + 4),
                    (byte) flags[0],
                    1   // message no
            };

            ByteBuffer buffer = ByteBuffer.allocate(header[1]);

            // The token is fetched and the key derived again for every chunk, and each chunk is
            // encrypted on its own before being queued.
            AccountApi accountApi = ServiceLocator.getInstance().getAccountApi();
            final String token = accountApi.getSessionToken(context);

            body = XxteaCodec.encrypt(body, UuidEncoder.getInstance().deriveKey(token));

            buffer.put(header).put(body);
            taskQueue.enqueue(new BLETask(context, 4, address,
                    NABU_3A02_UUID, buffer.array()));

            offset += 16;
            count++;
        }
    }

    /**
     * First data byte: clockOnFly in bit 7, dateFormat 1 in bit 6, clockFormat 1 in bit 5,
     * autoReturn in bit 4. Second byte: bit 7 is settingReset. Other values of the two formats
     * leave their bits clear.
     */
    public void sendFlags(Context context, String address, boolean clockOnFly, int dateFormat, int clockFormat, boolean autoReturn, boolean settingReset) {
        byte[] header = new byte[]{0x52, 0x06, 0, 0x01};
        ByteBuffer buffer = ByteBuffer.allocate(header[1]);

        byte rest_x05 = 0x00;
        byte offshelf = 0x00;

        //byte[0]
        if (clockOnFly) {
            rest_x05 = setBit(rest_x05, 7);
        }
        if (dateFormat == 1) {
            rest_x05 = setBit(rest_x05, 6);
        }
        if (clockFormat == 1) {
            rest_x05 = setBit(rest_x05, 5);
        }
        if (autoReturn) {
            rest_x05 = setBit(rest_x05, 4);
        }
        //byte[1]
        if (settingReset) {
            offshelf = setBit(offshelf, 7);
        }

        byte[] nabu = new byte[]{
                rest_x05,
                offshelf

        };

        buffer.put(header).put(nabu);
        // The two flag bytes bring the packet to 6 bytes, matching 0x06. The task uses the
        // constructor form with a leading 2, like sendWatchTime.
        taskQueue.enqueue(new BLETask(context, 2, 4, address,
                NABU_3A02_UUID, buffer.array()));
    }

    /**
     * Sets one bit without clearing the others, so repeated calls build up a mask. setBit(0x40, 7)
     * gives 0xC0.
     */
    private byte setBit(byte value, int bitNumber) {
        return (byte) (value | (1 << bitNumber));
    }

    // Rounds up to the next multiple of 8; 0 becomes 8
    private static int roundUpToBlock(int length) {
        // Lengths that are already multiples of 8 are kept, and 0 is treated as 8. For example, 13
        // becomes 21 and then 21 / 8 × 8 = 16.
        int blockSize = length == 0 ? 8 : length;
        if (blockSize % 8 != 0) {
            blockSize += 8;
            blockSize = (blockSize / 8) * 8;
        }
        return blockSize;
    }


    /**
     * Sends a 32 byte custom icon in four parts.
     *
     * @return true if the icon was queued
     */
    public boolean sendCustomIcon(Context context, String address, DynamicIcon icon) {
        boolean isSent = false;
        if (icon == null) {
            return false;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
            // false result with nothing queued.
            byte[] data = Base64.decode(icon.data, Base64.DEFAULT);
            // A decoded icon that is not 32 bytes is logged and leaves isSent false, so the method
            // returns false without queuing anything.
            if (data != null && data.length != 32) {
                Logger.e("Invalid custom icon size");
            } else {
                byte[] header;
                byte[] header_prefix = new byte[]{
                        0x25,
                };
                byte[] body;
                byte[] temp;

                int totalParts = 4;
                // Four 20-byte packets under opcode 0x25. The third header byte runs 0x80, 0x81,
                // 0x82 and then 3. The first two carry the icon index and app id, the last two
                // carry the icon's two 16-byte halves.
                for (int i = 0; i < totalParts; i++) {
                    int len = 0, part = 0;
                    body = null;
                    temp = null;
                    switch (i) {
                        case 0: // icon index and start of app id
                            len = 20;
                            part = 0x80;
                            break;
                        case 1: // rest of app id
                            len = 20;
                            part = 0x81;
                            break;
                        case 2: // Icon part 1
                            len = 20;
                            part = 0x82;
                            temp = Arrays.copyOfRange(data, 0, 16);
                            break;
                        case 3: // Icon part 2
                            len = 20;
                            part = 3;
                            temp = Arrays.copyOfRange(data, 16, 32);
                            break;
                        default:
                            continue;
                    }

                    // Arrays.copyOfRange pads with zeros when the app id is shorter than 20 bytes
                    // and cuts it when it is longer. That gives exactly 20 bytes to split 4 + 16
                    // across the first two packets.
                    body = Arrays.copyOfRange(icon.appId.getBytes(), 0, 20);

                    header = new byte[]{
                            header_prefix[0],
                            (byte) len,
                            (byte) part,
                            (byte) 0x01    // message no
                    };

                    // Every packet is allocated 20 bytes. The first one writes only 4 + 2 + 4 = 10
                    // of them, so its last 10 bytes stay zero.
                    ByteBuffer buffer = ByteBuffer.allocate(header[1]);
                    buffer.put(header);

                    if (i == 0) {
                        // iconIndex is unboxed to long, narrowed to int, then packed into two
                        // bytes by ByteUtils.toBytes16.
                        buffer.put(ByteUtils.toBytes16((int) (long) icon.iconIndex));    // icon index
                        buffer.put(Arrays.copyOfRange(body, 0, 4));
                    } else if (i == 1) {
                        buffer.put(Arrays.copyOfRange(body, 4, 20));
                    } else {
                        buffer.put(temp);
                    }
                    taskQueue.enqueue(new BLETask(context, 4, address,
                            NABU_3A02_UUID, buffer.array()));
                }
                // Runs only after all four parts are queued, so the end marker and its read follow
                // the last icon packet.
                sendIconEnd(context, address);
                isSent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return isSent;
    }

    /**
     * The 0x27 write is queued with an extra trailing 1000, then a kind-3 task on 3A02. Any
     * exception is printed and not passed to sendCustomIcon.
     */
    private void sendIconEnd(Context context, String address) {
        try {
            taskQueue.enqueue(new BLETask(context, 4, address,
                    NABU_3A02_UUID, new byte[]{0x27, 0x04, 0, 0x01}, 1000));
            taskQueue.enqueue(new BLETask(context, 3, address, NABU_3A02_UUID, null));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locale, alarms and remote-control settings are queued for every model, in that order, before
     * the model-specific steps below. Null settings send nothing.
     */
    public void syncSettings(Context context, String address, NabuSettings settings) {
        if (settings == null)
            return;

        setLocaleSettings(context, address, settings);
        setAlarms(context, address, settings);
        setRemoteControl(context, address, settings);

        // Models "03" and "04" also get brightness, timeout, scrolling, vibration and menu order,
        // and "04" then asks for its watch flags. Model "02" instead gets double-tap and wake
        // options. Other model codes get only the first three steps.
        if (TextUtils.equals(settings.Model, "03") ||
                TextUtils.equals(settings.Model, "04")) {

            setBrightness(context, address, settings);
            setScreenTimeout(context, address, settings);
            setScrollingSpeed(context, address, settings);
            setVibrationSettings(context, address, settings);
            setMenuOrder(context, address, settings);

            if (TextUtils.equals(settings.Model, "04")) {
                requestWatchFlags(context, address);
            }
        } else if (TextUtils.equals(settings.Model, "02")) {
            setDoubleTapAction(context, address, settings);
            setWakeOptions(context, address,  false, settings);

            // Updating notification flags for Alarm
            for (NotificationItemConfig config : AvroStore.getInstance(context).load(new NotificationItemConfig())) {
                // For model "02", the stored ".alarm" config is sent twice, as the alarm packet
                // and as the config flag, both with the toggle set to false.
                if (config.name.equals(".alarm")) {
                    sendAlarmNotification(context, address, false, config);
                    sendNotificationConfigFlag(context, address, false, config);
                }
            }
        }
    }

}
