package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityWorldTimeTest {
    /**
     * The city list (assets/cities.json) opens from the current city; searching "tok" in
     * the search box leaves Tokyo, which, tapped, comes back as the world city: the watch then
     * holds Tokyo's time (its zone, +09:00) as its world time.
     */
    @Test
    public void pickedCityIsTheWatchsWorldTime() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand watch = new StandInBand("C0:FF:EE:00:00:27", "04", "1234");
        PairedBand.synced(app, watch);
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
        assertEquals(1, rows.getCount());
        rows.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());

        shadowOf(worldTime).receiveResult(new Intent(app, ActivityCityList.class), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(BandPhone.runUntil(10000, () -> watch.watchTime(1) != null));
        // slot, toggle, yy M d H m s, weekday, zone hours, minutes, sign
        assertArrayEquals(new byte[]{9, 0, 0}, Arrays.copyOfRange(watch.watchTime(1), 9, 12));
    }
}
