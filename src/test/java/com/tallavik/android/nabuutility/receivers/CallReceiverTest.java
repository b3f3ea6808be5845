package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private Application app;
    private StandInBand band;

    @Before
    public void signedInWithPairedBandAndADialer() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:12";
        paired.model = "03";
        paired.deviceId = "BAND0012";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        band = new StandInBand(paired.address, "03", "1234").switchOn();
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        dialer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:")), dialer);
        NotificationWhiteListManager.getInstance().saveWhiteList(app, Collections.singleton("com.example.dialer"));
    }

    /**
     * J2: a ringing call connects to the band and sends the incoming-call text; answering it
     * (off hook) sends its id to clear it. The text's header and the id packet are both built on
     * empty literals: the text fails inside sendNotificationText (caught), the clearing throws
     * from sendNotificationId, so neither reaches the band and no missed call would follow.
     */
    @Test
    public void ringingConnectsTheBandAndClearingStopsAtTheEmptyIdPacket() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(BandPhone.runUntil(10000, band::isConnected));

        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        String stop = null;
        try {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e.getStackTrace()[0].getMethodName();
        }
        assertEquals("sendNotificationId", stop);
        assertTrue(band.writes().isEmpty());
    }
}
