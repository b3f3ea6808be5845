/*
 * Binds the details activity's mViewPager and mSlidingTabLayout fields to R.id.viewpager and
 * R.id.sliding_tabs with required lookups, so a missing id fails during bind; unbind sets both
 * fields back to null.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.SlidingTabLayout;

public class ActivityFitnessDetails$$ViewBinder<T extends ActivityFitnessDetails> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    // Each field is looked up and cast separately, and the description string names that field in
    // any error.
    view = finder.findRequiredView(source, R.id.sliding_tabs, "field 'mSlidingTabLayout'");
    target.mSlidingTabLayout = finder.castView(view, R.id.sliding_tabs, "field 'mSlidingTabLayout'");
  }

  @Override
  public void unbind(T target) {
    target.mViewPager = null;
    target.mSlidingTabLayout = null;
  }
}
