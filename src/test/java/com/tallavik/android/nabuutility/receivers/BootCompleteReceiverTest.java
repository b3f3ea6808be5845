/*
 * A boot broadcast re-arms the band's sync alarm only when a device is selected. The same
 * broadcast is sent twice: first with a signed-in account and no device, expecting no alarm, then
 * after selecting a minimal device, expecting the repeating alarm aimed at AlarmReceiver.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    /** After a reboot the 15-minute sync alarm is armed again, only when a band is selected. */
    @Test
    public void rearmsTheSyncAlarmForASelectedBand() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from a fresh process state, so no alarm or service from an earlier test counts.
        BandPhone.newProcess();
        Accounts.signedIn(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BandPhone.runUntil(100, () -> false);
        // A signed-in account with no selected device gets no alarm.
        assertNull(alarms.getNextScheduledAlarm());

        // Only the address, id and model are filled in; this is enough for the alarm to be armed.
        WearableDevice band = new WearableDevice();
        band.address = "C0:FF:EE:00:00:0A";
        band.deviceId = "BAND000A";
        band.model = "03";
        PairingManager.getInstance().selectDevice(app, band);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BandPhone.runUntil(100, () -> false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 15 × 60 × 1000 gives an interval of 900,000 ms.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's pending intent must target AlarmReceiver explicitly.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
