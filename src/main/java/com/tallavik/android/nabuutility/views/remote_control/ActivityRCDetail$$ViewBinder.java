/*
 * Binds the viewpager and sliding_tabs views into ActivityRCDetail's fields; findRequiredView
 * fails if either id is missing from the layout, and unbind clears both fields.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.custom_ui.SlidingTabLayout;

public class ActivityRCDetail$$ViewBinder<T extends com.tallavik.android.nabuutility.views.remote_control.ActivityRCDetail> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.sliding_tabs, "field 'mSlidingTabLayout'");
    target.mSlidingTabLayout = finder.castView(view, R.id.sliding_tabs, "field 'mSlidingTabLayout'");
  }

  /**
   * Only the field references are cleared; the views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.mSlidingTabLayout = null;
  }
}
