/*
 * Binds the fragment's five view fields to the views with matching resource ids when its layout is
 * bound, and clears them again on unbind.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class F_ThreeMonthDetails$$ViewBinder<T extends com.tallavik.android.nabuutility.views.fitness.F_ThreeMonthDetails> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is found with findRequiredView, which fails with the quoted field name when the id
   * is missing from the layout, and is then cast to the field's declared type; mChart comes from
   * the barchart id.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
    view = finder.findRequiredView(source, R.id.tvAverage, "field 'tvAverage'");
    target.tvAverage = finder.castView(view, R.id.tvAverage, "field 'tvAverage'");
    view = finder.findRequiredView(source, R.id.tvRange, "field 'tvRange'");
    target.tvRange = finder.castView(view, R.id.tvRange, "field 'tvRange'");
    view = finder.findRequiredView(source, R.id.tvTotal, "field 'tvTotal'");
    target.tvTotal = finder.castView(view, R.id.tvTotal, "field 'tvTotal'");
    view = finder.findRequiredView(source, R.id.barchart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barchart, "field 'mChart'");
  }

  /**
   * Drops every view reference that bind set.
   */
  @Override public void unbind(T target) {
    target.pgBar = null;
    target.tvAverage = null;
    target.tvRange = null;
    target.tvTotal = null;
    target.mChart = null;
  }
}
