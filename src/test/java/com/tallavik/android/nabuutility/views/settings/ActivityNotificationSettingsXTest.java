package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationSettingsXTest {

    /**
     * J4: "Add app" lists the launcher apps; the picked app's new pattern is saved on its details
     * screen, stored and white-listed. Its test notification on the band (sendDefaultNotification)
     * is built on an empty header literal and fails there.
     */
    @Test
    public void addedAppPatternIsStoredAndItsBandTestStopsAtTheEmptyHeader() {
        Application app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:34";
        paired.model = "02";
        paired.deviceId = "BAND0034";
        PairingManager.getInstance().selectDevice(app, paired);
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.notes";
        chat.activityInfo.name = "com.example.notes.Main";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.example.notes";
        chat.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), chat);

        Screens s = new Screens().open(new Intent(app, ActivityNotificationSettingsX.class));
        s.current.findViewById(R.id.btnAddApp).performClick();
        s.settle();
        assertTrue(s.follow());
        ActivityAddNotification add = (ActivityAddNotification) s.current;
        s.await(() -> add.apps.size() > 0);
        ListView list = add.findViewById(R.id.lvAppList);
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(add).getNextStartedActivityForResult().intent;
        s.open(details);
        s.current.findViewById(R.id.btnSave).performClick();
        s.settle();
        shadowOf(add).receiveResult(details, Activity.RESULT_OK, null);

        assertTrue(AvroStore.getInstance(app).load(new NotificationItemConfig()).contains(
                new NotificationItemConfig("com.example.notes", "")));
        assertTrue(NotificationWhiteListManager.getInstance().isNotificationAllowed(app, "com.example.notes"));
        assertTrue(add.isFinishing());

        s.open(details.putExtra("IS_NEW_CONFIG", false));
        String stop = null;
        try {
            s.current.findViewById(R.id.rlSendTestNotification).performClick();
        } catch (ArrayIndexOutOfBoundsException e) {
            stop = e.getStackTrace()[0].getMethodName();
        }
        s.settle();
        assertEquals("sendNotificationHeader", stop);
    }
}
