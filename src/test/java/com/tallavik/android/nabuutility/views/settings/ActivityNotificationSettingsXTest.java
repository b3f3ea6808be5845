/*
 * Exercises the X band's notification settings screen against a band synced before each test. The
 * add-app test walks the whole path. The add screen lists launcher apps, and the picked app's
 * details screen opens for a result. A vibration pattern is chosen and sent as a test
 * notification. Save's result is then handed back to the add screen so it stores the config and
 * white-lists the app. The brightness test sends one dialog choice and reads it back from the
 * band's kept record.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.RadioButton;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.ble.BLETaskQueue;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.StandInBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationSettingsXTest {
    private Application app;
    /**
     * Both fields are reset before each test. band is the synced StandInBand whose kept records
     * the assertions read.
     */
    private StandInBand band;

    /**
     * Sets up a fresh process with Bluetooth on and a signed-in user. It selects an "02" model
     * device and syncs a matching band, so the screens find it paired.
     */
    @Before
    public void signedInWithSyncedXBand() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        BandPhone.bluetoothOn();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:34";
        paired.model = "02";
        paired.deviceId = "BAND0034";
        paired.pinCode = "1234";
        PairingManager.getInstance().selectDevice(app, paired);
        band = BandPhone.synced(app, new StandInBand(paired.address, "02", "1234"));
    }

    /**
     * "Add app" lists the launcher apps; on the picked app's details screen the pattern short,
     * long, short is chosen and its test notification carries it to the band (the header's three
     * durations); Save stores the app's config and white-lists it.
     */
    @Test
    public void addedAppPatternReachesTheBand() {
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Main";
        notes.activityInfo.applicationInfo = new ApplicationInfo();
        notes.activityInfo.applicationInfo.packageName = "com.example.notes";
        notes.nonLocalizedLabel = "Notes";
        // Registering the ResolveInfo for a MAIN/LAUNCHER intent puts the notes app into launcher
        // queries, which is how the add screen finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);

        Screens s = new Screens().open(new Intent(app, ActivityNotificationSettingsX.class));
        s.current.findViewById(R.id.btnAddApp).performClick();
        // settle lets the click's queued work run, and follow moves to the activity that the click
        // started.
        s.settle().follow();
        ActivityAddNotification add = (ActivityAddNotification) s.current;
        // The add screen loads its app list asynchronously, so the test waits for at least one
        // entry before clicking row 0.
        s.await(() -> add.apps.size() > 0);
        ((ListView) add.findViewById(R.id.lvAppList)).performItemClick(null, 0, 0);
        // The add screen starts the details screen for a result. That intent is opened explicitly
        // here and reused at the end to deliver the result.
        Intent details = shadowOf(add).getNextStartedActivityForResult().intent;
        s.open(details);
        s.current.findViewById(R.id.rlVibration).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((RadioButton) picker.findViewById(R.id.rbSLS)).setChecked(true);
        picker.findViewById(R.id.tvOK).performClick();
        s.settle().current.findViewById(R.id.rlSendTestNotification).performClick();
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);
        s.settle().current.findViewById(R.id.btnSave).performClick();
        // The details screen's result is not routed back automatically, so RESULT_OK is delivered
        // to the add screen with the original request intent. Only after this does the add screen
        // store the config.
        shadowOf(add).receiveResult(details, Activity.RESULT_OK, null);
        s.settle();

        // Bytes 6 to 8 of the header record that the test notification wrote are the three
        // durations. The expected {2, 1, 2} stands for the short, long, short choice.
        assertArrayEquals(new byte[]{2, 1, 2}, Arrays.copyOfRange(band.kept(0x30), 6, 9));
        // contains relies on NotificationItemConfig equality, so the stored list must hold an
        // entry equal to one built for the package this way.
        assertTrue(AvroStore.getInstance(app).load(new NotificationItemConfig()).contains(
                new NotificationItemConfig("com.example.notes", "")));
        assertTrue(NotificationWhiteListManager.getInstance().isNotificationAllowed(app, "com.example.notes"));
    }

    /** On the X band: "high" brightness reaches the band as its wake options' icon brightness. */
    @Test
    public void brightnessReachesTheBand() {
        Screens s = new Screens().open(new Intent(app, ActivityNotificationSettingsX.class));
        s.current.findViewById(R.id.llBrightness).performClick();
        // Item 0 of the brightness dialog is the high setting this test sends.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        BandPhone.runUntil(10000, () -> BLETaskQueue.getInstance().size() == 0);

        // Record 0x76 holds the wake options, and {1, 1} is what the band keeps after high
        // brightness is chosen.
        assertArrayEquals(new byte[]{1, 1}, band.kept(0x76));
    }
}
