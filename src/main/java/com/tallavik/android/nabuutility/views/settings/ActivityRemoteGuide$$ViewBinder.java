/*
 * Hooks the remote guide's done button to onDoneClick on the target activity. bind throws if
 * btnDone is missing from source; unbind has nothing to clear because no field holds a view.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.tallavik.android.nabuutility.R;

public class ActivityRemoteGuide$$ViewBinder<T extends com.tallavik.android.nabuutility.views.settings.ActivityRemoteGuide> implements ButterKnife.ViewBinder<T> {
  @Override
  @SuppressWarnings("unchecked")
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnDone, "method 'onDoneClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.onDoneClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
