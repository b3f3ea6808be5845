/*
 * Runs a short Bluetooth LE scan, collects advertised pulse payloads from devices that are not
 * already paired, and merges them into a JSON list kept in preferences. onStartCommand checks the
 * BLE feature, the adapter and a scan-ban preference, then calls startScan. startScan starts the
 * scan and posts a timer that stops it. scanCallback turns each usable advertisement into a
 * PulseModel and posts it onto the main thread into foundDevices. When the timer fires with
 * results, cachePulseList merges them under a shared lock, publishes the JSON on the event bus and
 * stops the service.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.json.mapper.JsonMapperHolder;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.StringValue;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.models.PulseModel;
import com.tallavik.android.nabu.controller.utils.PulseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;

public class PulseService extends Service {
    public static final String LOG_TAG = PulseService.class.getSimpleName();

    BluetoothAdapter bluetoothAdapter;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean scanning = false;
    Set<PulseModel> foundDevices = new HashSet<>(2);
    boolean debug = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a scan is running, a repeated start is ignored, so a second scan and a second stop
        // timer are never started.
        if (scanning)  {
            return super.onStartCommand(intent, flags, startId);
        }

        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            // BLE is not supported
            if (debug) Logger.i(LOG_TAG + " Bluetooth LE not supported");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Drops results from the previous run, so only devices seen in this scan are appended to
        // the cache.
        if (foundDevices != null) foundDevices.clear();

        // If getting the adapter throws, stopSelf is requested but execution continues; the
        // adapter stays null, so the else branch below requests the stop again.
        try {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        boolean scanBanned = NabuPrefs.getBoolean2(this, PrefKeys.scanBannedKey);
        // Scanning needs a non-null, enabled adapter and a false ban preference; any other
        // combination ends the service without scanning.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && !scanBanned) {
            startScan(5000);
        } else {
            if (scanBanned) {
                if (debug) Logger.i(LOG_TAG + ": Bluetooth Search is banned.");
            } else {
                if (debug) Logger.i(LOG_TAG + ": Bluetooth Adapter is null or not Enabled");
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startScan(int duration) {
        // The stop timer is posted before the scan starts and runs on the main looper after
        // duration ms (5000 gives 5 s). Because it runs on the same thread that adds results to
        // foundDevices, the set is read and written on one thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag here lets the next start command begin a new scan.
                scanning = false;
                try {
                    bluetoothAdapter.stopLeScan(scanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With nothing found, nothing is written to the cache and the service just stops;
                // otherwise cachePulseList stops it.
                if (foundDevices != null && foundDevices.size() > 0) {
                    for (PulseModel pulseModel : foundDevices) {
                        if (debug) Logger.i(LOG_TAG + " " + pulseModel.toString());
                    }
                    cachePulseList();
                } else {
                    stopSelf();
                }
            }
        }, duration);

        scanning = true;
        try {
            bluetoothAdapter.startLeScan(scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does a linear search of the paired-device list for an exact address match, and runs once for
     * every advertisement received.
     */
    private boolean isKnownDevice(String deviceAddress) {
        boolean isKnown = false;
        for (WearableDevice device : PairingManager.getInstance().getPairedDevices(PulseService.this)) {
            if (device.address.equals(deviceAddress)) {
                isKnown = true;
                break;
            }
        }

        return isKnown;
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Paired devices are skipped, so only unpaired devices reach the pulse list.
            if (isKnownDevice(device.getAddress())) return;

            String pulseText = PulseUtils.extractPayloadText(scanRecord);
            // Advertisements with no extractable payload text are ignored.
            if (!TextUtils.isEmpty(pulseText)) {
                // The value is epoch milliseconds, which is the same whatever time zone the
                // Calendar is given.
                long scantime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
                final PulseModel pulse = new PulseModel(pulseText, rssi, scantime);
                if (debug) Logger.i(LOG_TAG + CommonUtils.concat(" found device ",
                        device.getAddress(), " " + rssi, " ", pulseText));
                // The add is posted to the main handler rather than done in the callback, so
                // foundDevices is only changed on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        foundDevices.add(pulse);
                    }
                });
            }
        }
    };

    /**
     * Reads, extends and rewrites the PULSE_LIST preference while holding
     * PulseUtils.PULSE_LIST_LOCK, so other holders of that lock cannot interleave their own
     * read-modify-write. Earlier entries are kept and this scan's devices are appended after them.
     */
    protected void cachePulseList() {
        ObjectMapper objectMapper = JsonMapperHolder.getInstance().buildJsonMapper();
        Lock lock = PulseUtils.PULSE_LIST_LOCK;
        lock.lock();

        String pulseListString = NabuPrefs.getString2(this, "PULSE_LIST");
        ArrayList<PulseModel> pulseList = null;
        // If the stored JSON is missing or fails to parse, pulseList stays null and a fresh list
        // is used, so earlier entries are dropped.
        if (!TextUtils.isEmpty(pulseListString)) {
            try {
                pulseList = objectMapper.readValue(pulseListString,
                        objectMapper.getTypeFactory().constructCollectionType(
                                ArrayList.class, PulseModel.class));
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (pulseList == null) pulseList = new ArrayList<>(2);
        pulseList.addAll(foundDevices);
        // json stays empty when serialization throws, which skips both the event and the
        // preference write below.
        String json = "";
        try {
            json = objectMapper.writeValueAsString(pulseList);
            Log.e("Sending pulse String", json);
            // The event carries the whole merged list, not only this scan's devices, and it is
            // posted before the list is saved.
            EventBusWrapper.getInstance().postEvent(new StringValue(json));
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(json)) {
            NabuPrefs.setString(this, "PULSE_LIST", json);
            if (debug) Logger.i(LOG_TAG + CommonUtils.concat(" Cache pulse: ", json));
        }

        // The lock is released before stopSelf, so the stop never runs while the lock is held.
        lock.unlock();
        stopSelf();
    }
}
