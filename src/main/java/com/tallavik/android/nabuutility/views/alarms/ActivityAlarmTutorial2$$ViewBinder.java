/*
 * Connects ActivityAlarmTutorial2 to its layout. bind looks up the image view and the add-alarm
 * button in source, stores the image view on the target, and routes button taps to onAddNewAlarms.
 * unbind clears the stored field.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarmTutorial2$$ViewBinder<T extends ActivityAlarmTutorial2> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error when the id is absent, so the layout must contain this
    // view.
    view = finder.findRequiredView(source, R.id.imgView, "field 'imgView'");
    target.imgView = finder.castView(view, R.id.imgView, "field 'imgView'");
    view = finder.findRequiredView(source, R.id.btnAddNewAlarm, "method 'onAddNewAlarms'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onAddNewAlarms();
      }
    });
  }

  @Override public void unbind(T target) {
    target.imgView = null;
  }
}
