package com.tallavik.standin.band;

import android.content.Context;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;

/** The start state of a sync: a new process, Bluetooth on, a user signed in and a band (model 03, PIN 1234) paired with it. */
public final class PairedBand {
    private PairedBand() {
    }

    /** Stores the band as paired and selected, and returns the stand-in band that keeps the user's owner key (still off). */
    public static StandInBand pair(Context context, String address, String deviceId) {
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(context);
        WearableDevice paired = new WearableDevice();
        paired.address = address;
        paired.model = "03";
        paired.deviceId = deviceId;
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(context, paired);
        String user = ServiceLocator.getInstance().getAccountApi().getSessionToken(context);
        return new StandInBand(address, "03", "1234").ownedBy(UuidEncoder.getInstance().deriveKey(user));
    }
}
