/*
 * Binds F_Tutorial_1's views: it looks up the required subtitle view into tvSubTitle and wires the
 * Next button to onNext through a debouncing listener, and unbind clears the field.
 */
package com.tallavik.android.nabuutility.views.firmware_update;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * Implements the View binding logic for the {@link F_Tutorial_1}.
 */
public class F_Tutorial_1$$ViewBinder<T extends F_Tutorial_1> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'tvSubTitle'");
    // findRequiredView fails if the layout lacks btnNext, and the debouncing listener drops rapid
    // repeat clicks.
    view = finder.findRequiredView(source, R.id.btnNext, "method 'onNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvSubTitle = null;
  }
}
