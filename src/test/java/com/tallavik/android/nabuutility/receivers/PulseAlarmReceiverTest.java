/*
 * Runs the pulse feature end to end in Robolectric. It pairs a model 03 band, stores Pulse = 1,
 * and schedules the repeating alarm through PulseAlarmScheduler. The alarm's saved intent then
 * goes straight to PulseAlarmReceiver. Two adverts are fed to the scan, one from the paired band
 * and one from another band, and the test checks which band ids end up in the stored PULSE_LIST
 * preference.
 */
package com.tallavik.android.nabuutility.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.HandshakeServiceTest;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.prefs.PulseAlarmScheduler;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PulseAlarmReceiverTest {

    /**
     * With pulse on, the 30 s alarm fires this receiver, which starts PulseService; its 5 s
     * scan keeps the pulse of a band that is not paired in PULSE_LIST (own bands are skipped).
     */
    @Test
    public void pulseAlarmScansAndCachesNearbyBands() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:43";
        paired.model = "03";
        paired.deviceId = "BANDID000043";
        PairingManager.getInstance().selectDevice(app, paired);
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(app, paired.deviceId);
        // Saved before the alarm is set, so the stored settings already hold Pulse = 1 when the
        // receiver runs.
        settings.Pulse = 1;
        NabuSettingsManager.getInstance().saveSettings(app, paired.deviceId, settings, false);

        PulseAlarmScheduler.setPulseAlarm(app, true);
        // Robolectric's AlarmManager shadow records the alarm instead of firing it, and
        // getNextScheduledAlarm exposes its repeat interval and PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(30000, alarm.interval);
        // The receiver is called directly with the intent saved in the alarm's PendingIntent, in
        // place of the system firing the alarm.
        new PulseAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // A condition that is never true makes runUntil simply run the phone's pending work for
        // 500 ms, so the scan is running before the adverts below arrive.
        BandPhone.runUntil(500, () -> false);
        // The paired band advertises at -50 and the other at -70, and both carry band adverts, so
        // only the paired check can keep the first one out of the list.
        HandshakeServiceTest.advertise(paired.address, -50, HandshakeServiceTest.bandAdvert("BANDID000043"));
        HandshakeServiceTest.advertise("C0:FF:EE:00:00:44", -70, HandshakeServiceTest.bandAdvert("PULSEBAND044"));
        // Waits up to 10 s, longer than the 5 s scan, for the other band's id to show up in the
        // stored list.
        assertTrue(BandPhone.runUntil(10000, () -> NabuPrefs.getString2(app, "PULSE_LIST").contains("PULSEBAND044")));
        // Checked after the wait, so the paired band's id had the whole scan to appear and did
        // not.
        assertFalse(NabuPrefs.getString2(app, "PULSE_LIST").contains("BANDID000043"));
    }
}
