/*
 * Binds ActivityUninstall's views: bind finds tvUninstall and btnNext in the source, stores the
 * text view in the target's field and routes their clicks to uninstall() and next() through
 * debouncing listeners; unbind clears the field.
 */
package com.tallavik.android.nabuutility.views.splash;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityUninstall$$ViewBinder<T extends ActivityUninstall> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method that need this view, for the error raised
    // when it is missing.
    view = finder.findRequiredView(source, R.id.tvUninstall, "field 'tvUninstall' and method 'uninstall'");
    target.tvUninstall = finder.castView(view, R.id.tvUninstall, "field 'tvUninstall'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.uninstall();
      }
    });
    view = finder.findRequiredView(source, R.id.btnNext, "method 'next'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.next();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvUninstall = null;
  }
}
