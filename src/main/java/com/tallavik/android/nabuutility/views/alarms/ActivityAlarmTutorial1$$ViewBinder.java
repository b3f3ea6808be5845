/*
 * Binds the first alarm tutorial screen. bind stores the required imgView and attaches a debounced
 * click listener to btnNext that calls onNextClick; unbind clears the image field.
 * findRequiredView throws if either id is missing from the layout.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityAlarmTutorial1$$ViewBinder<T extends com.tallavik.android.nabuutility.views.alarms.ActivityAlarmTutorial1> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgView, "field 'imgView'");
    target.imgView = finder.castView(view, R.id.imgView, "field 'imgView'");
    view = finder.findRequiredView(source, R.id.btnNext, "method 'onNextClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View clicked
        ) {
          target.onNextClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.imgView = null;
  }
}
