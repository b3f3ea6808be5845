/*
 * Runs one timed Bluetooth LE scan per start, keeping devices that advertise one of the requested
 * service UUIDs at -75 dBm or stronger. onStartCommand parses the UUID extras and starts the scan,
 * the scan callback fills a shared map from device to signal magnitude, and a delayed task ends
 * the scan after a fixed period. Ending the scan posts a BLEScanCompletedEvent with the devices
 * sorted strongest first, then stops the service.
 */
package com.tallavik.android.nabu.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.event.BLEScanCompletedEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BLEScanService extends Service {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Scan length in milliseconds, used by startLeScan as the timeout of each scan.
     */
    private final int scanPeriod = 3000;
    boolean verbose = false;
    private Handler handler;
    /**
     * Keys are devices and values are absolute RSSI, so a smaller number means a stronger signal;
     * the map is rebuilt empty at each start.
     */
    private Map<WearableDevice, Integer> scanResults = null;
    private boolean scanning = false;
    private String deviceAddress = "";
    private String deviceName = "";
    private int scanCount = 0;
    private UUID[] deviceUuids;

    /* Event Bus Wrapper */
    private EventBusWrapper eventBus;

    public BLEScanService() {
        eventBus = EventBusWrapper.getInstance();
    }

    /*
     * BLE Listeners
     */
    /**
     * LeScanCallback for the scanner
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            List<UUID> recordUUIDs = parseServiceUuids(record);

            // Example: rssi -70 gives 70 and is kept, while -80 gives 80 and is dropped.
            if (Math.abs(rssi) <= 75) { // Keeps devices with an RSSI of -75 dBm or stronger
                // A device advertising several requested UUIDs is built once per match, each with
                // that UUID; whether these collapse into one map entry depends on WearableDevice
                // equality.
                for (UUID deviceUUID : deviceUuids) {
                    if (recordUUIDs.contains(deviceUUID)) {
                        if (verbose) {
                            Logger.e(device.getAddress() + " " + Math.abs(rssi));
                        }
                        // ADD the device to scanResults
                        WearableDevice wearableDevice = WearableDevice.fromBluetoothDevice(device, deviceUUID, record);
                        scanResults.put(wearableDevice, Math.abs(rssi));
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Cancels the pending timed stop so it cannot run after the service is gone.
            handler.removeCallbacksAndMessages(null);
        }

        // Destroying the service mid-scan still ends the scan and posts the results gathered so
        // far.
        if (scanning) {
            stopScan();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a scan runs is ignored and neither extends nor restarts it.
        if (!scanning) {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            // Requires an intent carrying a string array under EXTRA_DEVICE_UUID; a missing intent
            // or extra throws, and a malformed UUID string throws from UUID.fromString.
            final Bundle extras = intent.getExtras();
            String[] uuidSrings = extras.getStringArray("EXTRA_DEVICE_UUID");

            deviceUuids = new UUID[uuidSrings.length];
            for (int i = 0; i < deviceUuids.length; i++) {
                deviceUuids[i] = UUID.fromString(uuidSrings[i]);
            }

            /* Scans only when Bluetooth is available and enabled,
             * otherwise stops the service. */
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                scanResults = new ConcurrentHashMap<>(2);
                scanCount = 0;
                setScanning(true);
            } else {
                // With Bluetooth off or absent no scan runs and no completion event is posted, so
                // listeners waiting for results get nothing.
                stopSelf();
            }
        }

        // The system will not recreate the service after killing it; a new scan needs a new start.
        return START_NOT_STICKY;
    }

    private void setScanning(boolean start) {
        if (start) {
            startLeScan(scanPeriod);
        } else {
            stopScan();
        }
    }

    private void startLeScan(int timeout) {
        // Created on the thread running onStartCommand, the main thread for a started service, so
        // the timed stop runs there too.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, timeout);
        scanning = true;
        // If startLeScan throws, the exception is only printed; the timer posted above still fires
        // and reports an empty result.
        try {
            bluetoothAdapter.startLeScan(leScanCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops scanning
     */
    private void stopScan() {
        // Cleared first so that onDestroy, reached through stopSelf below, does not stop and
        // report a second time.
        scanning = false;

        try {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (verbose) {
            Logger.d("Scanning count" + scanCount);
        }

        // Posts null instead of an empty list when nothing was found, since sortDevicesByRssi
        // returns null for an empty map.
        eventBus.postEvent(new BLEScanCompletedEvent(sortDevicesByRssi(scanResults)));
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Walks advertising data as length-type-value structures, where each length byte counts the
     * type byte plus the data after it. Only 16-bit and 128-bit service UUID lists are decoded;
     * other types are skipped.
     */
    public static List<UUID> parseServiceUuids(byte[] advData) {
        List<UUID> uuids = new ArrayList<>(3);
        int offset = 0;
        // Stops when fewer than three bytes remain, the minimum for a length, a type and one data
        // byte, or at a zero length, which ends the meaningful data.
        while (offset < advData.length - 2) {
            int len = advData[offset++] & 0xFF;
            if (len == 0) break;

            // Read as a signed byte, so type values above 0x7F become negative and fall to the
            // default skip.
            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 1 && offset + 1 < advData.length) {
                        // The two bytes come low first: 0x0F then 0x18 gives 0x180F, formatted
                        // into the Bluetooth base UUID as 0000180f-0000-1000-8000-00805f9b34fb,
                        // equal to BleUuids.BATTERY_SERVICE.
                        int uuid16 = advData[offset++] & 0xFF;
                        uuid16 += ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (len >= 16) {
                        try {
                            // Reverse to make it big-endian representation
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));

                            // Moving
                            offset += 15;
                            len -= 16;
                        } catch (IndexOutOfBoundsException e) {
                            // Ignore
                            offset += 15;
                            // If fewer than 16 bytes remain, wrap throws before reading; that UUID
                            // is dropped and the loop still advances so it ends.
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // Skips the data of unhandled types; len includes the type byte already
                    // consumed, hence len - 1.
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }

    /**
     * Sorts the scan results based on rssi.
     *
     * @param scanRes Map of scan results
     * @return List of {@link WearableDevice} sorted based on rssi
     */
    public static List<WearableDevice> sortDevicesByRssi(
            Map<WearableDevice, Integer> scanRes) {
        List<WearableDevice> devices = null;

        // A null or empty map returns null, not an empty list.
        if (scanRes != null && scanRes.size() > 0) {
            List<Map.Entry<WearableDevice, Integer>> list = new LinkedList<Map.Entry<WearableDevice, Integer>>(scanRes.entrySet());

            Collections.sort(list, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareEntries((Map.Entry<WearableDevice, Integer>) o1,
                            (Map.Entry<WearableDevice, Integer>) o2);
                }

                public int compareEntries(Map.Entry<WearableDevice, Integer> firstEntry, Map.Entry<WearableDevice, Integer> secondEntry) {
                    Integer firstEntryValue = firstEntry.getValue();
                    Integer secondEntryValue = secondEntry.getValue();

                    // Ascending by absolute RSSI, so the strongest signal comes first: stored
                    // values 40 and 70 from -40 and -70 dBm put the -40 dBm device first.
                    // Collections.sort is stable, so ties keep the map's iteration order.
                    return firstEntryValue.compareTo(secondEntryValue);
                }


            });

            //return bluetooth device list sorted by rssi
            devices = new ArrayList<WearableDevice>(list.size());
            for (Map.Entry<WearableDevice, Integer> entry : list) {
                devices.add(entry.getKey());
            }
        }

        return devices;
    }
}
