/*
 * Binds the sleep activity's two container views and two duration labels from its layout and
 * connects the awake and view-summary buttons to their handlers; unbind clears only the four
 * fields.
 */
package com.tallavik.android.nabuutility.views.sleep;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityBeginSleep$$ViewBinder<T extends ActivityBeginSleep> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // rlSleep and rlSummary are declared as plain View, so the view that was found is assigned
    // without castView.
    view = finder.findRequiredView(source, R.id.rlSleep, "field 'rlSleep'");
    target.rlSleep = view;
    view = finder.findRequiredView(source, R.id.rlSummary, "field 'rlSummary'");
    target.rlSummary = view;
    view = finder.findRequiredView(source, R.id.tvSleepTime, "field 'tvSleepTime'");
    target.tvSleepTime = finder.castView(view, R.id.tvSleepTime, "field 'tvSleepTime'");
    view = finder.findRequiredView(source, R.id.tvSummaryTime, "field 'tvSummaryTime'");
    target.tvSummaryTime = finder.castView(view, R.id.tvSummaryTime, "field 'tvSummaryTime'");
    // The local variable is reused for each button. Each button gets its own debouncing listener,
    // which ignores rapid repeat taps so its handler runs once per burst.
    view = finder.findRequiredView(source, R.id.btnAwake, "method 'onAwakeBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAwakeBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btnViewSummary, "method 'onViewSummaryClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewSummaryClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.rlSleep = null;
    target.rlSummary = null;
    target.tvSleepTime = null;
    target.tvSummaryTime = null;
  }
}
