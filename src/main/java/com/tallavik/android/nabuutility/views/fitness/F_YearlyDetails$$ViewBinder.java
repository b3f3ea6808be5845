/*
 * Connects the views in an F_YearlyDetails layout to its fields. bind looks up each required view
 * by id and casts it into the matching field, and unbind clears the same five fields.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class F_YearlyDetails$$ViewBinder<T extends F_YearlyDetails> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is absent from source, and the quoted string names the field
   * in that failure message.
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
   * Nulls every field set in bind, so the fragment no longer holds the views once they are
   * released.
   */
  @Override public void unbind(T target) {
    target.pgBar = null;
    target.tvAverage = null;
    target.tvRange = null;
    target.tvTotal = null;
    target.mChart = null;
  }
}
