package com.tallavik.standin.band;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;

/** A signed-in user with a stand-in band paired earlier (its owner key and PIN), and the sync that reaches it. */
public final class PairedBand {
    private PairedBand() {
    }

    /** Signs a new user in on a new process and pairs the band with them: selected, owned, switched on. */
    public static WearableDevice pair(Application app, StandInBand band) {
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = band.address;
        paired.model = band.model;
        paired.type = "04".equals(band.model) ? "02" : "01";
        paired.deviceId = band.serial;
        paired.pinCode = band.pin;
        PairingManager.getInstance().selectDevice(app, paired);
        String user = ServiceLocator.getInstance().getAccountApi().getSessionToken(app);
        band.ownedBy(UuidEncoder.getInstance().deriveKey(user)).switchOn();
        return paired;
    }

    /**
     * Starts a sync, as the app does, and runs it until the band is authenticated and the sync's
     * writes have gone out, through its data request (0x70).
     */
    public static void sync(Context context, StandInBand band) {
        context.startService(new Intent(context, SyncService.class));
        if (!BandPhone.runUntil(60000, () -> PairingManager.getInstance().getPendingAddresses().contains(band.address)
                && band.kept(0x70) != null && BLETaskQueue.getInstance().size() == 0)) {
            throw new AssertionError("the sync did not reach the band");
        }
    }

    /** pair, then sync. */
    public static WearableDevice synced(Application app, StandInBand band) {
        WearableDevice paired = pair(app, band);
        sync(app, band);
        return paired;
    }
}
