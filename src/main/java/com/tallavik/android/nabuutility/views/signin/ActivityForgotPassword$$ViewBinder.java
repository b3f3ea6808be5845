/*
 * Binds the etEmail view to the field edEmail and wires btnSendResetEmail to call sendResetEmail
 * through a debounced click listener that ignores rapid repeat taps. The button itself is not
 * stored in a field, so unbind only clears edEmail.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

public class ActivityForgotPassword$$ViewBinder<T extends ActivityForgotPassword> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'edEmail'");
    target.edEmail = finder.castView(view, R.id.etEmail, "field 'edEmail'");
    view = finder.findRequiredView(source, R.id.btnSendResetEmail, "method 'sendResetEmail'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendResetEmail();
      }
    });
  }

  @Override public void unbind(T target) {
    target.edEmail = null;
  }
}
