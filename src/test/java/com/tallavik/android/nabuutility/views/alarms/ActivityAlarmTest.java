/*
 * Tests the alarm screen against a StandInBand reached through BandPhone. It covers adding,
 * turning off and deleting an alarm, choosing a vibration pattern, and reading a watch's alarms
 * back during the sync. Each test signs in and pairs a device with a fixed address, id BAND0007
 * and PIN. It then checks the bytes the band holds and the NabuSettings stored for that id. Band
 * writes go through BLETaskQueue, so most steps wait for the queue to empty before reading the
 * band.
 */
package com.tallavik.android.nabuutility.views.alarms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.RadioButton;

import com.tallavik.android.nabu.base.db.models.Alarm;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlarmTest {
    /**
     * Set before each test by signedIn and read by the helpers.
     */
    private Application app;

    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
    }

    /**
     * Only the model varies: 03 for a band, 04 for a watch. The address, id and PIN stay fixed, so
     * stored() and the StandInBand built from them match this pairing.
     */
    private WearableDevice paired(String model) {
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:07";
        paired.model = model;
        paired.deviceId = "BAND0007";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        return paired;
    }

    /**
     * Loads the settings saved under BAND0007, the id that paired() uses.
     */
    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0007");
    }

    /**
     * Long-presses the first alarm and picks an entry of the menu dialog by position. It then runs
     * the band work until no BLE task is queued, so the band's copy is current when the caller
     * checks it.
     */
    private void longPressAndPick(ActivityAlarm list, int option) {
        list.onLongClick(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);
    }

    /**
     * An alarm added at 06:45 (through the two tutorial pages and the details screen) is
     * written to the band's slot 0 once the list is back; the band's acceptance of the last slot
     * marks it synced. Turning it off and deleting it reach the band the same way.
     */
    @Test
    public void addToggleAndDeleteReachTheBand() {
        StandInBand band = BandPhone.synced(app, new StandInBand(paired("03").address, "03", "1234"));
        ActivityController<ActivityAlarm> screen = Robolectric.buildActivity(ActivityAlarm.class).setup();
        ActivityAlarm list = screen.get();
        list.findViewById(R.id.btnAdd).performClick();
        // The list is paused while the add flow's screens run on top of it, and resumed once the
        // alarm is saved, which is what sets off the write to the band.
        screen.pause();
        Screens s = new Screens();
        // follow moves to the activity that the previous click started; the add flow passes two
        // tutorial pages before reaching the details screen.
        s.follow();
        s.current.findViewById(R.id.btnNext).performClick();
        s.follow();
        s.current.findViewById(R.id.btnAddNewAlarm).performClick();
        s.follow();
        s.current.findViewById(R.id.tvClock).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 06:45 on the dialog, and the positive button delivers it to the details
        // screen.
        picker.updateTime(6, 45);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // settle lets the picked time reach the screen before Save is tapped.
        s.settle().current.findViewById(R.id.tvSave).performClick();
        screen.resume();

        // Alarm sync stays pending while isAlarmSync is true, so waiting for false waits for the
        // band to accept the last slot.
        assertTrue(BandPhone.runUntil(10000, () -> !UserPrefs.isAlarmSync(app, "BAND0007")));
        // Slot 0 holds seven bytes; 6 and 45 are the hour and minute picked above.
        assertArrayEquals(new byte[]{0, 1, 6, 45, 127, 0, 0}, band.alarm(0));
        assertEquals(1, stored().Alarms.List.get(0).IsSynced);

        // Entry 0 of the long-press menu turns the alarm off, after which the second byte of slot
        // 0 must read 0.
        longPressAndPick(list, 0);
        assertEquals(0, band.alarm(0)[1]);
        // Entry 2 asks to delete, and the confirm dialog's positive button carries it out.
        longPressAndPick(list, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle();
        // The queue is drained again because the delete is only queued once the dialog has closed.
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);
        // new byte[7] is seven zeros, so the deleted slot must be cleared on the band, not just
        // turned off.
        assertArrayEquals(new byte[7], band.alarm(0));
    }

    /**
     * The vibration picker previews the choice on the band and OK stores the ".alarm" pattern
     * (short, long, short) and writes it: the alarm notification (on, alarm, the three durations)
     * and the alarm's config flags.
     */
    @Test
    public void vibrationPatternReachesTheBand() {
        StandInBand band = BandPhone.synced(app, new StandInBand(paired("03").address, "03", "1234"));
        Screens s = new Screens().open(new Intent(app, ActivityAlarm.class));
        s.current.findViewById(R.id.rlVibration).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((RadioButton) picker.findViewById(R.id.rbSLS)).setChecked(true);
        picker.findViewById(R.id.tvOK).performClick();
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);

        // copyOf keeps only the first 5 and 2 bytes, so anything longer that the band keeps is not
        // compared.
        assertArrayEquals(new byte[]{1, 0x0C, 2, 1, 2}, Arrays.copyOf(band.kept(0x6A), 5));
        assertArrayEquals(new byte[]{0x0C, 1}, Arrays.copyOf(band.kept(0x69), 2));
    }

    /**
     * On a watch (model 04) the sync reads its three alarms back after authentication; the one
     * the wearer set on the watch (slot 1, 06:30, Monday to Friday) replaces the stored one.
     */
    @Test
    public void watchAlarmsAreReadBackDuringTheSync() {
        // Model 04 selects the watch, whose sync reads the alarms back.
        paired("04");
        NabuSettings settings = stored();
        // Three stored alarms with hours 8, 9 and 10 in slots 0 to 2, so slot 1 starting at 9
        // shows whether the read-back replaced it.
        for (int i = 0; i < 3; i++) {
            Alarm alarm = new Alarm();
            alarm.Index = i;
            alarm.Hour = 8 + i;
            settings.Alarms.List.add(alarm);
        }
        // Saved before the sync, so the stored list has the slots for the read-back to fill.
        NabuSettingsManager.getInstance().saveSettings(app, "BAND0007", settings, false);

        // Slot 1 on the watch holds 06:30 with repeat 0x3E; 0x3E is binary 0111110, with bits 1 to
        // 5 set, matching the 1s at positions 1 to 5 of the expected Repeat.
        BandPhone.synced(app, new StandInBand("C0:FF:EE:00:00:07", "04", "1234").alarmSetOnBand(1, 6, 30, 0x3E));
        // Read after synced returns, so the sync has already saved the replacement.
        Alarm read = stored().Alarms.List.get(1);
        assertEquals(1, read.Status);
        assertEquals(6, read.Hour);
        assertEquals(30, read.Minute);
        assertArrayEquals(new int[]{0, 1, 1, 1, 1, 1, 0}, read.Repeat);
    }
}
