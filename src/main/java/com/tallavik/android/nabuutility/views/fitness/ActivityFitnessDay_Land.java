/*
 * Shows fitness details in landscape with one page per day, from the earlier of the stored
 * earliest timestamp and twelve months ago up to today, with the newest day on the last page.
 * onCreate sizes dayCount, builds the DayPagerAdapter and jumps to the page for the intent's start
 * time. The adapter turns each position back into a day start through getMillisDaysAgo. Device
 * registration follows onResume and onPause. New fitness data or a RetryTask calls
 * notifyDataSetChanged, and the adapter then refreshes each live fragment's totals in place.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.tasks.RetryTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.custom_ui.CustomViewPager;

import java.util.Calendar;

public class ActivityFitnessDay_Land extends BaseBLEActivity {
    /**
     * Time in milliseconds from the intent's start-time extra, or 0 when the extra is absent; it
     * only decides which page is shown first.
     */
    long selectedDate;
    DayPagerAdapter pagerAdapter;
    /**
     * The starting value of 100 is overwritten in onCreate before the adapter is created, because
     * getCount and getItem read this field.
     */
    int dayCount = 100;
    @Bind(R.id.viewpager)
    CustomViewPager viewPager;

    /**
     * Stat shown on every page and in the title: 1 steps, 2 distance, 3 calories, 4 active
     * minutes. onCreate replaces it with the intent extra, which defaults to 0.
     */
    private int statType = 1;

    public static String EXTRA_FITNESS_TYPE = "FITNESS";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen and reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the selected device's address while the screen is in the foreground; onPause
        // unregisters the same address, so the two calls stay paired.
        registerDevice(PairingManager.getInstance().getSelectedAddress(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterDevice(PairingManager.getInstance().getSelectedAddress(this));
    }

    /**
     * The fitness details are applied and the pages refreshed only when they came from the
     * selected device and its address is still pending.
     */
    public void onEventMainThread(FitnessDataParser parser) {
        if (PairingManager.getInstance().getPendingAddresses().contains(PairingManager.getInstance().getSelectedDevice(this).address)
                && TextUtils.equals(parser.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address)) {
            // The details are stored before the refresh, so the updateTotals calls that
            // notifyDataSetChanged triggers through getItemPosition run after them.
            PairingManager.getInstance().setFitnessDetails(this, parser.getFitnessDetails());
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private class DayPagerAdapter extends FragmentStatePagerAdapter {

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position p shows the day dayCount - 1 - p days before today. With dayCount 366,
            // position 365 is today and position 0 is 365 days ago.
            return F_DailyDetails.newInstance(getMillisDaysAgo(dayCount - 1 - position), statType);
        }

        @Override
        public int getCount() {
            return dayCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Refreshes each existing page's totals in place. Returning the inherited PagerAdapter
            // result, POSITION_UNCHANGED, keeps the fragment instead of recreating it.
            F_DailyDetails fragment = (F_DailyDetails) object;
            if (fragment != null)
                fragment.updateTotals();
            return super.getItemPosition(object);
        }
    }

    // Earlier of the stored start time and twelve months ago
    private long getMaxDayOffset() {
        long dayOffset = DatabaseProvider.getInstance().getDeviceDao(this).getEarliestTimestamp();
        long aYearAgo = DateTimeUtils.startOfMonthsAgo(this, DateTimeUtils.getTodayStart(this), 12);
        // Newer stored data still gets the full twelve months, so the pager never covers less than
        // that span.
        if (dayOffset >= aYearAgo)
            return aYearAgo;
        return dayOffset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_activity_fitness_day__land);
        // Binding must happen before any use of viewPager below.
        ButterKnife.bind(this);
        selectedDate = getIntent().getLongExtra(PrefKeys.extraStartTime, 0);
        // One page for today plus one per day back to the range start. For example, if daysBetween
        // gives 365, dayCount becomes 366.
        dayCount = 1;
        dayCount += DateTimeUtils.daysBetween(this, getMaxDayOffset(), DateTimeUtils.getTodayStart(this));
        statType = getIntent().getIntExtra(EXTRA_FITNESS_TYPE, 0);
        // The adapter is created only after dayCount and statType are set, because it reads both
        // when pages are requested.
        pagerAdapter = new DayPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        int initialDay = DateTimeUtils.daysBetween(this, selectedDate, DateTimeUtils.getTodayStart(this));
        // Turns days-ago back into a position with the same formula getItem uses. A start time
        // three days ago gives dayCount - 4.
        viewPager.setCurrentItem(dayCount - 1 - initialDay, true);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Re-applied on every scroll callback; the other two callbacks do nothing.
                viewPager.setChildId(R.id.barchart);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Values outside 1 to 4, including the default 0, leave the title unchanged.
        switch (statType) {
            case 1:
                getSupportActionBar().setTitle(R.string.steps);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.distance);
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.calories);
                break;
            case 4:
                getSupportActionBar().setTitle(R.string.active_minutes);
                break;
        }
    }

    private long getMillisDaysAgo(int daysAgo) {
        Calendar calendar = DateTimeUtils.getCalendar(this);
        calendar.setTimeInMillis(DateTimeUtils.getTodayStart(this));
        // Subtracting calendar days from today's start lets Calendar carry across month and year
        // boundaries; daysAgo 0 returns today's start.
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return calendar.getTimeInMillis();
    }

    public void onEventMainThread(RetryTask retryTask) {
        Log.e("on Download Success", "Success");
        // A RetryTask event refreshes the totals of every live page through the same
        // getItemPosition path.
        pagerAdapter.notifyDataSetChanged();
    }
}
