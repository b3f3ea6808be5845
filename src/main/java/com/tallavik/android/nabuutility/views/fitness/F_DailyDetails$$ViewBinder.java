/*
 * Looks up the fragment's five required views in the source by resource id, casts each one and
 * stores it in the matching field of the target. The expand button also gets a debounced click
 * listener that calls the target's close method. unbind clears the same five fields so the
 * fragment no longer holds the views.
 */
package com.tallavik.android.nabuutility.views.fitness;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.github.mikephil.charting.charts.BarChart;
import com.tallavik.android.nabuutility.R;

public class F_DailyDetails$$ViewBinder<T extends F_DailyDetails> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent from the
    // source, so every one of these ids must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.barchart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barchart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.tvTotal, "field 'tvTotal'");
    target.tvTotal = finder.castView(view, R.id.tvTotal, "field 'tvTotal'");
    view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
    target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
    view = finder.findRequiredView(source, R.id.btnExpand, "field 'btnExpand' and method 'close'");
    target.btnExpand = finder.castView(view, R.id.btnExpand, "field 'btnExpand'");
    // The listener captures the final target, so clicks are routed to close on the fragment passed
    // to bind.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.close();
      }
    });
    view = finder.findRequiredView(source, R.id.imgStar, "field 'imgStar'");
    target.imgStar = finder.castView(view, R.id.imgStar, "field 'imgStar'");
  }

  @Override public void unbind(T target) {
    target.mChart = null;
    target.tvTotal = null;
    target.tvDate = null;
    target.btnExpand = null;
    target.imgStar = null;
  }
}
