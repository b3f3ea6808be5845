/*
 * Screen that hosts a ViewPager holding a single music page, with the tab strip wired to the pager
 * but hidden. It acts as the settings callback for F_Camera and F_Music: a changed settings object
 * is adopted, persisted through the base activity, and the music page is told to redraw. The
 * adapter records the live music fragment as pages are instantiated, so refreshes reach the
 * instance actually on screen.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.custom_ui.SlidingTabLayout;

public class ActivityRCDetail extends BaseSettingActivity implements F_Camera.CameraCallbacks, F_Music.Callback {

    @Bind(R.id.sliding_tabs) SlidingTabLayout mSlidingTabLayout;
    @Bind(R.id.viewpager) ViewPager mViewPager;
    RCDetailPagerAdapter pagerAdapter;
    F_Music musicFragment;

    /**
     * getCount returns this, so the pager shows exactly one page.
     */
    int pageCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setElevation(0);
        setContentView(R.layout.a_remote_control_detail);
        ButterKnife.bind(this);

        pagerAdapter = new RCDetailPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSettingsChanged(NabuSettings settings) {
        // The incoming settings replace the inherited field before persistSettings runs, so the
        // fragment's change is what gets persisted.
        nabuSettings = settings;
        persistSettings();
        // refresh view
        if (musicFragment != null) {
            musicFragment.refreshView();
        }
    }

    private class RCDetailPagerAdapter extends FragmentStatePagerAdapter {

        public RCDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position gets the music title, matching the single page.
            return getString(R.string.music_cap);
        }

        @Override
        public Fragment getItem(int pos) {
            // position is ignored; each call builds a fresh F_Music.
            return new F_Music();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter also returns restored fragments from here, not only ones
            // from getItem, so capturing here keeps musicFragment on the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            musicFragment = (F_Music) fragment;
            return fragment;
        }


        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
