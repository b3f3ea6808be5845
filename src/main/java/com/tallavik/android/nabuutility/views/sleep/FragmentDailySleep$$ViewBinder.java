/*
 * Binds the six view fields of a FragmentDailySleep to views found by resource id in a given
 * source, and clears those fields again on unbind.
 */
package com.tallavik.android.nabuutility.views.sleep;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.BarChart;
import com.tallavik.android.nabuutility.R;

public class FragmentDailySleep$$ViewBinder<T extends FragmentDailySleep> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up and then cast to its field's type. The quoted field name is the
   * description used in the error when a required id is not in the source, so a layout missing any
   * of these ids fails here rather than later.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvStart, "field 'tvStart'");
    target.tvStart = finder.castView(view, R.id.tvStart, "field 'tvStart'");
    view = finder.findRequiredView(source, R.id.tvEnd, "field 'tvEnd'");
    target.tvEnd = finder.castView(view, R.id.tvEnd, "field 'tvEnd'");
    view = finder.findRequiredView(source, R.id.tvCurrentDate, "field 'tvCurrentDate'");
    target.tvCurrentDate = finder.castView(view, R.id.tvCurrentDate, "field 'tvCurrentDate'");
    view = finder.findRequiredView(source, R.id.tvSleepDuration, "field 'tvSleepDuration'");
    target.tvSleepDuration = finder.castView(view, R.id.tvSleepDuration, "field 'tvSleepDuration'");
    view = finder.findRequiredView(source, R.id.barchart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barchart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.tvNoMeasurement, "field 'tvNoMeasurement'");
    target.tvNoMeasurement = finder.castView(view, R.id.tvNoMeasurement, "field 'tvNoMeasurement'");
  }

  /**
   * Nulls every bound field so the fragment holds no references to views from a layout that has
   * been torn down.
   */
  @Override public void unbind(T target) {
    target.tvStart = null;
    target.tvEnd = null;
    target.tvCurrentDate = null;
    target.tvSleepDuration = null;
    target.mChart = null;
    target.tvNoMeasurement = null;
  }
}
