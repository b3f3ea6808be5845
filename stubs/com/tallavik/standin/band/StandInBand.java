/*
 * Stand-in for the fitness band itself (a Bluetooth LE device, not rebuilt here): a plain
 * peripheral that lets the app's own BLE code run under Robolectric's Bluetooth shadows
 * (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothGatt). It is reached through
 * reflection, because stubs/ is compiled with the app, where Robolectric is not on the class path.
 *
 * Use (in a Robolectric test, with the phone's Bluetooth adapter enabled):
 *   StandInBand band = new StandInBand("C0:FF:EE:00:00:01", "03", "1234")   // address, model, PIN
 *           .addMinute(utcMillis, steps, distance, calories, activeMinutes)   // minute data it holds
 *           .switchOn();                 // advertises every 500 ms until a phone connects
 *   band.writes()      every value the app wrote on 3A02, in order (empty writes included)
 *   band.ownerKey()    the key the app handed over in its key packet (null before pairing)
 *   band.ownedBy(key)  a band paired earlier, which keeps that owner key
 *   band.minutePackets()  the 0x10 packets it sends on 3A01 for the minutes it holds
 *   band.addSleep(utcStart, "0011110")  a night, one character a minute; band.sleepPackets()
 *                      the 0x12 header and 0x13 data packets it sends for it
 *   band.tap()         the wearer taps the band: an X band (model "02") shows its PIN (0xC1 on 3A03)
 *   band.goAway()      the band leaves radio range: the link drops
 *   band.pressButton() the wearer presses the band's button: with the remote control on (0x77),
 *                      the band sends 0x2E on 3A03 with event 2 and the action it keeps from 0x77
 *   band.shakeHands()  the wearer shakes hands with another wearer: the band sends 0x2F on 3A03
 *   band.battery       level read on 0x2A19 (set it before the phone connects)
 *   band.inBootloader()  whether the band took the bootloader command ({0x55, 0x03, 0x01} on 3A04 or 7706)
 *   band.onOldFirmware()  an X band before its migration: it advertises and serves SERVICE_UUID
 *                      (call it before switchOn)
 * The phone side for tests is src/test/java/com/tallavik/standin/band/BandPhone: newProcess()
 * (forgets singletons of an earlier test), bluetoothOn(), runUntil(fakeMillis, condition) (runs
 * the main looper and the services the app starts, as the system would), started(), service().
 *
 * What it is: a GATT server with the service WearableDevice.DEFAULT_UUID (3A01 data notify and
 * indicate, 3A02 command write and read, 3A03 events, 3A04) and the battery service 180F/2A19.
 * The advert lists DEFAULT_UUID and the manufacturer field (type, model) that
 * WearableDevice.fromBluetoothDevice reads. Packets are laid out as opcode, total length, flags,
 * message number, payload; flag 0x40 marks a payload encoded with XxteaCodec under the owner key.
 *
 * What it answers (3A02 reads return the band's latest reply; a command without one leaves it as
 * it was). Every command's payload is kept: band.kept(opcode) reads back the last one.
 *   0x40 reset        forgets the owner key and the PIN; replies 0x41
 *   0x42 PIN, 0x44    a wrong PIN: 0x43 with result 0; right PIN, owner key known: 0x47 with the
 *                     key's Checksum, its bytes 1 then 0; right PIN, no key yet: 0x43 with result 1
 *   0x46 key packet   after a right PIN: keeps the key, replies 0x47 with its Checksum
 *   0x67 time, 0x79   set the band's clock (slot 0) or world time (0x79 slot 1); 0x7A n replies
 *                     0x7B with slot n's time and zone; 0x52 sets the flags that 0x78 replies (0x7A)
 *   0x64 alarm slot   kept (band.alarm(slot)); 0x7B n replies 0x7C with slot n (a watch's wearer
 *                     sets one with band.alarmSetOnBand)
 *   0x70..0x73        battery 0x71, system info 0x72, serial 0x73, firmware 0x74
 *   0x57, 0x59, 0x5A  the minute record at a UTC minute (0x58), a day's totals (0x5A), today's
 *                     totals (0x5B), from the minutes added; encoded under the owner key
 *   0x25, 0x27        a custom icon's parts, then its end: keeps the icon (band.icon(index)) and
 *                     replies 0x28 with the icon index
 *   0x30, 0x32, 0x33  a notification's header, title and body parts (0x22, 0x23 alike): the text,
 *                     decoded under the owner key, is shown (band.shown()); 0x50 with its id clears it
 *   0x60              (the app sends it to start a live feed) notifies today's totals once on 3A01
 *                     as 0x14: steps, distance, calories (3 bytes each), active minutes, 0 (2 each)
 *   CCCD on 3A01      turning notifications or indications on sends the minute records the band
 *                     holds, one 0x10 packet each (encoded once it has the owner key), then its
 *                     nights (0x12, 0x13), and clears them
 */
package com.tallavik.standin.band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.controller.utils.Checksum;
import com.tallavik.android.nabu.controller.utils.XxteaCodec;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class StandInBand {

    private static final long ADVERT_INTERVAL_MS = 500;

    public final String address;
    public final String model;
    public String pin;
    public int battery = 80;
    public boolean charging;
    /** System info read back with 0x71 (answered 0x72), serial (0x72, twelve characters) and firmware (0x73). */
    public int[] hardware = {1, 0, 0, 0};
    public int[] software = {3, 0, 0, 0};   // newer than any firmware the app carries
    public String serial = "BAND00000001";
    public String firmware = "1.0.0";

    private final List<byte[]> minuteRecords = new ArrayList<>();
    private final List<byte[]> sleepPackets = new ArrayList<>();
    private final List<byte[]> recorded = new ArrayList<>();
    private final Map<Integer, byte[]> kept = new HashMap<>();
    private final byte[][] alarms = new byte[11][];
    private final Map<Integer, byte[]> icons = new HashMap<>();
    private final byte[] iconArt = new byte[32];
    private byte[] shownId;
    private ByteArrayOutputStream[] shown;
    private final byte[][] watchTimes = new byte[2][];
    private final long[] watchOffsets = new long[2];
    private int iconIndex;
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] ownerKey;
    private boolean pinAccepted;
    private byte[] reply = new byte[0];
    private int messageNumber;
    private long clockOffsetMinutes;
    private boolean advertising;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private UUID serviceUuid = WearableDevice.DEFAULT_UUID;
    private boolean bootloader;

    public StandInBand(String address, String model, String pin) {
        this.address = address;
        this.model = model;
        this.pin = pin;
    }

    /** One minute of activity the band has recorded and will send, stamped with its UTC start. */
    public StandInBand addMinute(long utcMillis, int steps, int distance, int calories, int activeMinutes) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTimeInMillis(utcMillis);
        byte[] record = ByteBuffer.allocate(16)
                .put((byte) (utc.get(Calendar.YEAR) % 100)).put((byte) (utc.get(Calendar.MONTH) + 1))
                .put((byte) utc.get(Calendar.DAY_OF_MONTH)).put((byte) utc.get(Calendar.HOUR_OF_DAY))
                .put((byte) utc.get(Calendar.MINUTE))
                .putShort((short) steps).putShort((short) distance).putShort((short) calories)
                .putShort((short) activeMinutes)
                .array();
        synchronized (minuteRecords) {
            minuteRecords.add(record);
            recorded.add(record);
        }
        return this;
    }

    /** Powers the band on: the phone's adapter knows it, and it advertises until connected. */
    public StandInBand switchOn() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Object shadowDevice = shadow(device);
        Class<?> interceptorType = type("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
        Object interceptor = Proxy.newProxyInstance(interceptorType.getClassLoader(), new Class<?>[]{interceptorType},
                (proxy, method, args) -> {
                    if (method.getName().equals("onNewGattConnection")) {
                        onConnect((BluetoothGatt) args[0]);
                    }
                    return null;
                });
        call(shadowDevice, "setGattConnectionInterceptor", new Class<?>[]{interceptorType}, interceptor);
        call(shadowDevice, "setName", new Class<?>[]{String.class}, "Band");
        advertising = true;
        handler.post(advert);
        return this;
    }

    public List<byte[]> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    public byte[] ownerKey() {
        return ownerKey;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The wearer taps the band; an X band answers by showing its PIN to the phone. */
    public void tap() {
        if (gatt != null && "02".equals(model)) {
            byte[] shown = new byte[9];
            shown[0] = (byte) 0xC1;
            shown[1] = 9;
            shown[3] = 1;
            for (int i = 0; i < 4; i++) {
                shown[5 + i] = (byte) (pin.charAt(i) - '0');
            }
            sendNotification(BleUuids.NABU_3A03_UUID, shown);
        }
    }

    /** The band leaves radio range: the phone sees the link drop, and the band advertises again. */
    public void goAway() {
        if (gatt != null) {
            BluetoothGatt lost = gatt;
            gatt = null;
            appCallback.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private final Runnable advert = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            Object shadowAdapter = shadow(BluetoothAdapter.getDefaultAdapter());
            @SuppressWarnings("unchecked")
            Iterable<BluetoothAdapter.LeScanCallback> scanners = new ArrayList<>((java.util.Set<BluetoothAdapter.LeScanCallback>)
                    call(shadowAdapter, "getLeScanCallbacks", new Class<?>[0]));
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            for (BluetoothAdapter.LeScanCallback scanner : scanners) {
                scanner.onLeScan(device, -50, advertRecord());
            }
            handler.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    /** Complete list of 128-bit service UUIDs (little-endian), then manufacturer data: type, model. */
    private byte[] advertRecord() {
        UUID service = serviceUuid;
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        byte type = (byte) ("04".equals(model) ? 2 : 1);
        return ByteBuffer.allocate(31)
                .put((byte) 17).put((byte) 0x07).put(uuid.array())
                .put((byte) 3).put((byte) 0xFF).put(type).put((byte) Integer.parseInt(model))
                .array();
    }

    private void onConnect(final BluetoothGatt newGatt) {
        Object shadowGatt = shadow(newGatt);
        appCallback = (BluetoothGattCallback) call(shadowGatt, "getGattCallback", new Class<?>[0]);
        call(shadowGatt, "setGattCallback", new Class<?>[]{BluetoothGattCallback.class}, link);
        call(shadowGatt, "addDiscoverableService", new Class<?>[]{BluetoothGattService.class}, bandService());
        call(shadowGatt, "addDiscoverableService", new Class<?>[]{BluetoothGattService.class}, batteryService());
        gatt = newGatt;
        advertising = false;
        pinAccepted = false;
        // The link comes up a moment later, as a radio connection does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == newGatt) {
                    newGatt.connect();
                }
            }
        }, 50);
    }

    private BluetoothGattService bandService() {
        BluetoothGattService service = new BluetoothGattService(serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        service.addCharacteristic(characteristic(BleUuids.NABU_3A01_UUID, notify | BluetoothGattCharacteristic.PROPERTY_READ));
        service.addCharacteristic(characteristic(BleUuids.NABU_3A02_UUID, rw | notify));
        service.addCharacteristic(characteristic(BleUuids.NABU_3A03_UUID, rw | notify));
        service.addCharacteristic(characteristic(BleUuids.NABU_3A04_UUID, rw | notify));
        service.addCharacteristic(characteristic(BleUuids.UUID_7706, rw));
        return service;
    }

    private BluetoothGattService batteryService() {
        BluetoothGattService service = new BluetoothGattService(BleUuids.BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = characteristic(BleUuids.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        level.setValue(new byte[]{(byte) battery});
        service.addCharacteristic(level);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The radio link: passes every callback on to the app, and lets the band see what arrives. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                gatt = null;
                advertising = true;
                handler.postDelayed(advert, ADVERT_INTERVAL_MS);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            appCallback.onCharacteristicWrite(g, c, status);
            if (BleUuids.NABU_3A02_UUID.equals(c.getUuid())) {
                writes.add(value);
                onCommand(value);
                c.setValue(reply);
            } else if (BleUuids.NABU_3A04_UUID.equals(c.getUuid()) || BleUuids.UUID_7706.equals(c.getUuid())) {
                bootloader = Arrays.equals(value, new byte[]{0x55, 0x03, 0x01});
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
            byte[] value = d.getValue();
            if (BleUuids.NABU_3A01_UUID.equals(d.getCharacteristic().getUuid()) && value != null
                    && value.length > 0 && value[0] != 0) {
                sendMinuteRecords();
            }
        }
    };

    private void onCommand(byte[] value) {
        if (value.length < 4) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(value, 4, value.length);
        kept.put(value[0] & 0xFF, payload);
        switch (value[0] & 0xFF) {
            case 0x40:
                // reset: the band forgets its owner and waits for a PIN
                ownerKey = null;
                pinAccepted = false;
                reply = packet(0x41, new byte[0]);
                break;
            case 0x42:
                boolean right = value.length >= 8 && pin != null && pin.length() == 4;
                for (int i = 0; right && i < 4; i++) {
                    right = value[4 + i] == pin.charAt(i) - '0';
                }
                pinAccepted = right;
                reply = authReply();
                break;
            case 0x44:
                reply = authReply();
                break;
            case 0x46:
                if (pinAccepted && value.length >= 20) {
                    ownerKey = Arrays.copyOfRange(value, 4, 20);
                    reply = keyReply();
                }
                break;
            case 0x67:
                if (value.length >= 14) {
                    // Phone time in UTC and the offset of the wearer's zone: the band's own clock.
                    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    utc.set(2000 + value[4], value[5] - 1, value[6], value[8], value[9], value[10]);
                    clockOffsetMinutes = (utc.getTimeInMillis() - System.currentTimeMillis()) / 60000L;
                    int minutes = ((value[12] & 0xFF) << 8) | (value[13] & 0xFF);
                    setWatchTime(0, new byte[]{0, 0, value[4], value[5], value[6], value[8], value[9], value[10], value[7],
                            (byte) (minutes / 60), (byte) (minutes % 60), value[11]});
                    watchOffsets[0] += (value[11] == 1 ? -1 : 1) * minutes * 60000L;
                }
                break;
            case 0x56:
                if (payload.length >= 6) {
                    Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    gmt.set(2000 + payload[1], payload[2] - 1, payload[3], payload[4], payload[5], 0);
                    clockOffsetMinutes = (gmt.getTimeInMillis() - System.currentTimeMillis()) / 60000L;
                }
                break;
            case 0x79:
                // a watch time: slot 0 the watch's own, 1 the world time
                if (payload.length >= 12 && payload[0] >= 0 && payload[0] < 2) {
                    setWatchTime(payload[0], payload);
                }
                break;
            case 0x7A:
                if (payload.length > 0 && payload[0] >= 0 && payload[0] < 2 && watchTimes[payload[0]] != null) {
                    reply = watchTimeReply(payload[0]);
                }
                break;
            case 0x78:
                byte[] flags = kept.containsKey(0x52) ? kept.get(0x52) : new byte[2];
                reply = packet(0x7A, new byte[]{flags[0], flags[1]});
                break;
            case 0x64:
                if (payload.length >= 7 && payload[0] >= 0 && payload[0] < alarms.length) {
                    alarms[payload[0]] = payload;
                }
                break;
            case 0x7B:
                if (payload.length > 0 && payload[0] >= 0 && payload[0] < alarms.length) {
                    byte[] alarm = alarms[payload[0]] == null ? new byte[7] : alarms[payload[0]];
                    reply = packet(0x7C, new byte[]{payload[0], alarm[1], alarm[2], alarm[3], alarm[4]});
                }
                break;
            case 0x70:
                reply = packet(0x71, new byte[]{(byte) battery, (byte) (charging ? 1 : 0)});
                break;
            case 0x71:
                byte type = (byte) ("04".equals(model) ? 2 : 1);
                reply = packet(0x72, new byte[]{type, (byte) Integer.parseInt(model),
                        (byte) hardware[0], (byte) hardware[1], (byte) hardware[2], (byte) hardware[3],
                        (byte) software[0], (byte) software[1], (byte) software[2], (byte) software[3]});
                break;
            case 0x72:
                reply = packet(0x73, Arrays.copyOf(serial.getBytes(), 12));
                break;
            case 0x73:
                reply = packet(0x74, Arrays.copyOf(firmware.getBytes(), 15));
                break;
            case 0x57:
                // the minute record that starts at the given UTC minute, if the band holds it
                synchronized (minuteRecords) {
                    for (byte[] record : recorded) {
                        if (payload.length >= 5 && Arrays.equals(Arrays.copyOf(record, 5), Arrays.copyOf(payload, 5))) {
                            byte[] plain = new byte[16];
                            System.arraycopy(record, 0, plain, 1, 13);
                            reply = coded(0x58, plain);
                        }
                    }
                }
                break;
            case 0x59:
                // a past day's totals: the minutes recorded on that day of the band's zone
                if (payload.length >= 4) {
                    int[] sums = totals(payload[1], payload[2], payload[3]);
                    reply = coded(0x5A, ByteBuffer.allocate(16).put((byte) 0).put(payload, 1, 3)
                            .put(bytes24(sums[0])).put(bytes24(sums[1])).putShort((short) sums[2]).putShort((short) sums[3])
                            .array());
                }
                break;
            case 0x5A:
                // today's totals so far
                Calendar today = Calendar.getInstance();
                int[] sums = totals(today.get(Calendar.YEAR) % 100, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
                reply = coded(0x5B, ByteBuffer.allocate(16).put(bytes24(sums[0])).put(bytes24(sums[1]))
                        .put(bytes24(sums[2])).putShort((short) sums[3]).array());
                break;
            case 0x25:
                if ((value[2] & 0xFF) == 0x80 && payload.length >= 2) {
                    iconIndex = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                } else if ((value[2] & 0x7F) >= 2 && (value[2] & 0x7F) <= 3 && payload.length >= 16) {
                    // the icon's 32 bytes: part 0x82 the first half, part 0x03 the second
                    System.arraycopy(payload, 0, iconArt, ((value[2] & 0x7F) - 2) * 16, 16);
                }
                break;
            case 0x27:
                icons.put(iconIndex, iconArt.clone());
                reply = packet(0x28, new byte[]{(byte) (iconIndex >> 8), (byte) iconIndex, 0, 0});
                break;
            case 0x30:
                // a new notification: its id, then its title and body follow
                shownId = Arrays.copyOf(payload, 4);
                shown = new ByteArrayOutputStream[]{new ByteArrayOutputStream(), new ByteArrayOutputStream()};
                break;
            case 0x32:
            case 0x22:
                if (shown == null) {
                    shown = new ByteArrayOutputStream[]{new ByteArrayOutputStream(), new ByteArrayOutputStream()};
                }
                if (ownerKey != null) {
                    byte[] title = XxteaCodec.decrypt(payload, ownerKey);
                    shown[0].reset();
                    shown[0].write(title, 0, title.length);
                }
                break;
            case 0x33:
            case 0x23:
                // body parts in order; the low bits of the flags count the part, 0 for the first
                if (shown != null && ownerKey != null) {
                    byte[] part = XxteaCodec.decrypt(payload, ownerKey);
                    if ((value[2] & 0x0F) == 0) {
                        shown[1].reset();
                    }
                    shown[1].write(part, 0, part.length);
                }
                break;
            case 0x50:
                if (Arrays.equals(payload, shownId)) {
                    shown = null;
                }
                break;
            case 0x60:
                Calendar now = Calendar.getInstance();
                int[] live = totals(now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
                final byte[] livePacket = coded(0x14, ByteBuffer.allocate(16).put(bytes24(live[0])).put(bytes24(live[1]))
                        .put(bytes24(live[2])).putShort((short) live[3]).array());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendNotification(BleUuids.NABU_3A01_UUID, livePacket);
                    }
                }, 20);
                break;
            default:
                break;
        }
    }

    /** What the band answers after a PIN: refused (0x43, 0), accepted and owned (0x47), accepted (0x43, 1). */
    private byte[] authReply() {
        if (!pinAccepted) {
            return packet(0x43, new byte[]{0});
        }
        return ownerKey != null ? keyReply() : packet(0x43, new byte[]{1});
    }

    /** Keeps a watch time (slot, toggle, yy M d H m s, weekday, zone hours, minutes, sign) as an offset to the phone's clock. */
    private void setWatchTime(int slot, byte[] payload) {
        Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        wall.clear();
        wall.set(2000 + payload[2], payload[3] - 1, payload[4], payload[5], payload[6], payload[7]);
        watchOffsets[slot] = wall.getTimeInMillis() - System.currentTimeMillis();
        watchTimes[slot] = payload.clone();
    }

    private byte[] watchTimeReply(int slot) {
        Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        wall.setTimeInMillis(System.currentTimeMillis() + watchOffsets[slot]);
        byte[] zone = watchTimes[slot];
        return packet(0x7B, new byte[]{(byte) slot, (byte) (wall.get(Calendar.YEAR) % 100),
                (byte) (wall.get(Calendar.MONTH) + 1), (byte) wall.get(Calendar.DAY_OF_MONTH),
                (byte) wall.get(Calendar.HOUR_OF_DAY), (byte) wall.get(Calendar.MINUTE), (byte) wall.get(Calendar.SECOND),
                (byte) (wall.get(Calendar.DAY_OF_WEEK) - 1), zone[9], zone[10], zone[11]});
    }

    /** Steps, distance, calories and active minutes of the minutes recorded on a day of the band's zone. */
    private int[] totals(int year, int month, int day) {
        int[] sums = new int[4];
        Calendar local = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        synchronized (minuteRecords) {
            for (byte[] record : recorded) {
                utc.clear();
                utc.set(2000 + record[0], record[1] - 1, record[2], record[3], record[4]);
                local.setTimeInMillis(utc.getTimeInMillis());
                if (local.get(Calendar.YEAR) % 100 == year && local.get(Calendar.MONTH) + 1 == month
                        && local.get(Calendar.DAY_OF_MONTH) == day) {
                    ByteBuffer b = ByteBuffer.wrap(record, 5, 8);
                    for (int i = 0; i < 4; i++) {
                        sums[i] += b.getShort() & 0xFFFF;
                    }
                }
            }
        }
        return sums;
    }

    private static byte[] bytes24(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** A reply whose payload is encoded under the owner key (flag 0x40) once the band has one. */
    private byte[] coded(int opcode, byte[] plain) {
        boolean encoded = ownerKey != null;
        byte[] sent = packet(opcode, encoded ? XxteaCodec.encrypt(plain, ownerKey) : plain);
        sent[2] = (byte) (encoded ? 0x40 : 0);
        return sent;
    }

    /** The payload of the last command with that opcode that the band took, or null. */
    public byte[] kept(int opcode) {
        return kept.get(opcode);
    }

    /** The alarm slot as the band holds it (id, state, hour, minute, weekday bits, 0, 0), or null. */
    public byte[] alarm(int slot) {
        return alarms[slot];
    }

    /** The watch time of a slot as last set (see setWatchTime), or null. */
    public byte[] watchTime(int slot) {
        return watchTimes[slot];
    }

    private byte[] keyReply() {
        byte[] checksum = Checksum.computeChecksum(ownerKey);
        return packet(0x47, new byte[]{checksum[1], checksum[0]});
    }

    private byte[] packet(int opcode, byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).put((byte) opcode).put((byte) (4 + payload.length))
                .put((byte) 0).put((byte) (++messageNumber)).put(payload).array();
    }

    private void sendMinuteRecords() {
        List<byte[]> packets = minutePackets();
        packets.addAll(sleepPackets());
        sleepPackets.clear();
        synchronized (minuteRecords) {
            minuteRecords.clear();
        }
        long delay = 20;
        for (final byte[] data : packets) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendNotification(BleUuids.NABU_3A01_UUID, data);
                }
            }, delay);
            delay += 20;
        }
    }

    /**
     * The 0x10 packets (notified on 3A01) for the minute records the band holds: the record is
     * encoded under the owner key, flag 0x40, once the band has one; plain otherwise.
     */
    public List<byte[]> minutePackets() {
        List<byte[]> packets = new ArrayList<>();
        synchronized (minuteRecords) {
            for (byte[] record : minuteRecords) {
                boolean encoded = ownerKey != null;
                byte[] payload = encoded ? XxteaCodec.encrypt(record.clone(), ownerKey) : record;
                packets.add(ByteBuffer.allocate(4 + payload.length).put((byte) 0x10)
                        .put((byte) (4 + payload.length)).put((byte) (encoded ? 0x40 : 0))
                        .put((byte) (++messageNumber)).put(payload).array());
            }
        }
        return packets;
    }

    /**
     * A night the band recorded, one character a minute from its UTC start ('1' asleep, '0'
     * awake); it is sent as a 0x12 header (start yy M d H m, then the minute count) and 0x13 data
     * packets of 16 bytes, one bit a minute, most significant bit first.
     */
    public StandInBand addSleep(long utcStartMillis, String minutes) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTimeInMillis(utcStartMillis);
        byte[] header = ByteBuffer.allocate(8)
                .put((byte) (utc.get(Calendar.YEAR) % 100)).put((byte) (utc.get(Calendar.MONTH) + 1))
                .put((byte) utc.get(Calendar.DAY_OF_MONTH)).put((byte) utc.get(Calendar.HOUR_OF_DAY))
                .put((byte) utc.get(Calendar.MINUTE)).putShort((short) minutes.length())
                .array();
        sleepPackets.add(packet(0x12, 7, header));
        byte[] bits = new byte[((minutes.length() + 127) / 128) * 16];
        for (int i = 0; i < minutes.length(); i++) {
            if (minutes.charAt(i) == '1') {
                bits[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        for (int offset = 0; offset < bits.length; offset += 16) {
            sleepPackets.add(packet(0x13, 16, Arrays.copyOfRange(bits, offset, offset + 16)));
        }
        return this;
    }

    /** The 0x12/0x13 packets (notified on 3A01) for the nights the band holds. */
    public List<byte[]> sleepPackets() {
        List<byte[]> packets = new ArrayList<>();
        for (byte[] plain : sleepPackets) {
            boolean encoded = ownerKey != null;
            byte[] payload = Arrays.copyOfRange(plain, 4, plain.length);
            byte[] sent = ByteBuffer.allocate(plain.length).put(plain, 0, 4).put(encoded ? XxteaCodec.encrypt(payload, ownerKey) : payload).array();
            sent[2] = (byte) (encoded ? 0x40 : 0);
            packets.add(sent);
        }
        return packets;
    }

    /** A data packet before encoding: tag, length of tag, header and meaningful bytes, flags, number, then the bytes padded to the cipher block. */
    private byte[] packet(int tag, int meaningful, byte[] padded) {
        return ByteBuffer.allocate(4 + padded.length).put((byte) tag).put((byte) (4 + meaningful)).put((byte) 0)
                .put((byte) (++messageNumber)).put(padded).array();
    }

    /** A band paired earlier: it keeps the owner key handed over then (UuidEncoder.deriveKey). */
    public StandInBand ownedBy(byte[] key) {
        ownerKey = key == null ? null : key.clone();
        return this;
    }

    @SuppressWarnings("deprecation")
    private void sendNotification(UUID characteristic, byte[] value) {
        BluetoothGatt g = gatt;
        if (g == null || g.getService(serviceUuid) == null) {
            return;
        }
        BluetoothGattCharacteristic c = g.getService(serviceUuid).getCharacteristic(characteristic);
        c.setValue(value);
        appCallback.onCharacteristicChanged(g, c);
    }

    public long clockOffsetMinutes() {
        return clockOffsetMinutes;
    }

    /** The wearer presses the button; with the remote control on, the band sends its kept action (0x2E on 3A03). */
    public void pressButton() {
        byte[] remote = kept(0x77);
        if (remote != null && remote.length >= 3 && remote[0] != 0) {
            sendNotification(BleUuids.NABU_3A03_UUID, packet(0x2E, new byte[]{0, 2, remote[2]}));
        }
    }

    /** The wearer shakes hands with another wearer; the band tells the phone (0x2F on 3A03). */
    public void shakeHands() {
        sendNotification(BleUuids.NABU_3A03_UUID, packet(0x2F, new byte[0]));
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the stand-in band runs under Robolectric only", e);
        }
    }

    private static Object shadow(Object real) {
        return call(null, type("org.robolectric.shadow.api.Shadow"), "extract", new Class<?>[]{Object.class}, real);
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        return call(target, target.getClass(), name, types, args);
    }

    private static Object call(Object target, Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method m = owner.getMethod(name, types);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Whether the last write on 3A04 (or 7706) was the bootloader command. */
    public boolean inBootloader() {
        return bootloader;
    }

    /** An X band on the firmware before its migration: it advertises and serves SERVICE_UUID. */
    public StandInBand onOldFirmware() {
        serviceUuid = WearableDevice.SERVICE_UUID;
        return this;
    }

    /** The notification the band shows: its title and body as decoded, or null (none, or cleared). */
    public String[] shown() {
        return shown == null ? null : new String[]{text(shown[0].toByteArray()), text(shown[1].toByteArray())};
    }

    /** The 32 bytes of the custom icon kept at that index, or null. */
    public byte[] icon(int index) {
        return icons.get(index);
    }

    /** Notification text as decoded: UTF-8, zero-padded to the cipher block. */
    private static String text(byte[] plain) {
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return new String(plain, 0, end, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The wearer sets an alarm on the band itself (a watch): slot, on, hour, minute, weekday bits (Sunday bit 0). */
    public StandInBand alarmSetOnBand(int slot, int hour, int minute, int days) {
        alarms[slot] = new byte[]{(byte) slot, 1, (byte) hour, (byte) minute, (byte) days, 0, 0};
        return this;
    }
}
