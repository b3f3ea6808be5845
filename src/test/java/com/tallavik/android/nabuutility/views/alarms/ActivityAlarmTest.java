package com.tallavik.android.nabuutility.views.alarms;

import static com.tallavik.standin.band.BandPhone.failingMethod;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.RadioButton;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;

import com.tallavik.android.nabu.base.db.models.Alarm;

import com.tallavik.android.nabu.controller.event.AlarmSettingEvent;
import com.tallavik.android.nabu.controller.services.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlarmTest {
    private Application app;
    private StandInBand band;

    @Before
    public void signedInWithPairedBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:07";
        paired.model = "03";
        paired.deviceId = "BAND0007";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        band = new StandInBand(paired.address, "03", "1234").switchOn();
    }

    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0007");
    }

    /**
     * I1: Add (first time through the two tutorial pages) → details → Save stores the alarm and
     * flags the band for an alarm sync; back on the list the sync connects to the band.
     */
    @Test
    public void addAlarmThroughTutorialStoresItAndSyncsTheBand() {
        Screens s = new Screens().open(new Intent(app, ActivityAlarm.class));
        s.current.findViewById(R.id.btnAdd).performClick();
        assertTrue(s.follow());
        assertEquals(ActivityAlarmTutorial1.class, s.current.getClass());
        s.current.findViewById(R.id.btnNext).performClick();
        s.follow();
        s.current.findViewById(R.id.btnAddNewAlarm).performClick();
        s.follow();
        assertEquals(ActivityAlarmDetails.class, s.current.getClass());
        s.current.findViewById(R.id.tvSave).performClick();

        assertEquals(1, stored().Alarms.List.size());
        assertTrue(UserPrefs.isAlarmSync(app, "BAND0007"));

        s.open(new Intent(app, ActivityAlarm.class));
        assertTrue(BandPhone.runUntil(10000, band::isConnected));
    }

    /**
     * I1: a long press offers turn off / edit / delete; turning off and deleting are stored. Once
     * the band is authenticated (pending) the sync writes the alarms: BleCommandSender.setAlarms
     * builds each slot on an empty header literal and fails there, so no alarm write reaches the band.
     */
    @Test
    public void toggleAndDeleteAreStoredAndTheAlarmWriteStopsAtTheEmptyHeader() {
        NabuSettings settings = stored();
        settings.Alarms.List.add(new Alarm());
        settings.Alarms.List.add(new Alarm());
        settings.Alarms.List.get(1).Index = 1;
        NabuSettingsManager.getInstance().saveSettings(app, "BAND0007", settings, false);
        ActivityAlarm screen = (ActivityAlarm) new Screens().open(new Intent(app, ActivityAlarm.class)).current;

        screen.onLongClick(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(0, stored().Alarms.List.get(0).Status);

        PairingManager.getInstance().getPendingAddresses().add("C0:FF:EE:00:00:07");
        screen.onLongClick(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ArrayIndexOutOfBoundsException stop = null;
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e;
        }
        assertEquals(1, stored().Alarms.List.size());
        assertEquals(0, stored().Alarms.List.get(0).Index);
        assertEquals("setAlarms", stop.getStackTrace()[0].getMethodName());
        assertTrue(band.writes().isEmpty());
    }

    /**
     * I2: the vibration picker previews each choice on the band and OK stores the ".alarm"
     * pattern. Both the preview (sendNotification) and the alarm write (sendAlarm) build their
     * packet on an empty payload literal and fail there, after the pattern is stored.
     */
    @Test
    public void alarmVibrationPatternIsStoredAndItsWriteStopsAtTheEmptyPayload() {
        Screens s = new Screens().open(new Intent(app, ActivityAlarm.class));
        s.current.findViewById(R.id.rlVibration).performClick();
        s.settle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        String preview = failingMethod(() -> ((RadioButton) picker.findViewById(R.id.rbSLS)).setChecked(true));
        String write = failingMethod(() -> picker.findViewById(R.id.tvOK).performClick());

        NotificationItemConfig alarm = null;
        for (NotificationItemConfig c : AvroStore.getInstance(app).load(new NotificationItemConfig())) {
            alarm = ".alarm".equals(c.name) ? c : alarm;
        }
        assertArrayEquals(new int[]{2, 0, 2}, alarm.durations);
        assertEquals("sendNotification", preview);
        assertEquals("sendAlarm", write);
    }

    /**
     * I1/I3 on a watch (model 04): the alarm screen first asks the watch for its three alarms
     * (setVolume → sendNotificationConfigByte, as the sync does after authentication); that read
     * is built on an empty header literal, so the screen stops in onCreate. A watch alarm the
     * band reports back (3A03 opcode 124) is stored in its slot by the sync.
     */
    @Test
    public void watchAlarmReadStopsAtTheEmptyHeaderAndReportedAlarmsAreStored() {
        WearableDevice watch = new WearableDevice();
        watch.address = "C0:FF:EE:00:00:08";
        watch.model = "04";
        watch.deviceId = "BAND0008";
        PairingManager.getInstance().selectDevice(app, watch);
        assertEquals("sendNotificationConfigByte", failingMethod(
                () -> new Screens().open(new Intent(app, ActivityAlarm.class))));

        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(app, "BAND0008");
        for (int i = 0; i < 3; i++) {
            settings.Alarms.List.add(new Alarm());
        }
        NabuSettingsManager.getInstance().saveSettings(app, "BAND0008", settings, false);
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        sync.onEventBackgroundThread(new AlarmSettingEvent(watch.address, new byte[]{124, 9, 0, 1, 1, 1, 6, 30, 0x3E}));
        Alarm read = NabuSettingsManager.getInstance().loadSettings(app, "BAND0008").Alarms.List.get(1);
        assertEquals(6, read.Hour);
        assertEquals(30, read.Minute);
        assertArrayEquals(new int[]{0, 1, 1, 1, 1, 1, 0}, read.Repeat);
    }

}
