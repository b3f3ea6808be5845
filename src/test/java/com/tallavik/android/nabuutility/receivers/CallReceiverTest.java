/*
 * Checks that phone calls are mirrored on a band owned by the signed-in account. Each call step
 * goes through call(): the receiver is run, the shadow telephony state is changed, and then the
 * test waits for the band's display to reach the expected pair. A system dialer is registered and
 * whitelisted before any call. The test runs two calls: one that is answered and cleared, and one
 * that rings out and shows as missed.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    /**
     * Set by the test before call() is used, because call() needs the application.
     */
    private Application app;

    /** The phone reports a call state, as PHONE_STATE broadcasts do, and the band gets time to act. */
    private void call(int state, String number, String[] shownAfter, StandInBand band) {
        // The intent carries no state or number; these reach the app only through the shadow
        // TelephonyManager, which is set on the next line, after the receiver has run.
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        // The return value is ignored, and the callers assert afterwards. Arrays.equals(null,
        // null) is true, so a null expectation waits until the band shows nothing.
        BandPhone.runUntil(10000, () -> Arrays.equals(shownAfter, band.shown()));
    }

    /**
     * A ringing call connects to the band and shows the caller; answering it sends its id and
     * the band clears it; a later call that rings out shows as missed.
     */
    @Test
    public void incomingCallIsShownClearedWhenAnsweredAndAMissedCallShown() {
        app = RuntimeEnvironment.getApplication();
        // Fresh process state with Bluetooth on, so the band can be reached.
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:12";
        paired.model = "03";
        paired.deviceId = "BAND0012";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        // The band is owned by the key that UuidEncoder derives from this session token, so the
        // band and the app work from the same token.
        String token = ServiceLocator.getInstance().getAccountApi().getSessionToken(app);
        StandInBand band = new StandInBand(paired.address, "03", "1234")
                .ownedBy(UuidEncoder.getInstance().deriveKey(token)).switchOn();
        // A system app resolves ACTION_DIAL for tel: URIs; the FLAG_SYSTEM flag marks it as
        // preinstalled.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        dialer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:")), dialer);
        // Whitelists the same package that the dialer resolves to.
        NotificationWhiteListManager.getInstance().saveWhiteList(app, Collections.singleton("com.example.dialer"));

        // The band shows two strings: the localized label, then the number.
        String[] incoming = {app.getString(R.string.incoming_call), "5550100"};
        call(TelephonyManager.CALL_STATE_RINGING, "5550100", incoming, band);
        assertArrayEquals(incoming, band.shown());
        // Answering (OFFHOOK) must clear the display.
        call(TelephonyManager.CALL_STATE_OFFHOOK, "5550100", null, band);
        assertNull(band.shown());
        // Hanging up after an answered call leaves the display empty.
        call(TelephonyManager.CALL_STATE_IDLE, "5550100", null, band);

        String[] missed = {app.getString(R.string.missed_call), "5550111"};
        // The second call first shows the incoming label with its own number.
        call(TelephonyManager.CALL_STATE_RINGING, "5550111", new String[]{incoming[0], "5550111"}, band);
        // Going IDLE straight from RINGING, with no OFFHOOK in between, turns the display into the
        // missed-call label.
        call(TelephonyManager.CALL_STATE_IDLE, "5550111", missed, band);
        assertArrayEquals(missed, band.shown());
    }
}
