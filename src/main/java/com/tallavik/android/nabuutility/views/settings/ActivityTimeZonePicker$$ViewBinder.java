/*
 * Connects the time zone picker's layout views to the activity. bind looks up the four minute
 * buttons and the zone label by id and stores them in the activity's fields, then routes clicks on
 * the minute, plus and minus buttons to the matching activity methods; unbind clears the stored
 * fields again.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityTimeZonePicker$$ViewBinder<T extends ActivityTimeZonePicker> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so every id bound
    // here must exist in the inflated layout before bind runs.
    view = finder.findRequiredView(source, R.id.btn00, "field 'btn00' and method 'on00Click'");
    target.btn00 = finder.castView(view, R.id.btn00, "field 'btn00'");
    // DebouncingOnClickListener ignores a click that arrives before the main thread has handled
    // the previous one, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.on00Click();
      }
    });
    view = finder.findRequiredView(source, R.id.btn15, "field 'btn15' and method 'on15Click'");
    target.btn15 = finder.castView(view, R.id.btn15, "field 'btn15'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.on15Click();
      }
    });
    view = finder.findRequiredView(source, R.id.btn30, "field 'btn30' and method 'on30Click'");
    target.btn30 = finder.castView(view, R.id.btn30, "field 'btn30'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.on30Click();
      }
    });
    view = finder.findRequiredView(source, R.id.btn45, "field 'btn45' and method 'on45Click'");
    target.btn45 = finder.castView(view, R.id.btn45, "field 'btn45'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.on45Click();
      }
    });
    view = finder.findRequiredView(source, R.id.tvTimeZone, "field 'tvTimeZone'");
    target.tvTimeZone = finder.castView(view, R.id.tvTimeZone, "field 'tvTimeZone'");
    // Plus and minus only get listeners; the activity keeps no field for either button.
    view = finder.findRequiredView(source, R.id.btnPlus, "method 'onPlusClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onPlusClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnMinus, "method 'onMinusClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onMinusClick();
      }
    });
  }

  /**
   * Only the five view fields are cleared; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.btn00 = null;
    target.btn15 = null;
    target.btn30 = null;
    target.btn45 = null;
    target.tvTimeZone = null;
  }
}
