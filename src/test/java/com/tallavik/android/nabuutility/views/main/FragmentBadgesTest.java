/*
 * Stores one day three days ago with 90,000 meters, starts the main screen and opens Badges from
 * the drawer. It checks the nine-badge grid, that a badge not yet earned starts nothing, that the
 * earned 50-mile badge opens ActivityBadges, and that its share button launches a send intent.
 */
package com.tallavik.android.nabuutility.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.badges.ActivityBadges;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distance badges: the drawer's badge grid from the stored distance, an earned badge's screen and its share. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBadgesTest {

    @Test
    public void earnedBadgeOpensItsScreenWhichSharesIt() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        // 90 km = 55.9 miles: the 50-mile badge is earned, the 250-mile one is at 22 %
        ActivityMainTest.putDay(app, ActivityMainTest.daysAgo(app, 3), 100000, 90000, 4000, 600);
        Screens screens = ActivityMainTest.startMain();
        ((DrawerLayout) screens.current.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.LEFT, false);
        screens.settle().tap(app.getString(R.string.badges));

        RecyclerView grid = screens.current.findViewById(R.id.rvBadges);
        assertEquals(9, grid.getAdapter().getItemCount());
        assertTrue(screens.describe(), screens.shows("50 " + app.getString(R.string.miles)));
        // A badge not yet earned at this distance: tapping it must start no screen.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.csbBadge).performClick();
        assertNull(screens.nextStarted());
        // Position 0 is the 50-mile badge, earned since 55.9 miles is past 50.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.csbBadge).performClick();
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof ActivityBadges);
        assertTrue(screens.describe(), screens.shows("50 Mile Badge") && screens.shows(app.getString(R.string.congratulations)));

        screens.current.findViewById(R.id.btnShareOthers).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, which is taken out here.
        Intent share = screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hit a total distance of 50 miles"));
    }
}
