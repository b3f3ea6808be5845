/*
 * Connects the three model rows of ActivitySelectDeviceModel to their click handlers, each through
 * a DebouncingOnClickListener that suppresses repeat taps in quick succession. The single view
 * variable is reused, so each lookup gets its listener before the next lookup replaces it.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivitySelectDeviceModel$$ViewBinder<T extends ActivitySelectDeviceModel> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rlNabu, "method 'onNabuClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNabuClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.rlNabuX, "method 'onNabuXClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNabuXClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.rlNabuWatch, "method 'onNabuWatchClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNabuWatchClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
