/*
 * Binds ActivityStopWatchGuide's done button. bind finds the button in the source and installs a
 * debouncing click listener, which drops rapid repeat clicks, that calls onDoneClick. No fields
 * are stored, so unbind has nothing to clear.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityStopWatchGuide$$ViewBinder<T extends ActivityStopWatchGuide> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnDone, "method 'onDoneClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onDoneClick();
        }
      });
  }

  @Override public void unbind(T target) {
  }
}
