/*
 * Binds the five widgets that F_WeeklyDetails uses from an inflated view into its package-visible
 * fields. Each widget is looked up by resource id and cast to the field's type, and unbind clears
 * all five. Every lookup is required, so a layout missing any of these ids fails when binding.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.BarChart;
import com.tallavik.android.nabuutility.R;

public class F_WeeklyDetails$$ViewBinder<T extends F_WeeklyDetails> implements ButterKnife.ViewBinder<T> {
  /**
   * Reached through ButterKnife.bind(this, rootView) in onCreateView, so source is the fragment's
   * inflated root view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvAverage, "field 'tvAverage'");
    target.tvAverage = finder.castView(view, R.id.tvAverage, "field 'tvAverage'");
    view = finder.findRequiredView(source, R.id.tvRange, "field 'tvRange'");
    target.tvRange = finder.castView(view, R.id.tvRange, "field 'tvRange'");
    view = finder.findRequiredView(source, R.id.tvTotal, "field 'tvTotal'");
    target.tvTotal = finder.castView(view, R.id.tvTotal, "field 'tvTotal'");
    view = finder.findRequiredView(source, R.id.barchart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barchart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.pgBar, "field 'pgBar'");
    target.pgBar = finder.castView(view, R.id.pgBar, "field 'pgBar'");
  }

  /**
   * Drops every reference bound above, so the fragment holds no views after unbinding.
   */
  @Override public void unbind(T target) {
    target.tvAverage = null;
    target.tvRange = null;
    target.tvTotal = null;
    target.mChart = null;
    target.pgBar = null;
  }
}
