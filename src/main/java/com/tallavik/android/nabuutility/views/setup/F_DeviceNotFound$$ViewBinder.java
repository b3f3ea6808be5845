/*
 * Connects the F_DeviceNotFound fragment to its inflated layout. bind looks up the two panels and
 * the try-again button by id, stores the panels in the fragment's fields and routes button clicks
 * to tryAgain; unbind nulls the panel fields.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class F_DeviceNotFound$$ViewBinder<T extends F_DeviceNotFound> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.llNotWorking, "field 'llNotWorking'");
    target.llNotWorking = view;
    view = finder.findRequiredView(source, R.id.llMultipleDeviceFound, "field 'llMultipleDeviceFound'");
    target.llMultipleDeviceFound = view;
    // The button is not kept in a field, and the debouncing listener drops rapid repeat taps.
    view = finder.findRequiredView(source, R.id.btnTryAgain, "method 'tryAgain'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tryAgain();
      }
    });
  }

  @Override public void unbind(T target) {
    target.llNotWorking = null;
    target.llMultipleDeviceFound = null;
  }
}
