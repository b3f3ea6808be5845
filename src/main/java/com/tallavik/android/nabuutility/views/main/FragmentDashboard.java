/*
 * Hosts a ViewPager of daily summary pages with today on the last page and older days to the left.
 * The adapter turns a page position into days ago and builds a FragmentSummary for the start of
 * that day. Each refresh method sets refreshMode and calls notifyDataSetChanged, which makes the
 * pager ask getItemPosition about every live page. That method either tells the page to refresh in
 * place or returns POSITION_NONE so the page is rebuilt. The host activity is expected to
 * implement PageVisibilityListener; several actions run only while it is set. onActivityCreated
 * also offers to resume an interrupted firmware update.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.FirmwareManifestUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.device.ActivityDevice;
import com.tallavik.android.nabuutility.views.firmware_update.ActivityFirmwareUpdate;

import java.util.Calendar;

public class FragmentDashboard extends Fragment {
    @Bind(R.id.viewpager)
    ViewPager viewpager;
    SummaryPagerAdapter pagerAdapter;
    // 0 = reset, 1 = sync started, 3 = device synced, anything else recreates the pages
    private int refreshMode = 2;

    public FragmentDashboard() {
    }

    public static FragmentDashboard newInstance() {
        FragmentDashboard fragment = new FragmentDashboard();
        return fragment;
    }

    public interface PageVisibilityListener {
        void setActive(boolean active);
    }

    PageVisibilityListener listener;
    /**
     * With 15 pages, position 14 is today and position 0 is fourteen days ago.
     */
    int pageCount = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * pagerAdapter is created in onActivityCreated, so the refresh methods need that to have run
     * first.
     */
    public void refreshOnDeviceSync() {
        refreshMode = 3;
        pagerAdapter.notifyDataSetChanged();
    }

    public void refreshOnSyncStart() {
        refreshMode = 1;
        pagerAdapter.notifyDataSetChanged();
    }

    WearableDevice device;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pagerAdapter = new SummaryPagerAdapter(getChildFragmentManager());
        viewpager.setAdapter(pagerAdapter);
        // The pager opens on the last page, which is today.
        viewpager.setCurrentItem(pageCount - 1);


        //show dialog to let user know if there's a firmware update that needs to be reapplied
        device = PairingManager.getInstance().getSelectedDevice(getActivity());

        if (device != null) {

            // The prompt appears only when both conditions hold: an update is available and the
            // in-progress flag is set. Both buttons clear the flag, so one interruption prompts
            // only once.
            boolean resumeDownloading = NabuPrefs.getBoolean2(getActivity(), PrefKeys.fwUpdateInProgressKey);

            if (FirmwareManifestUtils.hasFirmwareUpdate(getActivity(), device) && resumeDownloading) {
                DialogHelper.showConfirmDialog(getActivity(), "", getString(R.string.fw_update_intrupted_message), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        NabuPrefs.setBoolean(getActivity(), PrefKeys.fwUpdateInProgressKey, false);
                        Intent intent = new Intent(getActivity(), ActivityFirmwareUpdate.class);
                        intent.putExtra("EXTRA_FROM_DASHBOARD", true);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegative() {
                        NabuPrefs.setBoolean(getActivity(), PrefKeys.fwUpdateInProgressKey, false);

                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_dashboard, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        // The host is told the page is visible before the superclass resume runs; onPause clears
        // it the same way.
        if (listener != null) {
            listener.setActive(true);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (listener != null) {
            listener.setActive(false);
        }
        super.onPause();
    }

    /**
     * A new adapter discards every existing page, unlike notifyDataSetChanged, and the pager
     * returns to today.
     */
    public void resetPager() {
        pagerAdapter = new SummaryPagerAdapter(getChildFragmentManager());
        viewpager.setAdapter(pagerAdapter);
        viewpager.setCurrentItem(pageCount - 1);
    }

    public void refreshOnReset() {
        refreshMode = 0;

        // refreshMode changes even when no listener is set, so the next notifyDataSetChanged from
        // elsewhere applies the reset.
        if (listener != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private class SummaryPagerAdapter extends FragmentStatePagerAdapter {

        public SummaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            //reversed
            position = pageCount - position - 1;
            Fragment fragment = FragmentSummary.newInstance(getDayTimestamp(position), new FragmentSummary.SummaryListener() {
                @Override
                public void onDateClick() {
                    // Tapping the date jumps back to today's page.
                    viewpager.setCurrentItem(pageCount - 1);
                }

                @Override
                public void onDeviceClick() {
                    // The device screen opens only while a host listener is set, which is between
                    // onAttach and onDetach.
                    if (listener != null) {
                        startActivity(new Intent(getActivity(), ActivityDevice.class));
                    }
                }
            });
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof FragmentSummary) {
                // The in-place modes fall through to super.getItemPosition, which keeps the page.
                // refreshMode is never reset, so later notifications repeat the same mode.
                if (refreshMode == 0) {
                    ((FragmentSummary) object).refreshOnReset();
                } else if (refreshMode == 1) {
                    ((FragmentSummary) object).refreshOnSyncStart();
                } else if (refreshMode == 3) {
                    ((FragmentSummary) object).refreshOnDeviceSync();
                } else {
                    return POSITION_NONE;
                }
            }
            return super.getItemPosition(object);
        }
    }

    /**
     * Calendar.add rolls across month and year limits: on the 1st, daysAgo 1 gives the last day of
     * the previous month. startOfDay then moves the time to the start of that day.
     */
    public long getDayTimestamp(int daysAgo) {
        Calendar now = DateTimeUtils.getCalendar(getActivity());
        now.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return DateTimeUtils.startOfDay(getActivity(), now.getTimeInMillis());
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // If the host does not implement the interface, the failed cast is caught and printed,
            // and listener stays null, so the listener-gated actions do nothing.
            listener = (PageVisibilityListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared on detach so that the gated actions stop once the fragment leaves its activity.
        listener = null;
        super.onDetach();
    }
}
