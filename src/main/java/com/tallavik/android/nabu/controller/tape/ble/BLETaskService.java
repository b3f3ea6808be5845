/*
 * Runs queued BLE tasks one at a time and turns GATT results into app events. startNextTask peeks
 * the head of BLETaskQueue, patches time fields into some payloads, executes it and arms a
 * 10-second timeout. The GATT callback events that arrive on the event bus are first dispatched by
 * characteristic UUID and opcode byte into specific events. Most then end the task through the
 * Callback methods, which all lead to finishTask. finishTask removes the head and starts the next
 * task 100 ms later. The busy flag, guarded by the service's monitor, keeps exactly one task in
 * flight and makes repeated completions of the same task harmless.
 */
package com.tallavik.android.nabu.controller.tape.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.ble.event.CharacteristicChangedEvent;
import com.tallavik.android.nabu.ble.event.CharacteristicReadEvent;
import com.tallavik.android.nabu.ble.event.CharacteristicEvent;
import com.tallavik.android.nabu.ble.event.CharacteristicWriteEvent;
import com.tallavik.android.nabu.ble.event.DescriptorWriteEvent;
import com.tallavik.android.nabu.ble.event.GattConnectionStateChangedEvent;
import com.tallavik.android.nabu.ble.event.ServicesDiscoveredEvent;
import com.tallavik.android.nabu.ble.event.ValueHolder;
import com.tallavik.android.nabu.controller.event.ActivityStatusEvent;
import com.tallavik.android.nabu.controller.event.AlarmSettingEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationFailedEvent;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.BatteryStatusReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceAddressEvent;
import com.tallavik.android.nabu.controller.event.DeviceAddressStatusEvent;
import com.tallavik.android.nabu.controller.event.DeviceCharacteristicEvent;
import com.tallavik.android.nabu.controller.event.DeviceConnectEvent;
import com.tallavik.android.nabu.controller.event.DeviceConnectionEvent;
import com.tallavik.android.nabu.controller.event.DeviceDataEvent;
import com.tallavik.android.nabu.controller.event.DeviceDataReceivedEvent;
import com.tallavik.android.nabu.controller.event.DeviceDisconnectEvent;
import com.tallavik.android.nabu.controller.event.DeviceInfoEvent;
import com.tallavik.android.nabu.controller.event.DeviceProfileEvent;
import com.tallavik.android.nabu.controller.event.DeviceReadyEvent;
import com.tallavik.android.nabu.controller.event.DeviceRemovedEvent;
import com.tallavik.android.nabu.controller.event.DeviceStateEvent;
import com.tallavik.android.nabu.controller.event.DeviceTimeInfo;
import com.tallavik.android.nabu.controller.event.DeviceTimeZoneInfo;
import com.tallavik.android.nabu.controller.event.SyncSuccessEvent;
import com.tallavik.android.nabu.controller.event.DisconnectionEvent;
import com.tallavik.android.nabu.controller.event.FirmwareVersionEvent;
import com.tallavik.android.nabu.controller.event.FitnessDataEvent;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.event.FitnessHistoryEvent;
import com.tallavik.android.nabu.controller.event.KeyPacket;
import com.tallavik.android.nabu.controller.event.SerialNumberEvent;
import com.tallavik.android.nabu.controller.event.StatusFlagsEvent;
import com.tallavik.android.nabu.controller.event.StatusPacket;
import com.tallavik.android.nabu.controller.event.SystemInfoReadSuccessEvent;
import com.tallavik.android.nabu.controller.event.TaggedPayload;
import com.tallavik.android.nabu.controller.event.TimeWindowPacket;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.holders.IntValue;
import com.tallavik.android.nabu.controller.utils.Checksum;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.synapsesdk.UserDataV7;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Service that carries out queued BLE tasks one by one.
 */
public class BLETaskService extends Service implements BLETask.Callback, Runnable {
    /**
     * The task being executed; it is also the head of the queue until finishTask removes it.
     */
    BLETask currentTask = null;
    /**
     * Set to this service in startNextTask; event handlers report task results through it.
     */
    BLETask.Callback callback = null;

    /**
     * True from the moment a task is executed until finishTask runs; startNextTask, finishTask and
     * the timeout in run all check it.
     */
    private boolean busy;

    /**
     * Created when the service is constructed, so it posts to the thread that builds the service;
     * both the timeout and the delayed next start run there.
     */
    final Handler handler = new Handler();

    boolean debug = false;
    /**
     * How long a task may run before run() gives up on it.
     */
    long timeoutMs = 10000;

    /**
     * Together these two formats expand a two-digit year from a payload to a full year in
     * syncTimestamp.
     */
    final SimpleDateFormat shortYearFormat = new SimpleDateFormat("yy", Locale.UK);
    final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.UK);

    EventBusWrapper eventBus = EventBusWrapper.getInstance();
    /**
     * Read once when the service is constructed, so the queue must have been created before the
     * service starts.
     */
    BLETaskQueue taskQueue = BLETaskQueue.getInstance();
    AccountApi apiClient = ServiceLocator.getInstance().getAccountApi();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here lets the bus deliver GATT events to the onEventBackgroundThread methods
        // below.
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startService from the queue lands here; if a task is already running,
        // startNextTask does nothing and the new task waits for finishTask to chain to it.
        startNextTask();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used.
        return START_STICKY;
    }

    private synchronized void startNextTask() {
        if (!busy) {
            // peek, not remove: the task stays at the head while it runs, and finishTask removes
            // it afterwards.
            currentTask = (BLETask) taskQueue.peek();

            if (currentTask != null) {
                if (debug) {
                    Logger.d("Task = " + currentTask);
                }

                busy = true;
                callback = BLETaskService.this;

                // Both patch steps run before execute, so the payload sent holds the current time;
                // each only acts on its own opcode in byte 0 (103 or 121).
                writeTimeZone();
                syncTimestamp();  // Sync time stamp if required.
                currentTask.execute(BLETaskService.this);
                // Arms run() as a watchdog; if no completion arrives in timeoutMs, the task is
                // dropped.
                scheduleTimeout(timeoutMs);
            } else {
                if (debug) {
                    Logger.i("No mTask in queue. Waiting for next mTask. No action required.");
                }
            }
        }
    }

    /**
     * For a payload starting with 103, replaces the whole payload with a 14-byte packet: the
     * current UTC date and time, the sign of the zone's raw offset, and the total offset in
     * minutes as a big-endian short. The zone comes from the user's stored timezone and falls back
     * to the device default.
     */
    private void writeTimeZone() {
        if (currentTask != null && currentTask.mData != null
                && currentTask.mData[0] == 103) {
            UserDataV7 userData = PairingManager.getInstance().getUserData(BLETaskService.this);
            Calendar localTime = null;
            TimeZone userTimeZone;
            if (userData != null && !TextUtils.isEmpty(userData.GetTimezone())) {
                try {
                    userTimeZone = TimeZone.getTimeZone(userData.GetTimezone());
                } catch (Exception e) {
                    userTimeZone = TimeZone.getDefault();
                }
            } else {
                userTimeZone = TimeZone.getDefault();
            }
            localTime = Calendar.getInstance();
            localTime.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Fields are read in GMT. The year keeps two digits (2024 becomes 24), the month is
            // made 1-based, and DAY_OF_WEEK - 1 maps Sunday to 0 through Saturday to 6.
            int year =  localTime.get(Calendar.YEAR) % 100;
            int month = localTime.get(Calendar.MONTH) + 1;
            int date = localTime.get(Calendar.DAY_OF_MONTH);
            int day = localTime.get(Calendar.DAY_OF_WEEK) - 1;
            int hour = localTime.get(Calendar.HOUR_OF_DAY);
            int minute = localTime.get(Calendar.MINUTE);
            int seconds = localTime.get(Calendar.SECOND);
            long offsetFromUTC = userTimeZone.getRawOffset();
            long offsetDst = 0;
            // DST savings are added only if the zone is in daylight time at the current instant.
            if(userTimeZone.inDaylightTime(localTime.getTime())){
                offsetDst = userTimeZone.getDSTSavings();
            }
            // The sign comes from the raw offset alone, while the magnitude includes DST. For
            // UTC+5:30 with no DST: sign 0, 330 minutes, bytes 0x01 0x4A.
            byte offsetSign = (byte) (offsetFromUTC >= 0 ? 0 : 1);
            short offsetTotal = (short)TimeUnit.MILLISECONDS.toMinutes(Math.abs(offsetDst + offsetFromUTC));
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.putShort(offsetTotal);
            byte[] mins = bb.array();
            byte[] writeTimeZone = {
                    103, 0x0e, 0x0, 0x1, (byte) year,(byte) month, (byte) date,
                    (byte) day, (byte) hour, (byte) minute, (byte) seconds, offsetSign, mins[0], mins[1] };
            currentTask.mData = writeTimeZone;
        }
    }

    /**
     * For a payload starting with 121, moves the stored time forward by how long the task waited
     * in the queue. Bytes 6 to 11 hold year, month, day, hour, minute and second, and byte 12 gets
     * the day of the week. Bytes 13 and 14 hold the zone offset hours and minutes, and byte 15 its
     * sign.
     */
    private void syncTimestamp() {

        if (currentTask != null  && currentTask.mData != null && currentTask.mData[0] == 121) {
            // Sign byte 0 means plus. For bytes 13=5, 14=30, 15=0 the zone id is GMT+05:30, and
            // the calendar works in that zone.
            String timeZoneId = "GMT" + (currentTask.mData[15] == 0 ? "+" : "-") + String.format("%02d:%02d", currentTask.mData[13], currentTask.mData[14]);
            Calendar targetCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            try {
                // Formats byte 6 as two digits and parses it with the yy pattern, which expands
                // the year relative to now; yearFormat then gives the four-digit year, for example
                // 24 becomes 2024.
                Date yearDate = shortYearFormat.parse(String.format(Locale.UK, "%02d", currentTask.mData[6]));
                // The month in byte 7 is 1-based, and Calendar needs 0-based, hence the - 1.
                targetCalendar.set(Integer.valueOf(yearFormat.format(yearDate)), currentTask.mData[7] - 1, currentTask.mData[8],
                        currentTask.mData[9], currentTask.mData[10],
                        currentTask.mData[11]);
                long elapsedTime = System.currentTimeMillis() - currentTask.timeCreated;
                // The wait is cast to int, so it is counted in milliseconds. For example, a task
                // queued 2,700 ms ago moves 3 seconds forward. Calendar.add carries the change
                // over minutes, hours, days and the year.
                targetCalendar.add(Calendar.MILLISECOND, ((int) elapsedTime) + 300);  // time since the task was created, plus 300 ms

                // Writes the adjusted fields back in the same layout, again as two-digit year,
                // 1-based month and Sunday as 0.
                currentTask.mData[6] = (byte) (targetCalendar.get(Calendar.YEAR) % 100);
                currentTask.mData[7] = (byte) (targetCalendar.get(Calendar.MONTH) + 1);
                currentTask.mData[8] = (byte) targetCalendar.get(Calendar.DAY_OF_MONTH);
                currentTask.mData[9] = (byte) targetCalendar.get(Calendar.HOUR_OF_DAY);
                currentTask.mData[10] = (byte) targetCalendar.get(Calendar.MINUTE);
                currentTask.mData[11] = (byte) targetCalendar.get(Calendar.SECOND);
                currentTask.mData[12] = (byte) (targetCalendar.get(Calendar.DAY_OF_WEEK) - 1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing any pending run first keeps at most one timeout in the queue; the new one replaces
     * that of the previous task.
     */
    private void scheduleTimeout(long time) {
        try {
            handler.removeCallbacks(this);
            handler.postDelayed(this, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All four Callback methods do the same thing, so the outcome of a task does not change what
     * happens to the queue; only the events posted beforehand differ.
     */
    @Override
    public void onCompleted() {
        finishTask();
    }

    @Override
    public void onDataReceived(byte[] value) {
        finishTask();
    }

    @Override
    public void onFailed() {
        finishTask();
    }

    @Override
    public void onSubTask(BLEError error) {
        finishTask();
    }

    /**
     * The busy check makes this idempotent per task. A late GATT event after a timeout, or a
     * second callback for the same result, returns here and does not remove another queue entry.
     */
    private synchronized void finishTask() {
        if (!busy) {
            return;
        }
        busy = false;

        try {
            taskQueue.remove();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The next task starts after 100 ms on the handler thread rather than inside this call,
        // which may be running on an event-bus thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startNextTask();
            }
        }, 100);
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(GattConnectionStateChangedEvent event) {
        switch (event.getNewState()) {
            case BluetoothProfile.STATE_CONNECTED:
                if (debug) {
                    Logger.d("BLE connected");
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                if (debug) {
                    Logger.d("BLE disconnected");
                }

                try {
                    taskQueue.removeAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                eventBus.postEvent(new DisconnectionEvent(event.getAddress()));
                callback.onSubTask(new BLEError(event.getStatus(), "Disconnected"));
                break;
            default:
                if (event.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                    eventBus.postEvent(new DeviceProfileEvent(event.getAddress()));
                    callback.onSubTask(new BLEError(event.getStatus(), "BLEError in Connection"));
                }
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(ServicesDiscoveredEvent servicesEvent) {

        switch(servicesEvent.getStatus()){
            case BluetoothGatt.GATT_SUCCESS:
                if (debug) {
                    Logger.d("BLE service discovery - " + servicesEvent.toString()
                            + " gatt success");
                }
                eventBus.postEvent(new DeviceStateEvent(servicesEvent.getAddress()));
                callback.onCompleted();
                break;
            default:
                if (debug) {
                    Logger.d("BLE service discovery - " + servicesEvent.toString() + " gatt failure reason =" + servicesEvent.getStatus());
                }

                eventBus.postEvent(new DeviceProfileEvent(servicesEvent.getAddress()));
                callback.onSubTask(new BLEError(servicesEvent.getStatus(), "Service Discovery Failed"));
                break;

        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CharacteristicReadEvent readEvent) {
        dispatchCharacteristic(readEvent);

        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                callback.onDataReceived(readEvent.getValue());
                break;
            default:
                if (debug) {
                    Logger.d(
                            "BLE read characteristics - " + readEvent.toString()
                                    + " gatt failure reason =" + readEvent.getStatus());
                }
                eventBus.postEvent(new KeyPacket(readEvent.getAddress()));
                callback.onSubTask(
                        new BLEError(readEvent.getStatus(), readEvent.getUuid().toString()));

                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CharacteristicWriteEvent writeEvent) {
        // Write results are dispatched by UUID before the task is ended.
        dispatchWrite(writeEvent);

        // Every status ends the current task through the callback. A failing status also posts
        // KeyPacket with the address and reports the status and UUID in a BLEError.
        switch (writeEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                callback.onFailed();
                break;
            default:
                if (debug) {
                    Logger.d("BLE write characteristics - " + writeEvent.toString()
                            + " gatt failure reason =" + writeEvent.getStatus());
                }

                eventBus.postEvent(new KeyPacket(writeEvent.getAddress()));
                callback.onSubTask(
                        new BLEError(writeEvent.getStatus(), writeEvent.getUuid().toString()));
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(CharacteristicChangedEvent changedEvent) {
        UUID uuid = changedEvent.getUuid();
        byte[] data = changedEvent.getValue();
        if (uuid.equals(BleUuids.NABU_3A01_UUID) && data != null && data.length > 0) {
            if (data[0] == 16 || data[0] == 18 || data[0] == 19) {
                if (debug) {
                    Logger.e(ByteUtils.toHexString(changedEvent.getValue()));
                }

                eventBus.postEvent(new DeviceCharacteristicEvent(changedEvent.getAddress(), changedEvent.getValue()));
            } else if (data[0] == 20) {
                eventBus.postEvent(new FitnessDataParser(BLETaskService.this, changedEvent.getAddress(), changedEvent.getValue()));
            }

        } else if (uuid.equals(BleUuids.NABU_3A03_UUID) && data != null && data.length > 0) {
            if (data[0] == 47) {
                eventBus.postEvent(new TaggedPayload(changedEvent.getAddress(), changedEvent.getValue()));
            } else if (data[0] == 46) {
                eventBus.postEvent(new StatusPacket(changedEvent.getAddress(), changedEvent.getValue()));
            } else if (data[0] == -63) {
                eventBus.postEvent(new DeviceDataEvent(changedEvent.getAddress(), changedEvent.getValue()));
            } else if (data[0] == 122) {
                eventBus.postEvent(new StatusFlagsEvent(changedEvent.getAddress(), changedEvent.getValue()));
            } else if (data[0] == 123) {
                // Opcode 123 is split further by byte 4 in handleEventPacket; the same helper
                // serves reads.
                handleEventPacket(changedEvent, data);
            } else if (data[0] == 124) {
                eventBus.postEvent(new AlarmSettingEvent(changedEvent.getAddress(), changedEvent.getValue()));
            }
        } else if (uuid.equals(BleUuids.BATTERY_LEVEL)) {
            eventBus.postEvent(new BatteryStatusReadSuccessEvent(changedEvent.getAddress(), changedEvent.getUuid(), changedEvent.getValue()));
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(DescriptorWriteEvent descriptorEvent) {
        switch (descriptorEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                // A successful descriptor write ends the task directly rather than through the
                // callback field. Either way it ends up in finishTask.
                finishTask();
                break;
            default:
                if (debug) {
                    Logger.d("BLE descriptor write characteristics - "
                            + descriptorEvent.toString() + " gatt failure reason ="
                            + descriptorEvent.getStatus());
                }

                eventBus.postEvent(new KeyPacket(descriptorEvent.getAddress()));
                callback.onSubTask(new BLEError(descriptorEvent.getStatus(),
                        "Descriptor write failed"));

                break;
        }
    }

    /**
     * Both checks run independently. A battery-level read posts its event here, and only reads of
     * the 3A02 characteristic are decoded further by opcode.
     */
    private void dispatchCharacteristic(final CharacteristicReadEvent readEvent) {
        if (readEvent.getUuid().equals(BleUuids.BATTERY_LEVEL)) {
            eventBus.postEvent(new BatteryStatusReadSuccessEvent(readEvent.getAddress(), readEvent.getUuid(), readEvent.getValue()));
        }
        if (readEvent.getUuid().equals(BleUuids.NABU_3A02_UUID)) {
            dispatchReadResponse(readEvent);
        }
    }

    // Dispatches on the opcode in the first byte of the response.
    private void dispatchReadResponse(CharacteristicReadEvent readEvent) {
        byte[] data = readEvent.getValue();
        if (data == null || data.length == 0) {
            return;
        }

        // Opcodes 65, 67, 71, 113 to 116 and 40 also look at the GATT status inside their
        // handlers, while the rest are posted as they are. Values from -57 to -12 are opcodes from
        // 0x80 up, written as signed bytes.
        if (data[0] == 65) {
            handleOp65(readEvent);
        } else if (data[0] == 67) {
            handleOp67(readEvent);
        } else if (data[0] == 71) {
            verifyDeviceId(readEvent);
        } else if (data[0] == 113) {
            handleOp113(readEvent);
        } else if (data[0] == 114) {
            handleOp114(readEvent);
        } else if (data[0] == 115) {
            handleOp115(readEvent);
        } else if (data[0] == 116) {
            handleOp116(readEvent);
        } else if (data[0] == 88) {
            eventBus.postEvent(new DeviceCharacteristicEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 89) {
            eventBus.postEvent(new TimeWindowPacket(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 111) {
            eventBus.postEvent(new DeviceDataReceivedEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 90) {
            eventBus.postEvent(new FitnessHistoryEvent(BLETaskService.this, readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 91) {
            eventBus.postEvent(new FitnessDataEvent(BLETaskService.this, readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == -63) {
            eventBus.postEvent(new DeviceDataEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == -57) {
            // For this opcode the event is posted whatever the status, so a failed read also
            // reports a failed authentication.
            eventBus.postEvent(new AuthenticationFailedEvent(readEvent.getAddress()));
        } else if (data[0] == -14) {
            eventBus.postEvent(new DeviceInfoEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == -13) {
            eventBus.postEvent(new DeviceInfoEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == -12) {
            eventBus.postEvent(new DeviceInfoEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 122) {
            eventBus.postEvent(new StatusFlagsEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 123) {
            handleEventPacket(readEvent, data);
        } else if (data[0] == 124) {
            eventBus.postEvent(new AlarmSettingEvent(readEvent.getAddress(), readEvent.getValue()));
        } else if (data[0] == 40) {
            handleOp40(readEvent);
        }
    }

    /**
     * Needs at least five bytes. Subtype 0 posts DeviceTimeInfo and subtype 1 posts
     * DeviceTimeZoneInfo; other values post nothing.
     */
    private void handleEventPacket(CharacteristicEvent event, byte[] data) {
        int getEventType;
        if (data != null && data.length > 4) {
            getEventType = data[4];
            if(getEventType == 0x00){
                eventBus.postEvent(new DeviceTimeInfo(event.getAddress(), event.getValue()));
            } else if (getEventType == 0x01) {
                eventBus.postEvent(new DeviceTimeZoneInfo(event.getAddress(), event.getValue()));
            }
        }
    }

    private void handleOp65(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                eventBus.postEvent(new DeviceConnectEvent(readEvent.getAddress()));
                break;
            default:
                eventBus.postEvent(new DeviceAddressStatusEvent(readEvent.getAddress()));
                break;
        }
    }

    private void handleOp40(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                eventBus.postEvent(new ActivityStatusEvent(readEvent.getAddress(),readEvent.getValue()));
                break;
            default:
                eventBus.postEvent(new DeviceReadyEvent(readEvent.getAddress()));
                break;
        }
    }

    /**
     * The last byte of a successful response is the result. Only 1 passes. Any other value, and an
     * empty payload (which counts as 0), removes three queue entries and posts
     * AuthenticationFailedEvent. A failed read posts the status in a ValueHolder.
     */
    private void handleOp67(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                byte[] data = readEvent.getValue();
                String address = readEvent.getAddress();

                byte result = (data != null && data.length > 0) ? data[data.length - 1] : 0;

                switch (result) {
                    case 1:
                        break;

                    default:
                    // Each remove is guarded, so a queue with fewer than three entries only logs
                    // the extra attempts.
                    taskQueue.remove();
                    taskQueue.remove();
                    taskQueue.remove();

                    eventBus.postEvent(new AuthenticationFailedEvent(address));
                    break;
                }
                break;
            default:
                eventBus.postEvent(new ValueHolder(readEvent.getStatus()));
                break;
        }
    }

    /**
     * Handlers 113 to 116 share one shape: on success they post the raw payload with the address
     * in a typed event; on failure they post only the status in a ValueHolder.
     */
    private void handleOp113(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                byte[] batteryStatus = readEvent.getValue();
                String address = readEvent.getAddress();
                eventBus.postEvent(new BatteryStatusReadSuccessEvent(address, readEvent.getUuid(), batteryStatus));
                break;
            default:
                eventBus.postEvent(new ValueHolder(readEvent.getStatus()));
                break;
        }
    }

    private void handleOp114(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:

                byte[] systemInfo = readEvent.getValue();
                String address = readEvent.getAddress();

                eventBus.postEvent(new SystemInfoReadSuccessEvent(address, systemInfo));

                break;
            default:
                eventBus.postEvent(new ValueHolder(readEvent.getStatus()));
                break;
        }
    }

    private void handleOp115(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                byte[] serialNumber = readEvent.getValue();
                String address = readEvent.getAddress();
                eventBus.postEvent(new SerialNumberEvent(address, serialNumber));
                break;
            default:
                eventBus.postEvent(new ValueHolder(readEvent.getStatus()));
                break;
        }
    }

    private void handleOp116(CharacteristicReadEvent readEvent) {
        switch (readEvent.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                byte[] firmwareVersion = readEvent.getValue();
                String address = readEvent.getAddress();
                eventBus.postEvent(new FirmwareVersionEvent(address, firmwareVersion));
                break;
            default:
                eventBus.postEvent(new ValueHolder(readEvent.getStatus()));
                break;
        }
    }

    /**
     * Only writes to 3A04 and 3A02 are decoded; other UUIDs produce no event beyond the task
     * ending in the caller.
     */
    private void dispatchWrite(CharacteristicWriteEvent writeEvent) {
        if (writeEvent.getUuid().equals(BleUuids.NABU_3A04_UUID)) {
            dispatchWriteOp85(writeEvent);
        } else if (writeEvent.getUuid().equals(BleUuids.NABU_3A02_UUID)) {
            dispatchWriteOp100(writeEvent);
        }
    }

    /**
     * Only opcode 100 is handled; an empty or null payload is ignored.
     */
    private void dispatchWriteOp100(CharacteristicWriteEvent writeEvent) {
        byte[] data = writeEvent.getValue();
        String address = writeEvent.getAddress();
        if (data == null || data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 100:
                handleWriteResult(writeEvent);
                break;
        }
    }

    /**
     * A successful write posts SyncSuccessEvent with byte 4 only when the payload is exactly 11
     * bytes; other lengths post nothing. A failed write posts DeviceDisconnectEvent.
     */
    private void handleWriteResult(CharacteristicWriteEvent event) {
        switch (event.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                byte[] stepGoal = event.getValue();
                String address = event.getAddress();
                int size = stepGoal.length;
                if (size == 11) {
                    eventBus.postEvent(new SyncSuccessEvent(address, stepGoal[4]));
                }
                break;
            default:
                eventBus.postEvent(new DeviceDisconnectEvent(event.getAddress()));
                break;
        }
    }

    /**
     * Only opcode 85 on 3A04 is handled; an empty or null payload is ignored.
     */
    private void dispatchWriteOp85(CharacteristicWriteEvent writeProfileEvent) {
        byte[] data = writeProfileEvent.getValue();
        String address = writeProfileEvent.getAddress();
        if (data == null || data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 85:
                handleDescriptorResult(writeProfileEvent);
                break;
        }
    }

    /**
     * On success, a DeviceConnectionEvent is posted only for a 3-byte payload whose byte 2 is 1. A
     * failure posts DeviceAddressEvent.
     */
    private void handleDescriptorResult(final CharacteristicWriteEvent event) {
        switch (event.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                byte[] data = event.getValue();

                String address = event.getAddress();

                int size = data.length;
                if (size == 3 && data[2] == 1) {
                    eventBus.postEvent(new DeviceConnectionEvent(address));
                }
                break;
            default:
                eventBus.postEvent(new DeviceAddressEvent(event.getAddress()));
                break;
        }
    }

    /**
     * Compares bytes 4 and 5 of a 6-byte response with a checksum of a key derived from the
     * current user's id, in swapped order: byte 4 against localBytes[1] and byte 5 against
     * localBytes[0]. A match posts AuthenticationSuccessEvent. A wrong length or a mismatch posts
     * nothing, while a failed read or any exception, such as a missing user, posts
     * AuthenticationFailedEvent.
     */
    private void verifyDeviceId(final CharacteristicReadEvent readEvent){
        try {
            switch (readEvent.getStatus()) {
                case BluetoothGatt.GATT_SUCCESS:
                    byte[] data = readEvent.getValue();
                    if (data.length == 6) {
                        byte[] localBytes = Checksum.computeChecksum(UuidEncoder.getInstance().deriveKey(apiClient.getCurrentUser(BLETaskService.this).GetId()));
                        if (data[4] == localBytes[1] && data[5] == localBytes[0]) {
                            eventBus.postEvent(new AuthenticationSuccessEvent(readEvent.getAddress()));
                        }
                    }
                    break;
                default:
                    eventBus.postEvent(new AuthenticationFailedEvent(readEvent.getAddress()));
                    break;
            }
        } catch (Exception e){
            eventBus.postEvent(new AuthenticationFailedEvent(readEvent.getAddress()));
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void run() {
        if (busy) {
            eventBus.postEvent(new DeviceRemovedEvent(currentTask.mAddress));
            finishTask();
        }
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(IntValue intValue) {
        try {
            if (intValue.getValue() == 10) {
                taskQueue.removeAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
