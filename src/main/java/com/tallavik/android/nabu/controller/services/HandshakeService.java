/*
 * Runs a short Bluetooth LE scan to find another band close to the user's own band, then reports
 * the two as a handshake. onStartCommand reads the own band's address and id from the intent and
 * starts a 3-second scan. scanCallback fills scanResults during that scan, and a delayed runnable
 * then stops it, keeps unpaired devices whose signal strength is near the own band's, and picks
 * the strongest. The pair goes to the server when online or into a cached list in preferences when
 * offline; it is also posted on the event bus and shown as a notification.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.remote.band.HandshakeRequester;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.ServiceProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.StringPair;
import com.tallavik.android.nabu.controller.models.BandIdPair;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.PulseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HandshakeService extends Service {

    /**
     * Main-looper handler that runs the delayed scan-stop runnable, so result processing happens
     * on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a scan starts until its delayed runnable fires; onStartCommand ignores
     * new starts while it is set.
     */
    private boolean scanning = false;

    private String bandId = "";
    private String bandMacAddress = "";
    private byte handshakeState = 0;
    /**
     * Own band's signal strength, stored negated once a scan ends (-60 is kept as 60); it centres
     * the range check in removeOutOfRangeDevices.
     */
    private int rssi = 0;
    /**
     * Half-width of the accepted window around rssi, in the same negated units.
     */
    private final int rssiMargin = 15;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Devices seen in the current scan, mapped to their raw RSSI. startScan recreates it, and
     * scanCallback writes to it, so it must exist before startLeScan is called.
     */
    HashMap<WearableDevice, Integer> scanResults = null;
    ArrayList<BandIdPair> devices = new ArrayList<>(2);
    WearableDevice selectedDevice = null;

    ServiceProvider handshakeApi;

    boolean debug = false;
    public HandshakeService()
    {
        handshakeApi = ServiceLocator.getInstance().getServiceProvider();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flag, int startId)
    {
        // A scan is already running, so this start is ignored and its extras are not read.
        if (scanning)
        {
            return super.onStartCommand(intent, flag, startId);
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            if (debug) Logger.e("HandshakeService: Bluetooth LE not supported");
            stopSelf();
            return super.onStartCommand(intent, flag, startId);
        }

        try
        {
            if (bluetoothAdapter == null)
            {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stopSelf();
        }
        // Without an enabled adapter no scan can run; this also covers getDefaultAdapter throwing
        // above.
        if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()))
        {
            if (debug) Logger.e("HandshakeService: Bluetooth Adapter is null or not Enabled or Scan is banned.");
            stopSelf();
        }
        else if (intent != null)
        {
            bandMacAddress = intent.getStringExtra("BAND_MAC_ADDRESS_HANDSHAKE");
            bandId = intent.getStringExtra("BAND_ID_HANDSHAKE");
            handshakeState = intent.getByteExtra("HANDSHAKE_STATE", (byte) 0);

            if (debug)
            {
                Logger.e("HandshakeService: onStartCommand: MacAdd=" + bandMacAddress + " DeviceId=" + bandId + " HandShakeState=" + handshakeState);
            }
            // Both values are needed: the address finds the own band in the scan results, and the
            // id keeps the own band from being picked as the partner.
            if (!scanning && !TextUtils.isEmpty(bandId)&& !TextUtils.isEmpty(bandMacAddress)) {
                startScan();
            }
        }
        else {
            if (debug) Logger.e("HandshakeService: Intent is null");
            stopSelf();
        }
        return super.onStartCommand(intent, flag, startId);
    }

    private void startScan()
    {
        // A fresh map per scan, so results from an earlier scan never carry over.
        scanResults = new HashMap<>(2);
        // Stops scanning after a pre-defined scan period.
        final long SCAN_PERIOD = 3000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a later start can scan again even when processing below
                // returns early.
                scanning = false;

                try {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                // More than one entry is needed because one of them is normally the own band; the
                // count is taken before that band is removed.
                if(scanResults != null && scanResults.size() > 1){
                    Iterator<Map.Entry<WearableDevice, Integer>> iter = scanResults.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<WearableDevice, Integer> entry = iter.next();
                        // RSSI is negative, so negating it makes a smaller value mean a stronger
                        // signal: -45 becomes 45 and -80 becomes 80.
                        entry.setValue(entry.getValue() * -1);

                        // The own band is matched by MAC address, ignoring case. Its strength
                        // becomes the reference, and it leaves the candidate set.
                        if(entry.getKey().address.equalsIgnoreCase(bandMacAddress)){
                            rssi = entry.getValue();
                            iter.remove();
                        }
                    }

                    removeOutOfRangeDevices(scanResults);

                    // An ascending sort on the negated values puts the strongest remaining device
                    // first, e.g. 45 before 80.
                    Map<WearableDevice, Integer> map = sortByValue(scanResults);

                    if(map != null && map.size() > 0) {
                        Map.Entry<WearableDevice, Integer> recievedDevice = map.entrySet().iterator().next();

                        selectedDevice = recievedDevice.getKey();
                        // A device advertising the own band's id under another address is skipped
                        // for the next strongest one. With no other device left, the service stops
                        // without a handshake.
                        if(bandId.equals(selectedDevice.deviceId)){
                            Iterator<Map.Entry<WearableDevice, Integer>> next = map.entrySet().iterator();
                            next.next();
                            if(next.hasNext()){
                                selectedDevice = next.next().getKey();
                            }
                            else{
                                stopSelf();
                                return;
                            }
                        }

                        // Online, the server check runs and handshakeCallback stops the service.
                        // Offline, the pair is cached and cachePendingHandshake stops it.
                        if(CommonUtils.isNetworkConnected(HandshakeService.this)) {

                            HandshakeRequester api = handshakeApi.getHandshakeRequester();
                            if (debug) Logger.d("HandshakeService: Handshake api called" + ", deviceid1 = "+bandId+ " deviceid2 = "+selectedDevice.deviceId);
                            api.checkHandshake(HandshakeService.this, bandId, selectedDevice.deviceId, handshakeCallback);
                        }
                        else {
                            cachePendingHandshake(bandId, selectedDevice.deviceId);
                        }

                        Logger.d("HandshakeService: " + "Sending Handshake" + bandId + ", "+selectedDevice.deviceId);
                        // The event and the notification go out in both cases, whatever the server
                        // answers.
                        EventBusWrapper.getInstance().postEvent(new StringPair(bandId, selectedDevice.deviceId));

                        PulseUtils.sendHandshakeNotification(HandshakeService.this, bandMacAddress);

                    }
                    else{
                        stopSelf();
                    }
                }
                else{
                    if (debug) Logger.e("HandshakeService: No other device found!");
                    stopSelf();
                }
            }
        }, SCAN_PERIOD);


        // Set before startLeScan, so the flag is up even if starting the scan throws; the delayed
        // runnable clears it either way.
        scanning = true;
        try {
            bluetoothAdapter.startLeScan(scanCallback);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the pair to a JSON array of BandIdPair kept in preferences under Hand_SHAKE_LIST,
     * then stops the service. Duplicates are detected with list.contains, which relies on
     * BandIdPair's equals.
     */
    protected void cachePendingHandshake(String deviceId1, String deviceId2)
    {
        if (debug) Logger.d("HandshakeService: Cashing pending handshake of following band ids: " + deviceId1 + ", " + deviceId2);

        BandIdPair pair = new BandIdPair();
        pair.bandId1 = deviceId1;
        pair.bandId2 = deviceId2;

        ObjectMapper objectMapper = JsonMapperProvider.getInstance().getObjectMapper();
        ArrayList<BandIdPair> list = null;

        String json = NabuPrefs.getString2(this, "Hand_SHAKE_LIST");
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                if (debug) Logger.e("HandshakeService: Pending handshake request:\n" + json);
                list = objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, BandIdPair.class));
            }
            catch (JsonParseException e)
            {
                e.printStackTrace();
            }
            catch (JsonMappingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // An unreadable stored value leaves list null, so the new list holds only this pair and
        // the old JSON is overwritten.
        if (list == null)
        {
            list = new ArrayList<>(2);
            list.add(pair);
        }
        else if (list != null && !list.contains(pair))
        {
            list.add(pair);
        }

        String cache = "";

        try
        {
            cache = objectMapper.writeValueAsString(list);
        }
        catch (JsonGenerationException e)
        {
            e.printStackTrace();
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // If serialization failed, cache stays empty and the stored list is left as it was.
        if (!TextUtils.isEmpty(cache))
        {
            NabuPrefs.setString(this, "Hand_SHAKE_LIST", cache);

            if(debug) Logger.e("HandshakeService: " + " Cash handshake: " + cache);
        }

        stopSelf();
    }

    /**
     * Both outcomes end the service; the result itself is only logged.
     */
    Callback<Boolean> handshakeCallback = new Callback<Boolean>() {
        @Override
        public void onSuccess(Boolean aBoolean)
        {
            if(debug) Logger.e("HandshakeService: " + " Handshake success: " + aBoolean.toString());
            stopSelf();
        }

        @Override
        public void onError(String s)
        {
            if (debug) Logger.e("HandshakeService: " + " Handshake Failed: " + s);
            stopSelf();
        }
    };

    /**
     * Collects band advertisements during the scan. A device counts only if PulseUtils recognises
     * its frame as type 04 and its payload text is non-empty. Each address is kept once, with the
     * RSSI of its first sighting.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = (new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssiStrength, byte[] scanRecord) {
            if (PulseUtils.isType04Frame(scanRecord)) {
                if (debug) Logger.d("HandshakeService: found device "+device.getName()+" "+rssiStrength+" "+device.getAddress());
                WearableDevice wearableDevice = new WearableDevice();
                wearableDevice.address = device.getAddress();

                String pulseName = PulseUtils.extractPayloadText(scanRecord);

                Iterator itr = scanResults.keySet().iterator();
                while (itr.hasNext()) {
                    WearableDevice key = (WearableDevice)itr.next();

                    if(key.address.equalsIgnoreCase(wearableDevice.address)){
                        return;
                    }
                }

                if (!TextUtils.isEmpty(pulseName))
                {
                    if(debug) Logger.e("HandshakeService: " + "Added to list");
                    // The payload text becomes the device id that is later compared with bandId
                    // and sent to the server.
                    wearableDevice.deviceId = pulseName;
                    scanResults.put(wearableDevice, rssiStrength);
                }
            }
        }
    });

    /**
     * Keeps only devices within rssiMargin of the own band that are not already paired. With rssi
     * 60 the window is 45 to 75: a device at 70 stays, while one at 80, or a paired one at 50, is
     * removed.
     */
    private void removeOutOfRangeDevices(Map<WearableDevice, Integer> map){
        List<WearableDevice> pairedDevices = PairingManager.getInstance().getPairedDevices(this);

        Iterator<Map.Entry<WearableDevice, Integer>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<WearableDevice, Integer> entry = iter.next();

            if(debug) Logger.e("HandshakeService: "+ " myRSSI: " + rssi +"  Other RSSI: " + entry.getValue());

            // Both bounds are inclusive and in negated units. If the own band was not seen, rssi
            // keeps its earlier value, which is 0 on the first scan.
            if(entry.getValue() >= (rssi - rssiMargin) && entry.getValue() <= (rssi + rssiMargin) &&
                    !pairedDevices.contains(entry.getKey())){
                continue;
            }
            iter.remove();

            if(debug) Logger.e("HandshakeService: "+ " removed");
        }
    }

    /**
     * Returns a LinkedHashMap in ascending value order; a map of size 0 or 1 comes back as the
     * same instance. Collections.sort is stable, so equal values keep the input map's iteration
     * order.
     */
    public <K, V extends Comparable> Map<K, V> sortByValue(Map<K, V> map) {
        if (map.size() > 1) {
            List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Comparable<V>) ((java.util.Map.Entry<K, V>) o1).getValue())
                            .compareTo(((java.util.Map.Entry<K, V>) o2).getValue());
                }
            });

            Map result = new LinkedHashMap();
            for (Iterator it = list.iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                result.put(entry.getKey(), entry.getValue());
            }
            return result;
        }
        return map;
    }
}
