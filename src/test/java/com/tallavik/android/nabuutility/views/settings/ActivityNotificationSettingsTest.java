package com.tallavik.android.nabuutility.views.settings;

import static com.tallavik.standin.band.BandPhone.failingMethod;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationSettingsTest {

    /**
     * J5: DND on is stored and shows the ongoing tray notification; "slow" scrolling is stored.
     * Each band write (setLocaleSettings, setScrollingSpeed) is built on an empty header literal
     * and fails there.
     */
    @Test
    public void dndAndScrollSpeedAreStoredAndTheirWritesStopAtTheEmptyHeader() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:15";
        paired.model = "03";
        paired.deviceId = "BAND0015";
        PairingManager.getInstance().selectDevice(app, paired);
        Screens s = new Screens().open(new Intent(app, ActivityNotificationSettings.class));

        CompoundButton dnd = s.current.findViewById(R.id.swDND);
        assertEquals("setLocaleSettings", failingMethod(() -> dnd.setChecked(!dnd.isChecked())));
        s.current.findViewById(R.id.rlScrollSpeed).performClick();
        s.settle();
        assertEquals("setScrollingSpeed", failingMethod(
                () -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2)));

        assertEquals(dnd.isChecked() ? 1 : 0, NabuSettingsManager.getInstance().loadSettings(app, "BAND0015").DND);
        assertEquals(0, NabuSettingsManager.getInstance().loadSettings(app, "BAND0015").ScrollingSpeed);
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(dnd.isChecked() ? 1 : 0, shadowOf(tray).getAllNotifications().size());
    }
}
