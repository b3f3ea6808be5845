/*
 * Butter Knife binder for ActivityEnableLocationAccess. bind finds the required btnNext view in
 * the source and attaches a debouncing click listener that calls target.onNext, and unbind
 * releases nothing.
 */
package com.tallavik.android.nabuutility.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityEnableLocationAccess$$ViewBinder<T extends ActivityEnableLocationAccess> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnNext, "method 'onNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
