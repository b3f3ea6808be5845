/*
 * Binds the add-alarm button of ActivityAlarmTutorialX1 so a tap calls onAddNewAlarms. No field is
 * bound, so unbind has nothing to clear.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarmTutorialX1$$ViewBinder<T extends ActivityAlarmTutorialX1> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnAddNewAlarm, "method 'onAddNewAlarms'");
    // The debouncing listener drops taps that follow too closely on an earlier one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onAddNewAlarms();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
