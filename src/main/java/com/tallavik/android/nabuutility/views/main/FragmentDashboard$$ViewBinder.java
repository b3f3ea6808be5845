/*
 * Binds the pager on FragmentDashboard: bind finds the required viewpager view and stores it, cast
 * to ViewPager, in the target's field. unbind sets that field back to null, so the fragment stops
 * holding the view.
 */
package com.tallavik.android.nabuutility.views.main;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class FragmentDashboard$$ViewBinder<T extends com.tallavik.android.nabuutility.views.main.FragmentDashboard> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.viewpager, "field 'viewpager'");
        target.viewpager = finder.<ViewPager>castView(view, R.id.viewpager, "field 'viewpager'");
    }

    @Override
    public void unbind(T target) {
        target.viewpager = null;
    }
}
