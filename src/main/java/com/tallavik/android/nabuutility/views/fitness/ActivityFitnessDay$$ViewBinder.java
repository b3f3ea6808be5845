/*
 * Connects an ActivityFitnessDay instance to its inflated layout. bind looks up six views by id
 * and casts each into the matching target field, and it gives the expand button a debounced click
 * handler that calls onExpand. unbind clears the same six fields so the target no longer holds the
 * views.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityFitnessDay$$ViewBinder<T extends com.tallavik.android.nabuutility.views.fitness.ActivityFitnessDay> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    // The found view stays in the local variable, so the click listener below is attached to the
    // expand button itself.
    view = finder.findRequiredView(source, R.id.btnExpand, "field 'btnExpand' and method 'onExpand'");
    target.btnExpand = finder.castView(view, R.id.btnExpand, "field 'btnExpand'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onExpand();
      }
    });
    view = finder.findRequiredView(source, R.id.tvUnit, "field 'tvUnit'");
    target.tvUnit = finder.castView(view, R.id.tvUnit, "field 'tvUnit'");
    view = finder.findRequiredView(source, R.id.tvValue, "field 'tvValue'");
    target.tvValue = finder.castView(view, R.id.tvValue, "field 'tvValue'");
    view = finder.findRequiredView(source, R.id.barchart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barchart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.imgStar, "field 'imgStar'");
    target.imgStar = finder.castView(view, R.id.imgStar, "field 'imgStar'");
  }

  /**
   * Only the fields are cleared; the click listener stays on the button view.
   */
  @Override public void unbind(T target) {
    target.tvDate = null;
    target.btnExpand = null;
    target.tvUnit = null;
    target.tvValue = null;
    target.mChart = null;
    target.imgStar = null;
  }
}
