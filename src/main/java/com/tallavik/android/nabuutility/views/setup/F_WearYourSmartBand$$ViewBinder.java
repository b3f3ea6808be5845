/*
 * Binds the btnNext view of an F_WearYourSmartBand layout so that its clicks call the fragment's
 * next() method.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_WearYourSmartBand$$ViewBinder<T extends F_WearYourSmartBand> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when btnNext is absent, and the string names the bound method for
    // that failure.
    view = finder.findRequiredView(source, R.id.btnNext, "method 'next'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.next();
      }
    });
  }

  /**
   * Nothing to release: no view fields were stored on the target.
   */
  @Override public void unbind(T target) {
  }
}
