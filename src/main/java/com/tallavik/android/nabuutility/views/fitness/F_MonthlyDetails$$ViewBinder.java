/*
 * Connects the fragment's five view fields to views in its inflated layout, and clears them again.
 * bind finds each id as a required view and casts it to the field's type. The quoted field name
 * goes into the lookup's error text. unbind nulls the same five fields.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.BarChart;
import com.tallavik.android.nabuutility.R;

public class F_MonthlyDetails$$ViewBinder<T extends F_MonthlyDetails> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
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
   * Drops every view reference set by bind, so the fragment keeps no views after its layout is
   * gone.
   */
  @Override public void unbind(T target) {
    target.pgBar = null;
    target.tvAverage = null;
    target.tvRange = null;
    target.tvTotal = null;
    target.mChart = null;
  }
}
