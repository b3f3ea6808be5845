/*
 * Shows fitness history for one stat type as four tabs: one week, one month, three months and one
 * year. Each tab is backed by its own fragment, built with the type read from the intent. The
 * activity registers with the EventBusWrapper in onCreate and unregisters in onDestroy. When a
 * TripleString event carries a non-empty second value, a dialog appears whose button sends the
 * user back to the splash screen and closes this activity.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.controller.holders.TripleString;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.SlidingTabLayout;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;

public class ActivityFitnessDetails extends BaseActivity {

    @Bind(R.id.sliding_tabs)
    SlidingTabLayout mSlidingTabLayout;
    @Bind(R.id.viewpager)
    ViewPager mViewPager;
    FitnessPagerAdapter pagerAdapter;
    /**
     * Fixed tab count, used both by the adapter's getCount and by the sliding tab layout.
     */
    final int tabCount = 4;

    /**
     * Stat type passed to every tab fragment. It is read from the intent extra and defaults to 1
     * when the key is absent.
     */
    private int selectedType = 1;

    public static String EXTRA_FITNESS_TYPE = "FITNESS";
    EventBusWrapper bleController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bleController = EventBusWrapper.getInstance();
        // Registered with priority 1 before the layout is set; onDestroy undoes this.
        bleController.registerWithPriority(this, 1);

        setContentView(R.layout.a_fitness_details);
        ButterKnife.bind(this);
        pagerAdapter = new FitnessPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        // A limit of 7 exceeds the three other pages, so all four tab fragments stay alive while
        // the user switches tabs.
        mViewPager.setOffscreenPageLimit(7);
        mSlidingTabLayout.setViewPager(mViewPager, tabCount);

        selectedType = getIntent().getExtras().getInt(EXTRA_FITNESS_TYPE, 1);

        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab position gets the same white indicator.
                return getResources().getColor(R.color.white);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the registration made in onCreate before the base teardown runs.
        bleController.unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(TripleString event) {
        // The first value is always logged; only a non-empty second value triggers the dialog.
        Logger.e("Try auto login failed. " + event.getFirst());
        if (!TextUtils.isEmpty(event.getSecond())) {
            // Posted through runOnUiThread so that the dialog is built on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageWithListener(
                            ActivityFitnessDetails.this,
                            R.string.try_auto_login_message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(ActivityFitnessDetails.this, ActivitySplash.class);
                                    // CLEAR_TOP removes any activities above an existing splash
                                    // instance in the task, and finish() closes this screen either
                                    // way.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                }
            });
        }
    }

    private class FitnessPagerAdapter extends FragmentStatePagerAdapter {

        public FitnessPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 3 map to week, month, three months and year; any other position falls
            // back to the one-week title.
            return position==0?getString(R.string.one_week): position==1?getString(R.string.one_month):position==2?getString(R.string.three_month):position==3?getString(R.string.one_year):getString(R.string.one_week);
        }

        @Override
        public Fragment getItem(int position) {
            // Unlike the titles, any position past 2 builds the yearly fragment; all four fragment
            // types receive selectedType.
            return position == 0 ? F_WeeklyDetails.newInstance(selectedType) : position == 1 ? F_MonthlyDetails.newInstance(selectedType) : position == 2 ? F_ThreeMonthDetails.newInstance(selectedType) :F_YearlyDetails.newInstance(selectedType);
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
