/*
 * Relays a band's live data to other apps through broadcasts. A start intent's IS_ENABLE extra
 * switches live data on or off through PairingManager and the BLE command sender. Event-bus
 * callbacks then resend fitness details, pulse readings and handshakes as broadcasts. Fitness
 * details and handshakes are turned into JSON with Jackson before going into an intent extra. The
 * liveDataEnabled flag, set by the start and stop paths, gates only the fitness-data relay; pulse
 * and handshake events are forwarded whenever they arrive while the service is registered on the
 * bus, from onCreate to onDestroy.
 */
package com.tallavik.android.nabuutility.opensdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.holders.StringPair;
import com.tallavik.android.nabu.controller.holders.StringValue;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;

public class OpenService extends Service {
    public BleCommandSender tapeController;
    /**
     * Written by startLiveData and stopLiveData, and read only by the fitness-data callback on an
     * event-bus background thread.
     */
    boolean liveDataEnabled = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so callers control the service only through start intents.
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        tapeController = BleCommandSender.getInstance();
        // Registering here is what lets the onEventBackgroundThread methods receive events;
        // onDestroy undoes it.
        EventBusWrapper.getInstance().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A null intent, as the system delivers when it restarts a sticky service, and a
            // missing extra both take the stop path.
            if (intent != null && intent.getBooleanExtra("IS_ENABLE", false)) {
                startLiveData();
            } else {
                stopLiveData();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY has the system recreate the service after it is killed, which then arrives
        // here with a null intent and stops live data.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBusWrapper.getInstance().unregister(this);
        super.onDestroy();
    }

    private void stopLiveData() {
        liveDataEnabled = false;
        // The selected address leaves the connected set before the stop command is sent to that
        // same device.
        PairingManager.getInstance().getConnectedAddresses().remove(
                PairingManager.getInstance().getSelectedAddress(this));
        tapeController.stopLiveData(this, PairingManager.getInstance().getSelectedAddress(this));
        Log.e("OpenService", "Disable Live Data");
    }

    private void startLiveData() {
        liveDataEnabled = true;
        PairingManager pairingManager = PairingManager.getInstance();
        String address = pairingManager.getSelectedAddress(this);
        pairingManager.getConnectedAddresses().add(address);
        // A selected device not yet in the pending set gets a SyncService start instead of a
        // direct live-data command; only a pending device is sent startLiveData.
        if (!pairingManager.getPendingAddresses().contains(address)) {
            startService(new Intent(this, SyncService.class));
        } else {
            tapeController.startLiveData(this, address);
        }
        Log.e("OpenService", "Enable Live Data");
        // Broadcasts the stored fitness details at once, so listeners have a value before the next
        // device event arrives.
        sendLiveData(pairingManager.getFitnessDetails());
    }

    /**
     * Passes an event only while live data is on and when it comes from the selected device while
     * that device is pending; the stored details are updated before being rebroadcast.
     */
    public void onEventBackgroundThread(FitnessDataParser event) {
        if (liveDataEnabled) {
            Log.e("OpenService", "Send live data!");
            PairingManager pairingManager = PairingManager.getInstance();
            if (pairingManager.getPendingAddresses().contains(PairingManager.getInstance().getSelectedDevice(this).address)
                    && TextUtils.equals(event.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address)) {
                pairingManager.setFitnessDetails(this, event.getFitnessDetails());
                if (TextUtils.equals(event.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address)) {
                    sendLiveData(event.getFitnessDetails());
                }
            }
        }
    }
    /**
     * Pulse readings are forwarded without checking liveDataEnabled.
     */
    public void onEventBackgroundThread(StringValue event) {
        Log.e("on pulse","on pulse");
        sendPulse(event.text);
    }
    private void sendPulse(String pulse) {
        Intent intent = new Intent();
        intent.setAction("com.tallavik.android.nabuutility.pulse");
        intent.putExtra("PULSE", pulse);
        Log.e("PULSE", pulse);
        sendBroadcast(intent);
    }
    /**
     * The pair's key and value become deviceA and deviceB in the handshake JSON.
     */
    public void onEventBackgroundThread(StringPair event) {
        Log.e("On Handshake","On Handshake");
        sendHandshake(event.key,event.value);
}
    private void sendHandshake(String deviceTypeA,String deviceTypeB) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.tallavik.android.nabuutility.handshake");
            Handshake handshake = new Handshake(deviceTypeA,deviceTypeB);
            String handshakeStr = "";
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // If serialization fails, the extra stays an empty string and the broadcast is
                // still sent.
                handshakeStr = objectMapper.writeValueAsString(handshake);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            intent.putExtra("HANDSHAKE", handshakeStr);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void sendLiveData(NabuFitnessDetails nabuFitnessDetails) {
        try {
            String fitnessDetailStr = "";
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // As with handshakes, a failed serialization still broadcasts an empty LIVEDATA
                // string.
                fitnessDetailStr = objectMapper.writeValueAsString(nabuFitnessDetails);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("com.tallavik.android.nabuutility.live");
            intent.putExtra("LIVEDATA", fitnessDetailStr);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fields are written as "deviceA" and "deviceB"; the root name only wraps the output when root
     * wrapping is enabled, which a default ObjectMapper, as used here, does not do, so the result
     * looks like {"deviceA":"x","deviceB":"y"}.
     */
    @JsonRootName(value = "handshake")
    public class Handshake {
        @JsonProperty("deviceA")
        public String firstDevice = "";

        @JsonProperty("deviceB")
        public String secondDevice = "";

        public Handshake(String a,String b) {
            this.firstDevice = a;
            this.secondDevice = b;
        }
    }
}
