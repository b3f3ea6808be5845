package com.tallavik.android.nabuutility.views.settings;

import static com.tallavik.standin.band.BandPhone.failingMethod;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWorldTimeTest {
    private Application app;

    @Before
    public void signedInWithPairedWatch() {
        app = RuntimeEnvironment.getApplication();
        BandPhone.newProcess();
        Accounts.signedIn(app);
        WearableDevice paired = new WearableDevice();
        paired.address = "C0:FF:EE:00:00:27";
        paired.model = "04";
        paired.deviceId = "BAND0027";
        PairingManager.getInstance().selectDevice(app, paired);
    }

    private NabuSettings stored() {
        return NabuSettingsManager.getInstance().loadSettings(app, "BAND0027");
    }


    /**
     * K7: the city list (assets/cities.json) opens from the current city; searching "tok" in
     * the search box leaves Tokyo, which, tapped, comes back and is stored as the band's world
     * city, and the settings upload starts. The city's time write (setAlternateSchedule →
     * sendAlarmTime) fails at the empty header literal.
     */
    @Test
    public void pickedCityIsStoredAndItsTimeWriteStopsAtTheEmptyHeader() {
        Screens s = new Screens().open(new Intent(app, ActivityWorldTime.class));
        Activity worldTime = s.current;
        s.current.findViewById(R.id.rlCurrentCity).performClick();
        s.settle();
        assertTrue(s.follow());
        ActivityCityList list = (ActivityCityList) s.current;
        s.await(() -> list.cities.size() > 40);
        list.showSearch();
        s.settle();
        ViewGroup box = list.findViewById(R.id.searchbox);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof EditText) {
                ((EditText) box.getChildAt(i)).setText("tok");
            }
        }
        s.await(() -> list.cities != null && list.cities.size() == 1);
        ListView rows = list.findViewById(R.id.listview);
        rows.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());

        Intent picked = shadowOf(list).getResultIntent();
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }
        assertEquals("sendAlarmTime", failingMethod(
                () -> shadowOf(worldTime).receiveResult(new Intent(app, ActivityCityList.class), Activity.RESULT_OK, picked)));
        assertEquals("Asia/Tokyo", stored().getCity().timeZoneID);
        assertEquals("+09:00", stored().getCity().timezoneOffset);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("UPLOAD_SETTINGS", false));
    }
}
