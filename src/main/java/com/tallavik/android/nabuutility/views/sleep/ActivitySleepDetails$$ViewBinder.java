package com.tallavik.android.nabuutility.views.sleep;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * Binds each annotated field of the activity to its layout view and wires the two click handlers.
 */
public class ActivitySleepDetails$$ViewBinder<T extends com.tallavik.android.nabuutility.views.sleep.ActivitySleepDetails> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout lacks the id, so every bound view must exist in
    // a_sleep_details.
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.viewpager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.tvType, "field 'tvType' and method 'onTypeClick'");
    target.tvType = finder.castView(view, R.id.tvType, "field 'tvType'");
    // The debouncing listener drops repeated clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.onTypeClick();
      }
    });
    view = finder.findRequiredView(source, R.id.llSummary, "field 'llSummary'");
    target.llSummary = finder.castView(view, R.id.llSummary, "field 'llSummary'");
    view = finder.findRequiredView(source, R.id.barchart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barchart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.rgLength, "field 'rgLength'");
    target.rgLength = finder.castView(view, R.id.rgLength, "field 'rgLength'");
    view = finder.findRequiredView(source, R.id.btnCollapse, "field 'btnCollapse' and method 'collapse'");
    target.btnCollapse = finder.castView(view, R.id.btnCollapse, "field 'btnCollapse'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.collapse();
      }
    });
    view = finder.findRequiredView(source, R.id.tvAverage, "field 'tvAverage'");
    target.tvAverage = finder.castView(view, R.id.tvAverage, "field 'tvAverage'");
    view = finder.findRequiredView(source, R.id.tvRange, "field 'tvRange'");
    target.tvRange = finder.castView(view, R.id.tvRange, "field 'tvRange'");
  }

  /**
   * Clears every bound field. The click listeners set in bind remain on the views.
   */
  @Override public void unbind(T target) {
    target.viewPager = null;
    target.tvType = null;
    target.llSummary = null;
    target.mChart = null;
    target.rgLength = null;
    target.btnCollapse = null;
    target.tvAverage = null;
    target.tvRange = null;
  }
}
